/*
 * Models a sign-in response: an int code, a message and a SignInfoData payload. SignInfoData
 * groups the current SignStatus, the SignConfig, a map of MonthSign entries keyed by string and a
 * list of SignRule entries; each MonthSign in turn holds a Reward with points and growth. Fields
 * whose Java names are camelCase carry SerializedName annotations with snake_case names, such as
 * continue_days. Most getters return their fields unchanged; only getMonthSigns substitutes an
 * empty map for null.
 */
package cn.calsavel.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getData returns null when no payload was set; nothing here replaces it the way getMonthSigns
 * replaces a null map.
 */
public class SignInfoBean {
    private int code;

    private SignInfoData data;

    private String msg;

    public int getCode() {
        return code;
    }

    public SignInfoData getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(SignInfoData data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * status is kept as a raw int, and no helper maps it to a boolean, so callers compare the
     * number themselves.
     */
    public static class SignConfig {
        private int status;
        private String title;
        private String info;

        public String getInfo() {
            return info;
        }

        public int getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Holds a continue_days count, a date kept as an unparsed string, and a nested Reward that
     * getReward returns as it is, possibly null.
     */
    public static class MonthSign {
        @SerializedName("continue_days")
        private int continueDays;

        private String date;

        private Reward reward;

        public int getContinueDays() {
            return continueDays;
        }

        public String getDate() {
            return date;
        }

        public Reward getReward() {
            return reward;
        }

        public void setContinueDays(int continueDays) {
            this.continueDays = continueDays;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setReward(Reward reward) {
            this.reward = reward;
        }
    }

    /**
     * growth and points are plain ints that default to 0 when unset.
     */
    public static class Reward {
        private int growth;
        private int points;

        public int getGrowth() {
            return growth;
        }

        public int getPoints() {
            return points;
        }

        public void setGrowth(int growth) {
            this.growth = growth;
        }

        public void setPoints(int points) {
            this.points = points;
        }
    }

    /**
     * Describes one reward rule with days, group fields, a description, reward amounts, an id, a
     * String status and three booleans: can_claim, reached and claimed. Among the booleans only
     * canClaim carries a SerializedName annotation; reached and claimed keep their Java names.
     */
    public static class SignRule {
        private int days;

        @SerializedName("group_name")
        private String groupName;

        @SerializedName("group_days")
        private int groupDays;

        private String description;

        @SerializedName("reward_points")
        private int rewardPoints;

        @SerializedName("reward_growth")
        private int rewardGrowth;

        @SerializedName("rule_id")
        private int ruleId;

        /**
         * status here is a String, unlike the int status fields elsewhere in this file, so
         * comparisons must use string values.
         */
        private String status;

        @SerializedName("can_claim")
        private boolean canClaim;

        private boolean reached;

        private boolean claimed;

        public int getDays() {
            return days;
        }

        public String getDescription() {
            return description;
        }

        public int getGroupDays() {
            return groupDays;
        }

        public String getGroupName() {
            return groupName;
        }

        public int getRewardGrowth() {
            return rewardGrowth;
        }

        public int getRewardPoints() {
            return rewardPoints;
        }

        public int getRuleId() {
            return ruleId;
        }

        public String getStatus() {
            return status;
        }

        /**
         * The boolean getters follow the isX pattern, so canClaim is read through isCanClaim
         * rather than getCanClaim.
         */
        public boolean isCanClaim() {
            return canClaim;
        }

        public boolean isClaimed() {
            return claimed;
        }

        public boolean isReached() {
            return reached;
        }

        public void setCanClaim(boolean canClaim) {
            this.canClaim = canClaim;
        }

        public void setClaimed(boolean claimed) {
            this.claimed = claimed;
        }

        public void setDays(int days) {
            this.days = days;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setGroupDays(int groupDays) {
            this.groupDays = groupDays;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setReached(boolean reached) {
            this.reached = reached;
        }

        public void setRewardGrowth(int rewardGrowth) {
            this.rewardGrowth = rewardGrowth;
        }

        public void setRewardPoints(int rewardPoints) {
            this.rewardPoints = rewardPoints;
        }

        public void setRuleId(int ruleId) {
            this.ruleId = ruleId;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Holds continue_days, month_count, today_signed, total_count and weekday_today; all are
     * primitives, so missing values read as 0 or false rather than null.
     */
    public static class SignStatus {
        @SerializedName("continue_days")
        private int continueDays;

        @SerializedName("month_count")
        private int monthCount;

        @SerializedName("today_signed")
        private boolean todaySigned;

        @SerializedName("total_count")
        private int totalCount;

        /**
         * weekdayToday is a raw int; no range or starting day is enforced or converted here.
         */
        @SerializedName("weekday_today")
        private int weekdayToday;

        public int getContinueDays() {
            return continueDays;
        }

        public int getMonthCount() {
            return monthCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public int getWeekdayToday() {
            return weekdayToday;
        }

        public boolean isTodaySigned() {
            return todaySigned;
        }

        public void setContinueDays(int continueDays) {
            this.continueDays = continueDays;
        }

        public void setMonthCount(int monthCount) {
            this.monthCount = monthCount;
        }

        public void setTodaySigned(boolean todaySigned) {
            this.todaySigned = todaySigned;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public void setWeekdayToday(int weekdayToday) {
            this.weekdayToday = weekdayToday;
        }
    }

    /**
     * Holds the four parts of the payload; only getMonthSigns guards against null, so
     * getSignStatus, getSignConfig and getSignRules can all return null.
     */
    public static class SignInfoData {
        @SerializedName("sign_status")
        private SignStatus signStatus;

        @SerializedName("sign_config")
        private SignConfig signConfig;

        @SerializedName("month_signs")
        private Map<String, MonthSign> monthSigns;

        @SerializedName("sign_rules")
        private List<SignRule> signRules;

        /**
         * A new empty HashMap is built on each call while monthSigns is null and is never stored,
         * so entries put into it are lost and the next call returns another empty map.
         */
        public Map<String, MonthSign> getMonthSigns() {
            return monthSigns == null ? new HashMap<String, MonthSign>() : monthSigns;
        }

        public SignConfig getSignConfig() {
            return signConfig;
        }

        public List<SignRule> getSignRules() {
            return signRules;
        }

        public SignStatus getSignStatus() {
            return signStatus;
        }

        /**
         * The whole map is replaced; passing null brings back the empty-map fallback in
         * getMonthSigns.
         */
        public void setMonthSigns(Map<String, MonthSign> monthSigns) {
            this.monthSigns = monthSigns;
        }

        public void setSignConfig(SignConfig signConfig) {
            this.signConfig = signConfig;
        }

        public void setSignRules(List<SignRule> signRules) {
            this.signRules = signRules;
        }

        public void setSignStatus(SignStatus signStatus) {
            this.signStatus = signStatus;
        }
    }
}
