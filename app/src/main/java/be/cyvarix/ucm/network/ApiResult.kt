/*
 * Holds the outcome of a call: a success flag, an error message and an optional list of results.
 */
package be.cyvarix.ucm.network

class ApiResult<out T>(val success: Boolean = true, val errorMessage: String = "", val data: List<T>? = null)
