// Stand-in for the Expo modules runtime (see README): the error a module reports to JavaScript.
package expo.modules.kotlin.exception

open class CodedException(message: String) : Exception(message)
