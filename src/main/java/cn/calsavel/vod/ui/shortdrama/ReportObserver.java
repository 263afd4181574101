/*
 * Receives the result of a report sent by CommentActions.submitReport and shows a toast: success
 * gives the confirmation, while a null or failed result and a transport error each give a failure
 * message.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;

import cn.calsavel.vod.bean.BaseResult;

import app.auth.ToastUtils;

import vd.i0_2;

class ReportObserver implements i0_2<BaseResult<Object>> {
    private final ae.b_2 disposables;
    private final Context context;

    ReportObserver(ae.b_2 disposables, Context context) {
        this.disposables = disposables;
        this.context = context;
    }

    @Override
    public void onSubscribe(ae.c_2 d) {
        disposables.c(d);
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
