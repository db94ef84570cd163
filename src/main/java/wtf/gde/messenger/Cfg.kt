/*
 * Holds the chat server's host name and base URL as compile-time constants.
 */
package wtf.gde.messenger

@Suppress("ConstPropertyName")
object Cfg {
    const val CHAT_HOST = "chat.example"
    const val CHAT_URL  = "https://chat.example/"
}
