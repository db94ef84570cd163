package wtf.gde.messenger.ui

/** A peer entry: public key, display name, avatar, presence, handle and bot flag. */
internal data class RpPeer(val pub: String, val name: String, val avatar: String, val online: Boolean, val handle: String, val bot: Boolean)
