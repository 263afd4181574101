/*
 * Runs one ApiService call for a screen: the request on RxJava's io scheduler, the answer on the
 * main thread, where the BaseResult envelope is unwrapped into ApiCallback.onSuccess(data), or
 * onError(ApiException) for a refused answer, an answer without data or a failed request. Nothing
 * is delivered once the activity is finishing or destroyed.
 */
package request

import android.app.Activity
import app.auth.ToastUtils
import callback.ApiCallback
import cn.calsavel.vod.bean.BaseResult
import exception.ApiException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RequestLauncher {
    fun <T> execute(activity: Activity, call: Observable<BaseResult<T>>, callback: ApiCallback<T>) {
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (activity.isFinishing || activity.isDestroyed) return@subscribe
                val data = result.data
                if (result.isSuccess && data != null) callback.onSuccess(data)
                else fail(activity, callback, ApiException(result.code, result.msg))
            }, { e ->
                if (activity.isFinishing || activity.isDestroyed) return@subscribe
                fail(activity, callback, ApiException(-1, e.message, e))
            })
    }

    private fun <T> fail(activity: Activity, callback: ApiCallback<T>, e: ApiException) {
        if (callback.showError) ToastUtils.show(activity, e.message ?: "")
        callback.onError(e)
    }
}
