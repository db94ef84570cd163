package wtf.gde.messenger.ui

// Clears the shared image cache used for avatars.
internal object AvatarCache {
    /**
     * Avatars share ImgCache, so this drops every cached image, not only avatars.
     */
    fun clear() { ImgCache.clear() }
}
