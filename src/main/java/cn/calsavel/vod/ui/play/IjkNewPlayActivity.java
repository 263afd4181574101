/*
 * The play screen chosen when the player setting is "ijk" (PlayerSettingsActivity). No ijkplayer
 * is in the build, so it is NewPlayActivity under its own name, with the same extras.
 */
package cn.calsavel.vod.ui.play;

public class IjkNewPlayActivity extends NewPlayActivity {
}
