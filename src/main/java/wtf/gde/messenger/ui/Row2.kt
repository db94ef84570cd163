package wtf.gde.messenger.ui

import wtf.gde.messenger.Msg

/** Строка ленты: разделитель дня или сообщение. */
sealed class Row2 {
    class Day(val label: String, val key: String) : Row2()
    class M(val m: Msg, val same: Boolean, val more: Boolean) : Row2()
}
