/*
 * Pairs an id with an Int cv, the same two fields MAlbum carries.
 */
package wtf.gde.messenger.ui

data class MCoverRef(val id: String, val cv: Int)
