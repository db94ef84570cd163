/*
 * An exception that carries an integer code alongside its message text.
 */
package wtf.gde.messenger

class ApiException(val code: Int, message: String) : Exception(message)
