/*
 * Holder of the customer-service chat beans ApiService names; their fields come with the chat
 * screen.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class CustomerServiceBean implements Serializable {
    public static class SendMessageResultBean implements Serializable {
    }

    public static class ChatHistoryBean implements Serializable {
    }

    public static class FaqListBean implements Serializable {
    }

    public static class UnreadCountBean implements Serializable {
    }
}
