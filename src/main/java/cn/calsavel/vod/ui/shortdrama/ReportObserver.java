/*
 * Receives the result of a report sent by CommentActions.submitReport and shows a toast: success
 * gives the confirmation, while a null or failed result and a transport error each give a failure
 * message.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;

import cn.calsavel.vod.bean.BaseResult;

import app.auth.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

class ReportObserver implements Observer<BaseResult<Object>> {
    private final CompositeDisposable disposables;
    private final Context context;

    ReportObserver(CompositeDisposable disposables, Context context) {
        this.disposables = disposables;
        this.context = context;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposables.add(d);
    }

    @Override
    public void onNext(BaseResult<Object> result) {
        ToastUtils.showToast(context.getApplicationContext(),
                result != null && result.isSuccess() ? "举报已提交" : "举报失败");
    }

    @Override
    public void onError(Throwable e) {
        ToastUtils.showToast(context.getApplicationContext(), "举报失败，请稍后重试");
    }

    @Override
    public void onComplete() {
    }
}
