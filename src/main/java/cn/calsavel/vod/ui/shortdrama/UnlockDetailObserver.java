/*
 * Handles the detail response fetched after an episode is unlocked. It stores the detail in the
 * fragment's detail cache under the content id and, when the unlocked episode has a play URL,
 * makes it the item's current episode and restarts the fragment's video view on it. Subscription,
 * errors and completion are ignored.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.text.TextUtils;

import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.ShortDramaDetailBean;
import cn.calsavel.vod.bean.ShortDramaFeedBean;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class UnlockDetailObserver implements Observer<BaseResult<ShortDramaDetailBean>> {
    public final ShortDramaFragment fragment;
    public final ShortDramaFeedBean.Item item;
    public final long unlockedEpId;

    public UnlockDetailObserver(ShortDramaFragment fragment, ShortDramaFeedBean.Item item, long unlockedEpId) {
        this.fragment = fragment;
        this.item = item;
        this.unlockedEpId = unlockedEpId;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(BaseResult<ShortDramaDetailBean> r) {
        // Unless all four checks pass, nothing is cached and playback is left as it is.
        if (r != null && r.isSuccess() && r.getData() != null && r.getData().episodes != null) {
            fragment.detailCache.put(item.content.id, r.getData());
            
            // Switch playback to the freshly unlocked episode
            for (ShortDramaFeedBean.Episode e : r.getData().episodes) {
                // Matches by the id given at construction; a match with an empty play URL is
                // skipped, so the item stays unchanged.
                if (e != null && e.id == unlockedEpId && !TextUtils.isEmpty(e.playUrl)) {
                    item.firstEpisode = e;
                    item.playUrl = e.playUrl;
                    // The item fields are updated even when the view is gone or the fragment is
                    // detached, and only playback is skipped. release() runs before setUrl so the
                    // old stream is torn down, then the progress ticker is restarted for the new
                    // one.
                    if (fragment.videoView != null && fragment.isAdded()) {
                        fragment.currentPlayUrl = e.playUrl;
                        fragment.videoView.release();
                        fragment.videoView.setUrl(e.playUrl);
                        fragment.videoView.start();

                        fragment.startProgressTicker();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
