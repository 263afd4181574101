/*
 * Stand-in for the ApexAdX SDK's rewarded-ad listener (not served): the callbacks of one rewarded
 * ad, from load to dismissal.
 */
package cn.apexadx.adx.rewarded;

public interface RewardedAdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode, String errorMessage);

    void onAdImpression();

    void onAdClick();

    void onAdDismissed();

    void onAdReward(String placementId);
}
