/*
 * Holder of the feedback beans ApiService names (feedback types, one sent feedback item); their
 * fields come with the feedback screen.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class NewFeedback implements Serializable {
    public static class FeedbackType implements Serializable {
    }

    public static class Item implements Serializable {
    }
}
