/*
 * Builds a bottom sheet that offers ways to unlock one short-drama episode or the whole drama,
 * choosing its texts and buttons from the access settings, the login state and the VIP state.
 * onCreate picks one of three layouts: reward ad only, VIP-gated, or coin purchase with optional
 * ad and VIP prompts. Buttons lead to startRewardAd, which hands the ad flow to
 * ContentAccessAdHelper, or to unlockWithCoins, which calls the unlock API. On success both paths
 * mark the shared access object unlocked and call the listener with the episode id. The coin
 * request's handle is kept so onDetachedFromWindow can cancel it.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavel.vod.R;
import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.ShortDramaFeedBean;
import cn.calsavel.vod.bean.UserInfoBean;
import cn.calsavel.vod.ui.coin.CoinActivity;
import cn.calsavel.vod.ui.login.LoginActivity;
import cn.calsavel.vod.ui.member.MembershipActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth.PlaybackConfig;
import app.auth.Retrofit2Utils;

import app.ads.ApiService;

import ad.apex.ContentAccessAdHelper;
import ad.apex.UnifiedAdManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

import kotlin.Unit;

public class UnlockDialog extends BottomSheetDialog {

    public final long contentId;
    public final String contentTitle;
    public final ShortDramaFeedBean.Episode episode;
    /**
     * access is changed in place on a successful unlock, with unlocked and canPlay set to true.
     * The caller holding the same object sees that change.
     */
    public final ShortDramaFeedBean.Access access;
    public final OnUnlockListener listener;

    /**
     * Holds the handle passed to onSubscribe for the coin unlock request. Only the latest request
     * is kept, and onDetachedFromWindow disposes it.
     */
    public Disposable disposable;

    public interface OnUnlockListener {
        void onUnlocked(long episodeId);
    }

    public UnlockDialog(@NonNull Context context, long contentId, String contentTitle, ShortDramaFeedBean.Episode episode, ShortDramaFeedBean.Access access, OnUnlockListener listener) {
        super(context, R.style.BottomSheetDialogStyle);
        this.contentId = contentId;
        this.contentTitle = contentTitle;
        this.episode = episode;
        this.access = access;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_short_drama_unlock, null);
        setContentView(view);

        TextView tvUnlockTitle = view.findViewById(R.id.tv_unlock_title);
        TextView tvUnlockPriceDesc = view.findViewById(R.id.tv_unlock_price_desc);
        LinearLayout llCoinBalanceRow = view.findViewById(R.id.ll_coin_balance_row);
        TextView tvUserCoinBalance = view.findViewById(R.id.tv_user_coin_balance);
        Button btnConfirmUnlock = view.findViewById(R.id.btn_confirm_unlock);
        Button btnAdUnlock = view.findViewById(R.id.btn_ad_unlock);
        TextView tvSecondaryAction = view.findViewById(R.id.tv_secondary_action);
        ImageView ivClose = view.findViewById(R.id.iv_unlock_close);

        ivClose.setOnClickListener(v -> dismiss());

        // Whole-drama scope changes both the title and the price wording. A null access always
        // means per-episode wording.
        boolean isFullDramaUnlock = access != null && access.isContentUnlockScope();
        if (isFullDramaUnlock) {
            tvUnlockTitle.setText(String.format("解锁全剧 · %s", !TextUtils.isEmpty(contentTitle) ? contentTitle : "本剧"));
        } else {
            // The title falls back from displayName, to the episode number cast to int, to a
            // generic label when episode is null.
            String epTitle = episode != null && episode.displayName != null && !episode.displayName.isEmpty()
                    ? episode.displayName
                    : (episode != null ? "第" + (int) episode.episodeNo + "集" : "本集");
            tvUnlockTitle.setText(String.format("解锁本集 · %s", epTitle));
        }

        // A missing accessMode counts as coin. With a null access, all three route flags below are
        // false, so the coin layout is used with a price of 1.
        String accessMode = access != null && access.accessMode != null ? access.accessMode : "coin";
        // Each route is on when its own flag, or for coins a positive price, is set, or when
        // accessMode names it. For example, accessMode vip with coinPrice 5 enables both coin and
        // VIP, and the coin layout wins below.
        boolean coinEnabled = access != null && (access.coinPrice > 0 || "coin".equalsIgnoreCase(accessMode));
        boolean vipEnabled = access != null && (access.vipEnabled || "vip".equalsIgnoreCase(accessMode));
        boolean rewardEnabled = access != null && (access.rewardedAdEnabled || "ad".equalsIgnoreCase(accessMode));
        boolean isVip = PlaybackConfig.isVip();
        // This is the first value of the VIP-exemption flag. In the ad-only branch it is replaced
        // by placement.isVipFreeAd() once resolvePlacement answers.
        boolean adAllowsVipFree = UnifiedAdManager.isRewardVideoEnabled(
                access != null && access.rewardPlacementCode != null ? access.rewardPlacementCode : "");

        // The ad-only layout is chosen only when neither the coin route nor the VIP route is on.
        // The separate ad button is hidden because the main button runs the ad itself.
        if (!coinEnabled && !vipEnabled && rewardEnabled) {
            llCoinBalanceRow.setVisibility(View.GONE);
            if (btnAdUnlock != null) {
                btnAdUnlock.setVisibility(View.GONE);
            }
            updateUnlockHint(tvUnlockPriceDesc, tvSecondaryAction, isVip, adAllowsVipFree);
            // The callback can arrive after the dialog has closed, so it updates the hint only
            // while isShowing(). A null placement leaves the first hint in place.
            UnifiedAdManager.resolvePlacement(
                    access != null && access.rewardPlacementCode != null ? access.rewardPlacementCode : "",
                    "short_video",
                    "reward_video",
                    placement -> {
                        if (placement != null && isShowing()) {
                            updateUnlockHint(tvUnlockPriceDesc, tvSecondaryAction, isVip, placement.isVipFreeAd());
                        }
                        return Unit.INSTANCE;
                    });
            if (!PlaybackConfig.isLoggedIn()) {
                btnConfirmUnlock.setText("请先登录后观看广告解锁");
                btnConfirmUnlock.setOnClickListener(v -> {
                    dismiss();
                    LoginActivity.Companion.start();
                });
            } else {
                btnConfirmUnlock.setText("观看广告免费解锁本集");
                btnConfirmUnlock.setOnClickListener(v -> startRewardAd(btnConfirmUnlock));
            }
        } else if ("vip".equalsIgnoreCase(accessMode) && !coinEnabled) {
            llCoinBalanceRow.setVisibility(View.GONE);
            if (isVip) {
                if (rewardEnabled && !adAllowsVipFree) {
                    tvUnlockPriceDesc.setText("您已是 VIP 会员。本集需观看激励广告解锁观看（本广告不支持 VIP 免看）。");
                } else {
                    tvUnlockPriceDesc.setText("您已是 VIP 会员，享有全站专享畅看权益。");
                }
            } else {
                tvUnlockPriceDesc.setText(rewardEnabled
                        ? "本集为 VIP 会员专享剧集，开通 VIP 会员或观看激励广告即可解锁观看。"
                        : "本集为 VIP 会员专享剧集，开通 VIP 会员即可畅享全站精品短剧无门槛连播。");
            }

            if (!PlaybackConfig.isLoggedIn()) {
                btnConfirmUnlock.setText("请先登录");
                btnConfirmUnlock.setOnClickListener(v -> {
                    dismiss();
                    LoginActivity.Companion.start();
                });
            } else if (isVip) {
                // A VIP must still watch the ad when rewards are on and the placement does not
                // exempt VIPs. Otherwise the button just closes the dialog without calling the
                // listener.
                if (rewardEnabled && !adAllowsVipFree) {
                    btnConfirmUnlock.setText("观看广告解锁本集");
                    btnConfirmUnlock.setOnClickListener(v -> startRewardAd(btnConfirmUnlock));
                } else {
                    btnConfirmUnlock.setText("VIP 畅看本集");
                    btnConfirmUnlock.setOnClickListener(v -> dismiss());
                }
            } else {
                btnConfirmUnlock.setText("立即开通 VIP 畅看");
                btnConfirmUnlock.setOnClickListener(v -> {
                    dismiss();
                    MembershipActivity.start();
                });
            }

            if (btnAdUnlock != null) {
                // The extra ad button shows for non-VIPs whenever rewards are on. For VIPs it
                // shows only when the ad is not VIP-exempt.
                if (rewardEnabled && !(isVip && adAllowsVipFree)) {
                    btnAdUnlock.setVisibility(View.VISIBLE);
                    btnAdUnlock.setOnClickListener(v -> startRewardAd(btnAdUnlock));
                } else {
                    btnAdUnlock.setVisibility(View.GONE);
                }
            }
            tvSecondaryAction.setVisibility(View.GONE);
        } else {
            llCoinBalanceRow.setVisibility(View.VISIBLE);
            // The price falls back to 1 when coinPrice is zero or negative. For example,
            // accessMode coin with coinPrice 0 still asks for 1 coin.
            long price = access != null && access.coinPrice > 0 ? access.coinPrice : 1L;
            if (isFullDramaUnlock) {
                tvUnlockPriceDesc.setText(String.format(Locale.getDefault(), "付费内容，解锁全剧需消耗 %d 金币，购买后永久解锁全剧所有集数。", price));
            } else {
                tvUnlockPriceDesc.setText(String.format(Locale.getDefault(), "付费内容，本集需消耗 %d 金币解锁并获得永久观看权限。", price));
            }

            UserInfoBean userInfo = PlaybackConfig.getUserInfo();
            // The balance comes from the cached user info, or 0 when that is absent. The
            // affordability check below uses this cached value.
            long currentBalance = userInfo != null ? userInfo.getCoinBalance() : 0L;
            tvUserCoinBalance.setText(String.format(Locale.getDefault(), "%d 金币", currentBalance));

            if (!PlaybackConfig.isLoggedIn()) {
                btnConfirmUnlock.setText("请登录后解锁");
                btnConfirmUnlock.setOnClickListener(v -> {
                    dismiss();
                    LoginActivity.Companion.start();
                });
            } else {
                // A balance equal to the price is enough. For example, balance 10 and price 10
                // enables the unlock, while balance 9 sends the button to the recharge screen.
                if (currentBalance >= price) {
                    if (isFullDramaUnlock) {
                        btnConfirmUnlock.setText(String.format(Locale.getDefault(), "立即解锁全剧 (消耗 %d 金币)", price));
                    } else {
                        btnConfirmUnlock.setText(String.format(Locale.getDefault(), "立即解锁本集 (消耗 %d 金币)", price));
                    }
                    btnConfirmUnlock.setOnClickListener(v -> unlockWithCoins(btnConfirmUnlock, price));
                } else {
                    btnConfirmUnlock.setText("金币不足，前往充值");
                    btnConfirmUnlock.setOnClickListener(v -> {
                        dismiss();
                        CoinActivity.start();
                    });
                }
            }

            if (btnAdUnlock != null) {
                if (rewardEnabled) {
                    btnAdUnlock.setVisibility(View.VISIBLE);
                    btnAdUnlock.setOnClickListener(v -> startRewardAd(btnAdUnlock));
                } else {
                    btnAdUnlock.setVisibility(View.GONE);
                }
            }

            // Non-VIPs also get a link to the membership screen as a coin-free route.
            if (isVip) {
                tvSecondaryAction.setVisibility(View.GONE);
            } else {
                tvSecondaryAction.setText("开通 VIP 会员全站免金币看 ＞");
                tvSecondaryAction.setVisibility(View.VISIBLE);
                tvSecondaryAction.setOnClickListener(v -> {
                    dismiss();
                    MembershipActivity.start();
                });
            }
        }
    }

    /**
     * Sets the ad-only hint from two flags. When the ad is not VIP-exempt, both VIPs and non-VIPs
     * are told to watch it. When it is exempt, VIPs get a no-ads notice and non-VIPs see a VIP
     * upsell link. It runs once in onCreate and again from the placement callback, so every case
     * sets the secondary action's visibility itself.
     */
    public final void updateUnlockHint(TextView tvUnlockPriceDesc, TextView tvSecondaryAction, boolean isVip, boolean adAllowsVipFree) {
        if (!adAllowsVipFree) {
            if (isVip) {
                tvUnlockPriceDesc.setText("您已是 VIP 会员。本剧广告为自建/特定活动内容（不支持 VIP 免看），观看完整广告即可解锁本集。");
            } else {
                tvUnlockPriceDesc.setText("本集需观看完整激励视频广告后免费解锁观看（本剧广告不支持 VIP 免看）。");
            }
            tvSecondaryAction.setVisibility(View.GONE);
            return;
        }
        if (isVip) {
            tvUnlockPriceDesc.setText("您已是尊贵 VIP 会员，享有免广告特权。");
            tvSecondaryAction.setVisibility(View.GONE);
            return;
        }
        tvUnlockPriceDesc.setText("本集需观看完整激励视频广告后免费解锁观看。");
        tvSecondaryAction.setText("开通 VIP 会员全站免广告畅看 ＞");
        tvSecondaryAction.setVisibility(View.VISIBLE);
        tvSecondaryAction.setOnClickListener(v -> {
            dismiss();
            MembershipActivity.start();
        });
    }

    /**
     * Returns silently when episode is null. Login is checked again because the extra ad button
     * reaches this method without the layout's login check.
     */
    public final void startRewardAd(final Button btn) {
        if (episode == null) {
            return;
        }
        if (!PlaybackConfig.isLoggedIn()) {
            dismiss();
            LoginActivity.Companion.start();
            return;
        }
        // An Activity is needed to host the ad, and the dialog's context may be wrapped.
        Activity activity = findActivity();
        if (activity == null) {
            Toast.makeText(getContext(), "无法启动广告组件", Toast.LENGTH_SHORT).show();
            return;
        }
        String placementCode = access != null && access.rewardPlacementCode != null
                ? access.rewardPlacementCode
                : "";
        // The grant scope defaults to episode when it is absent or empty. The duration is 0
        // minutes when access is null.
        String grantScope = access != null && access.rewardGrantScope != null && !access.rewardGrantScope.isEmpty()
                ? access.rewardGrantScope
                : "episode";
        int grantDurationMins = access != null ? access.rewardGrantDurationMins : 0;

        // Disabling the button blocks repeated taps while the ad flow runs. The callback below is
        // the only place that enables it again.
        btn.setEnabled(false);
        // contentId and episode.id are narrowed to int. grantScope and episode.id are each passed
        // in two positions.
        ContentAccessAdHelper.prepareRewardedAccess(
                activity,
                (int) contentId,
                0,
                (int) episode.id,
                0,
                grantScope,
                (int) episode.id,
                placementCode,
                grantScope,
                grantDurationMins,
                "short_drama",
                (granted, checkResult, message) -> {
                    btn.setEnabled(true);
                    // Only an explicit TRUE counts as granted. On null or false, the message is
                    // shown if it is non-empty, and nothing is shown otherwise.
                    if (Boolean.TRUE.equals(granted)) {
                        if (access != null) {
                            access.unlocked = true;
                            access.canPlay = true;
                        }
                        // On this path the listener runs before dismiss, while the coin path
                        // dismisses first.
                        if (listener != null) {
                            listener.onUnlocked(episode.id);
                        }
                        dismiss();
                    } else if (message != null && !message.isEmpty()) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    return Unit.INSTANCE;
                });
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it meets an Activity. It returns
     * null once the chain reaches a context that is not a wrapper.
     */
    @Nullable
    public final Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Sends the unlock request for contentId and episode.id, keeping the button disabled with a
     * progress label until a result or an error arrives.
     */
    public final void unlockWithCoins(Button btn, long price) {
        if (episode == null) return;

        btn.setEnabled(false);
        CharSequence label = btn.getText();
        btn.setText("正在解锁中...");

        ApiService apiService = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class);
        apiService.unlockShortDramaEpisode(contentId, episode.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so onDetachedFromWindow can cancel this request. A second call
                        // would replace the stored handle.
                        UnlockDialog.this.disposable = d;
                    }

                    @Override
                    public void onNext(BaseResult<Object> result) {
                        if (result != null && result.isSuccess()) {
                            UserInfoBean userInfo = PlaybackConfig.getUserInfo();
                            if (userInfo != null) {
                                // The cached balance drops by the price and is clamped at 0, so
                                // the next affordability check sees it without a refetch. For
                                // example, 15 - 10 gives 5, and 3 - 10 gives 0.
                                userInfo.setCoinBalance(Math.max(0, (int) (userInfo.getCoinBalance() - price)));
                            }

                            // The scope is read again here only to choose the toast text.
                            boolean isFullDramaUnlock = access != null && access.isContentUnlockScope();
                            if (access != null) {
                                access.unlocked = true;
                                access.canPlay = true;
                            }

                            Toast.makeText(getContext(), isFullDramaUnlock ? "全剧解锁成功！已开通全剧" : "解锁成功！已开通本集", Toast.LENGTH_SHORT).show();
                            dismiss();
                            if (listener != null) {
                                listener.onUnlocked(episode.id);
                            }
                        } else {
                            // A failed result re-enables the button so the user can retry. The
                            // server message is shown when present, otherwise a generic one.
                            String errorMsg = result != null && result.getMessage() != null ? result.getMessage() : "解锁失败，请重试";
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            btn.setEnabled(true);
                            btn.setText(label);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error restores the button the same way as a failed result.
                        Toast.makeText(getContext(), "网络异常，解锁失败", Toast.LENGTH_SHORT).show();
                        btn.setEnabled(true);
                        btn.setText(label);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        // Disposing on detach stops the result callbacks from touching this dialog's views and
        // button after it has gone.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        super.onDetachedFromWindow();
    }
}
