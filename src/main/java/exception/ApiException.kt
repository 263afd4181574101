/*
 * A failed API call as ApiCallback.onError receives it from request.RequestLauncher: the answer's
 * code and message when the backend refused, or code -1 and the cause's message when the request
 * itself failed.
 */
package exception

class ApiException(val code: Int, message: String?, cause: Throwable? = null) : Exception(message, cause)
