/*
 * Signals that sign-in is needed; by default its message asks the user to sign in.
 */
package wtf.gde.messenger

class AuthException(message: String = "Нужен вход") : Exception(message)
