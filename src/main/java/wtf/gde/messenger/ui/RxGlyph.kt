package wtf.gde.messenger.ui

/**
 * Legacy reaction keys -> emoji. Any unknown key (e.g. an emoji itself) is
 * returned as-is.
 */
object RxGlyph {
    val legacy = mapOf(
        "heart" to "❤️", "fire" to "🔥", "ok" to "👍", "down" to "👎", "laugh" to "😂",
        "clap" to "👏", "party" to "🎉", "eyes" to "👀", "sad" to "😢", "bolt" to "⚡",
    )

    /** Reaction emoji for channels. */
    val channel = listOf(
        "👍", "👎", "❤️", "🔥", "😂", "😁", "😍", "🤔",
        "🤯", "😱", "😢", "😡", "👏", "🙏", "🎉", "👌",
        "🤡", "💩", "👀", "💯", "⚡", "🤝", "🏆", "💔",
    )

    /**
     * Unmapped keys, including emoji stored directly, come back unchanged, so callers can pass
     * either form.
     */
    fun of(k: String): String = legacy[k] ?: k
}
