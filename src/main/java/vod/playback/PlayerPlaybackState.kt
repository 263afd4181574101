/*
 * The family of player playback states: PlayerPlaybackBuffering and PlayerPlaybackError are its
 * members, so a `when` over a state can cover them all.
 */
package vod.playback

sealed interface PlayerPlaybackState
