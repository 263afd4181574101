/*
 * A sticky EventBus request to show the home (recommend) tab of the main screen.
 */
package cn.calsavel.vod.bean;

public class OpenRecommendEvent {
}
