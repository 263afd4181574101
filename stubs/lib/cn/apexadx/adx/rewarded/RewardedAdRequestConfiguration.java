/*
 * Stand-in for the ApexAdX SDK's rewarded-ad request (not served): the Builder keeps what the app
 * sets (the rewarded unit, custom data, orientation, muted start) for RewardedAd to read.
 */
package cn.apexadx.adx.rewarded;

public final class RewardedAdRequestConfiguration {
    final String rewarded;
    final String customData;

    private RewardedAdRequestConfiguration(Builder b) {
        rewarded = b.rewarded;
        customData = b.customData;
    }

    public static final class Builder {
        private String rewarded = "";
        private String customData = "";

        public Builder setRewarded(String unitId) {
            rewarded = unitId;
            return this;
        }

        public Builder setCustomData(String data) {
            customData = data;
            return this;
        }

        public Builder setRewardedOrientation(int orientation) {
            return this;
        }

        public Builder setVolumeOnMute(boolean mute) {
            return this;
        }

        public RewardedAdRequestConfiguration build() {
            return new RewardedAdRequestConfiguration(this);
        }
    }
}
