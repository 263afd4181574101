/*
 * The app's language changed (EventBus): MainActivity recreates itself in the new language.
 */
package cn.calsavel.vod.bean;

public class LanguageChangeEvent {
}
