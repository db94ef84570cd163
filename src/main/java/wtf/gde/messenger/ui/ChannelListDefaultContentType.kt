package wtf.gde.messenger.ui

// Default content type for list items: none.
object ChannelListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, whatever the argument.
     */
    override fun invoke(it: Any?): Nothing? = null
}
