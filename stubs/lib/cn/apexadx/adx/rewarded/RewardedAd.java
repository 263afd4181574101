/*
 * Stand-in for the ApexAdX SDK's rewarded ad (not served): no network and no screen; a load plays
 * the ad's life at once through the listener (loaded, shown, reward for the unit, dismissed), so
 * the app's own reward path runs.
 */
package cn.apexadx.adx.rewarded;

import android.app.Activity;

public final class RewardedAd {
    private RewardedAd() {
    }

    public static void loadRewardedAd(Activity activity, RewardedAdRequestConfiguration config, RewardedAdListener listener) {
        listener.onAdLoaded();
        listener.onAdImpression();
        listener.onAdReward(config.rewarded);
        listener.onAdDismissed();
    }
}
