/*
 * An empty object with no fields; only its type carries meaning.
 */
package cn.calsavel.vod.bean;

public class RefreshEvent {
    public RefreshEvent() {
    }
}
