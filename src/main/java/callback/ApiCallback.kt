/*
 * The result callback of request.RequestLauncher: onSuccess gets the payload of a successful
 * answer, onError an ApiException. showError says whether RequestLauncher also toasts the error's
 * message.
 */
package callback

import exception.ApiException

abstract class ApiCallback<T>(val showError: Boolean) {
    abstract fun onSuccess(data: T)

    open fun onError(e: ApiException) {
    }
}
