/*
 * Immutable value describing one group member, with an owner flag.
 */
package wtf.gde.messenger

data class GrpMember(
    val pub: String,
    val name: String,
    val owner: Boolean,
    val avatar: String,
)
