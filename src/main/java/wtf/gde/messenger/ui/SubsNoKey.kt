package wtf.gde.messenger.ui

// Default content type of the subscribers list items: none.
object SubsNoKey : (Any?) -> Any? { override operator fun invoke(it: Any?): Any? = null }
