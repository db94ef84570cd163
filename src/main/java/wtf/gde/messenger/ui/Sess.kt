package wtf.gde.messenger.ui

/** One session entry shown on the security screen. */
internal class Sess(val id: String, val cur: Boolean, val dev: String,
                   val os: String, val br: String, val icon: String,
                   val ip: String, val ts: Long, val via: String)
