package wtf.gde.messenger.ui

import wtf.gde.messenger.Msg

/** Строка ленты: разделитель дня или сообщение. */
sealed class FeedRow {
    class Day(val label: String, val key: String) : FeedRow()
    class M(val m: Msg, val same: Boolean, val more: Boolean) : FeedRow()
}
