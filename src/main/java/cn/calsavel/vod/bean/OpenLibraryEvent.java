/*
 * A sticky EventBus request to show the library tab of the main screen.
 */
package cn.calsavel.vod.bean;

public class OpenLibraryEvent {
}
