package wtf.gde.messenger.ui

import org.json.JSONObject

/** Кэш сторис в памяти процесса. */
object StoriesCache {
    /**
     * These fields live in a process-wide object, so they persist across screens until the process
     * ends.
     */
    var groups: List<JSONObject> = emptyList()
    var off: Boolean = false
    var loaded: Boolean = false
}
