/*
 * The watch-party API's beans, read from and written to JSON by Gson. One room class serves the
 * lobby's list cards (WatchPartyRoomItem) and a snapshot's room; pages of rooms and messages are
 * the app's Page {list, total}. Every constructor parameter has a default, so Gson builds each
 * bean with its no-argument constructor and a field missing from the JSON keeps its default. The
 * bodies and results that no screen reads or fills yet carry no fields. WatchPartyJoinLink is a
 * room link found by WatchPartyDeepLink.
 */
package cn.calsavel.vod.watchparty

import cn.calsavel.vod.bean.Page

/** The feature switch of the watch-party config. */
data class WatchPartySetting(val enabled: Boolean = true)

/**
 * A room. ownerAwayCloseAt is the time (epoch milliseconds) the room closes while its owner is
 * away, null when no close is set; episodeId is the episode number shown on the card.
 */
data class WatchPartyRoom(
    val id: Long = 0,
    val roomCode: String = "",
    val title: String = "",
    val contentId: Long = 0,
    val contentTitle: String = "",
    val contentCover: String = "",
    val episodeId: Int = 0,
    val playStatus: String = "",
    val roomType: String = "",
    val controlMode: String = "",
    val onlineCount: Int = 0,
    val memberLimit: Int = 0,
    val ownerOnline: Boolean = false,
    val ownerAwayCloseAt: Long? = null
)

typealias WatchPartyRoomItem = WatchPartyRoom

typealias WatchPartyRoomPage = Page<WatchPartyRoomItem>

/** A room as it stands, answered by join and snapshot. */
data class WatchPartySnapshot(val room: WatchPartyRoom = WatchPartyRoom())

class JoinWatchPartyRoom

class CreateWatchPartyRoom

class UpdateWatchPartyRoom

class WatchPartyPlayCommand

class RemoveWatchPartyMember

class WatchPartyInvite

class WatchPartyMessage

typealias WatchPartyMessagePage = Page<WatchPartyMessage>

class SendWatchPartyMessageRequest

class WatchPartyUnread

class WatchPartyRead

data class WatchPartyJoinLink(val roomCode: String)
