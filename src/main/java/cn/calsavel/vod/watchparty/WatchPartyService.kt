/*
 * Declares the watch-party HTTP API as a Retrofit interface, which WatchPartyRepository builds.
 * Every call returns an Observable of BaseResult, so nothing runs until it is subscribed, and
 * callers unwrap the payload from the result. Rooms are joined by their code, while later calls
 * address a room by the numeric id taken from the snapshot.
 */
package cn.calsavel.vod.watchparty

import cn.calsavel.vod.bean.BaseResult

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import io.reactivex.Observable

interface WatchPartyService {

    @GET("watch-party/config")
    fun config(): Observable<BaseResult<WatchPartySetting>>

    /**
     * The Kotlin default gives an empty keyword, and it is still sent as a query parameter.
     */
    @GET("watch-party/rooms")
    fun rooms(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("keyword") keyword: String = ""
    ): Observable<BaseResult<WatchPartyRoomPage>>

    @POST("watch-party/rooms")
    fun create(@Body body: CreateWatchPartyRoom): Observable<BaseResult<WatchPartyRoom>>

    /**
     * Joining returns a full snapshot, the same type that WatchPartyRoomLauncher reads to open the
     * player.
     */
    @POST("watch-party/rooms/join/{roomCode}")
    fun join(
        @Path("roomCode") roomCode: String,
        @Body body: JoinWatchPartyRoom
    ): Observable<BaseResult<WatchPartySnapshot>>

    @GET("watch-party/rooms/{id}/snapshot")
    fun snapshot(@Path("id") roomId: Long): Observable<BaseResult<WatchPartySnapshot>>

    @POST("watch-party/rooms/{id}/leave")
    fun leave(@Path("id") roomId: Long): Observable<BaseResult<Any>>

    @POST("watch-party/rooms/{id}/end")
    fun end(@Path("id") roomId: Long): Observable<BaseResult<Any>>

    /**
     * Returns the room as it stands after the play command.
     */
    @POST("watch-party/rooms/{id}/play")
    fun play(
        @Path("id") roomId: Long,
        @Body body: WatchPartyPlayCommand
    ): Observable<BaseResult<WatchPartyRoom>>

    @PUT("watch-party/rooms/{id}")
    fun update(
        @Path("id") roomId: Long,
        @Body body: UpdateWatchPartyRoom
    ): Observable<BaseResult<WatchPartyRoom>>

    @POST("watch-party/rooms/{id}/members/remove")
    fun removeMember(
        @Path("id") roomId: Long,
        @Body body: RemoveWatchPartyMember
    ): Observable<BaseResult<Any>>

    @POST("watch-party/rooms/{id}/invites")
    fun invite(@Path("id") roomId: Long): Observable<BaseResult<WatchPartyInvite>>

    /**
     * Messages are paged with the same page and pageSize pair as the room list.
     */
    @GET("watch-party/rooms/{id}/messages")
    fun messages(
        @Path("id") roomId: Long,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResult<WatchPartyMessagePage>>

    @POST("watch-party/rooms/{id}/messages")
    fun sendMessage(
        @Path("id") roomId: Long,
        @Body body: SendWatchPartyMessageRequest
    ): Observable<BaseResult<WatchPartyMessage>>

    @GET("watch-party/rooms/{id}/messages/unread")
    fun unread(@Path("id") roomId: Long): Observable<BaseResult<WatchPartyUnread>>

    /**
     * markRead posts a WatchPartyRead body for the same room id that unread reports on.
     */
    @POST("watch-party/rooms/{id}/messages/read")
    fun markRead(
        @Path("id") roomId: Long,
        @Body body: WatchPartyRead
    ): Observable<BaseResult<Any>>
}
