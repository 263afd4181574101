/*
 * Binds a list of watch-party rooms to card views in a RecyclerView, filling each card in
 * onBindViewHolder from one room. Clicks go back out through the constructor's callbacks, so the
 * caller handles opening a room or copying its code. The owner-away countdown also comes from the
 * caller for each room, and it changes on screen only when a card is bound again.
 */
package cn.calsavel.vod.watchparty

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import util.ImageLoader

import cn.calsavel.vod.R

import java.util.Locale

/**
 * ownerAwayRemainingSeconds is called once per bind and should return the seconds left, with zero
 * or less meaning no countdown.
 */
class WatchPartyRoomAdapter(
    private val rooms: List<WatchPartyRoomItem>,
    private val onItemClick: (WatchPartyRoomItem) -> Unit,
    private val onCopyCode: (String) -> Unit,
    private val ownerAwayRemainingSeconds: (WatchPartyRoomItem) -> Long
) : RecyclerView.Adapter<WatchPartyRoomAdapter.RoomViewHolder>() {

    class RoomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivCover: ImageView = view.findViewById(R.id.ivCover)
        val tvPlayStatusBadge: TextView = view.findViewById(R.id.tvPlayStatusBadge)
        /**
         * This id comes from app.jianpian4k.android.R, not from the module's own R like the other
         * views.
         */
        val tvTitle: TextView = view.findViewById(app.jianpian4k.android.R.id.tvTitle)
        val tvTypeBadge: TextView = view.findViewById(R.id.tvTypeBadge)
        val tvMovieTitle: TextView = view.findViewById(R.id.tvMovieTitle)
        val tvControlMode: TextView = view.findViewById(R.id.tvControlMode)
        val tvMemberLimit: TextView = view.findViewById(R.id.tvMemberLimit)
        val tvOwnerPresence: TextView = view.findViewById(R.id.tvOwnerPresence)
        val llRoomCode: View = view.findViewById(R.id.llRoomCode)
        val tvRoomCode: TextView = view.findViewById(R.id.tvRoomCode)
        val btnEnter: TextView = view.findViewById(R.id.btnEnter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_watch_party_room_card, parent, false)
        return RoomViewHolder(view)
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val room = rooms[position]
        val ctx = holder.itemView.context

        // Cover
        if (room.contentCover.isNotBlank()) {
            // A blank cover URL skips the loader and shows the default shape directly.
            ImageLoader.load(ctx, holder.ivCover, room.contentCover, R.drawable.shape_default_image)
        } else {
            holder.ivCover.setImageResource(R.drawable.shape_default_image)
        }

        // Play status badge
        when (room.playStatus) {
            "playing" -> {
                // Every branch makes the badge visible, so any status other than playing or
                // paused, including blank, shows the waiting label.
                holder.tvPlayStatusBadge.visibility = View.VISIBLE
                holder.tvPlayStatusBadge.text = "放映中"
            }
            "paused" -> {
                holder.tvPlayStatusBadge.visibility = View.VISIBLE
                holder.tvPlayStatusBadge.text = "已暂停"
            }
            else -> {
                holder.tvPlayStatusBadge.visibility = View.VISIBLE
                holder.tvPlayStatusBadge.text = "等待中"
            }
        }

        // Title
        holder.tvTitle.text = room.title.ifBlank { room.contentTitle.ifBlank { "房间 #" + room.roomCode } }

        // Type badge
        when (room.roomType) {
            "password" -> {
                // Text, background and colour are all reset on each bind, so a recycled card keeps
                // none of its earlier styling; unknown or blank types get the public style.
                holder.tvTypeBadge.visibility = View.VISIBLE
                holder.tvTypeBadge.text = "密码房"
                holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_watch_party_tag_pwd)
                holder.tvTypeBadge.setTextColor(0xFFF59E0B.toInt())
            }
            "private" -> {
                holder.tvTypeBadge.visibility = View.VISIBLE
                holder.tvTypeBadge.text = "私密房"
                holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_watch_party_tag_pill)
                holder.tvTypeBadge.setTextColor(0xFF9E9E9E.toInt())
            }
            else -> {
                holder.tvTypeBadge.visibility = View.VISIBLE
                holder.tvTypeBadge.text = "公开"
                holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_watch_party_tag_public)
                holder.tvTypeBadge.setTextColor(0xFF10B981.toInt())
            }
        }

        // Movie/content title
        if (room.contentTitle.isNotBlank()) {
            // The episode suffix appears only for a positive episodeId; for example, episodeId 3
            // adds " · 第 3 集" after the title.
            val epSuffix = if (room.episodeId > 0) " · 第 ${room.episodeId} 集" else ""
            holder.tvMovieTitle.text = "🎬 ${room.contentTitle}${epSuffix}"
            holder.tvMovieTitle.visibility = View.VISIBLE
        } else {
            holder.tvMovieTitle.visibility = View.GONE
        }

        // Control mode
        val controlLabel = when (room.controlMode) {
            "owner" -> "房主控制"
            "free" -> "自由控制"
            "all" -> "全员控制"
            else -> room.controlMode
        }
        // Modes other than owner, free and all are shown as the raw server value.
        holder.tvControlMode.text = controlLabel

        // Member limit
        val currentCount = room.onlineCount
        // A memberLimit of zero or less drops the limit part: 3 online with limit 8 reads "在线 3 /
        // 8 人", and with limit 0 it reads "在线 3 人".
        holder.tvMemberLimit.text = if (room.memberLimit > 0) "在线 $currentCount / ${room.memberLimit} 人" else "在线 $currentCount 人"

        // Owner presence, with a countdown while the owner is away
        val ownerAwayRemaining = ownerAwayRemainingSeconds(room)
        // The checks run in order. An online owner wins. A positive remaining time shows the
        // countdown. Otherwise a set ownerAwayCloseAt means closing is due, and plain away shows
        // only when neither applies.
        holder.tvOwnerPresence.text = when {
            room.ownerOnline -> "房主在线"
            ownerAwayRemaining > 0L -> "房主暂离 · ${formatOwnerAwayCountdown(ownerAwayRemaining)}后关闭"
            room.ownerAwayCloseAt != null -> "房主暂离 · 即将关闭"
            else -> "房主暂离"
        }
        // The colour depends on ownerOnline alone, so all three away texts share one colour.
        holder.tvOwnerPresence.setTextColor(if (room.ownerOnline) 0xFF10B981.toInt() else 0xFFF59E0B.toInt())

        // Room code
        holder.tvRoomCode.text = "房间号: ${room.roomCode}"
        holder.llRoomCode.setOnClickListener { onCopyCode(room.roomCode) }

        // Enter button
        holder.btnEnter.setOnClickListener { onItemClick(room) }
        holder.itemView.setOnClickListener { onItemClick(room) }
    }

    override fun getItemCount(): Int = rooms.size

    /**
     * Splits seconds into minutes and leftover seconds, so 125 gives "02:05". Minutes above 99
     * just make the text wider, so 6000 gives "100:00".
     */
    private fun formatOwnerAwayCountdown(seconds: Long): String {
        val minutes = seconds / 60
        val remainder = seconds % 60
        return "%02d:%02d".format(Locale.getDefault(), minutes, remainder)
    }
}
