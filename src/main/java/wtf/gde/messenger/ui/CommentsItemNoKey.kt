package wtf.gde.messenger.ui

// Default content type of the comments list items: none.
object CommentsItemNoKey : (Any?) -> Any? { override operator fun invoke(it: Any?): Any? = null }
