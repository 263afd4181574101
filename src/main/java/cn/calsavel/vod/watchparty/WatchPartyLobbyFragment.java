/*
 * The watch-party lobby: the main screen's watch-party tab (MainActivity makes it with
 * newInstance() and calls loadIfNeeded when the tab is selected) and the body of
 * WatchPartyLobbyActivity, which makes it with the room code of a link and has it load at once.
 * loadIfNeeded reads the watch-party config and, while the feature is on, lists the first page of
 * rooms (WatchPartyRepository.service.rooms) as WatchPartyRoomAdapter cards; a failed load is
 * tried again at the next call. Entering a room (its card, or a link's code) joins it by code,
 * takes its snapshot and opens it in the player (WatchPartyRoomLauncher.open); a refused join
 * shows the server's message, and a room joined whose snapshot fails is left again. Tapping a
 * room code copies it to the clipboard.
 */
package cn.calsavel.vod.watchparty;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.auth.ToastUtils;
import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseMainFragment;
import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.Page;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;

public class WatchPartyLobbyFragment extends BaseMainFragment {
    private static final String ARG_ROOM_CODE = "room_code";
    private static final int PAGE_SIZE = 20;

    private final List<WatchPartyRoom> rooms = new ArrayList<>();
    private final CompositeDisposable requests = new CompositeDisposable();
    private RecyclerView rvRooms;
    private TextView tvEmpty;
    private boolean loading;
    private boolean loaded;
    private boolean entering;

    public static WatchPartyLobbyFragment newInstance() {
        return new WatchPartyLobbyFragment();
    }

    /** The lobby of WatchPartyLobbyActivity: it loads at once and enters the room of the code, if one. */
    public static WatchPartyLobbyFragment newInstance(String roomCode) {
        WatchPartyLobbyFragment fragment = new WatchPartyLobbyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_CODE, roomCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_watch_party_lobby;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvEmpty = view.findViewById(R.id.tv_watch_party_empty);
        rvRooms = view.findViewById(R.id.rv_watch_party_rooms);
        rvRooms.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rvRooms.setAdapter(new WatchPartyRoomAdapter(rooms, room -> {
            enterRoom(room.getRoomCode());
            return Unit.INSTANCE;
        }, code -> {
            copyRoomCode(code);
            return Unit.INSTANCE;
        }, room -> room.getOwnerAwayCloseAt() == null ? 0L
                : (room.getOwnerAwayCloseAt() - System.currentTimeMillis()) / 1000L));
        if (getArguments() != null) {
            loadIfNeeded();
            String roomCode = getArguments().getString(ARG_ROOM_CODE);
            if (savedInstanceState == null && !TextUtils.isEmpty(roomCode)) enterRoom(roomCode);
        }
    }

    public void loadIfNeeded() {
        if (loaded || loading || rvRooms == null) return;
        loading = true;
        WatchPartyService service = WatchPartyRepository.INSTANCE.getService();
        requests.add(service.config()
                .flatMap(config -> config.getData() != null && !config.getData().getEnabled()
                        ? Observable.just(new BaseResult<Page<WatchPartyRoom>>())
                        : service.rooms(1, PAGE_SIZE, ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    loading = false;
                    if (rvRooms == null) return;
                    if (!result.isSuccess()) {
                        tvEmpty.setText(TextUtils.isEmpty(result.getMsg()) ? getString(R.string.watch_party_load_failed) : result.getMsg());
                        tvEmpty.setVisibility(View.VISIBLE);
                        return;
                    }
                    loaded = true;
                    rooms.clear();
                    // No page answers a closed feature.
                    if (result.getData() != null && result.getData().getList() != null) rooms.addAll(result.getData().getList());
                    rvRooms.getAdapter().notifyDataSetChanged();
                    tvEmpty.setText(result.getData() == null ? R.string.watch_party_closed : R.string.watch_party_no_rooms);
                    tvEmpty.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
                }, e -> {
                    loading = false;
                    if (tvEmpty == null) return;
                    tvEmpty.setText(R.string.watch_party_load_failed);
                    tvEmpty.setVisibility(View.VISIBLE);
                }));
    }

    private void enterRoom(String roomCode) {
        if (entering) return;
        entering = true;
        WatchPartyService service = WatchPartyRepository.INSTANCE.getService();
        requests.add(service.join(roomCode, new JoinWatchPartyRoom())
                .flatMap(joined -> {
                    if (!joined.isSuccess() || joined.getData() == null) return Observable.just(joined);
                    long roomId = joined.getData().getRoom().getId();
                    return service.snapshot(roomId)
                            .doOnNext(snapshot -> {
                                if (!snapshot.isSuccess() || snapshot.getData() == null) leave(service, roomId);
                            })
                            .doOnError(e -> leave(service, roomId));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    entering = false;
                    if (getActivity() == null) return;
                    if (result.isSuccess() && result.getData() != null) {
                        WatchPartyRoomLauncher.INSTANCE.open(getActivity(), result.getData());
                    } else {
                        ToastUtils.showToast(getActivity(), TextUtils.isEmpty(result.getMsg()) ? getString(R.string.watch_party_enter_failed) : result.getMsg());
                    }
                }, e -> {
                    entering = false;
                    ToastUtils.showToast(getActivity(), getActivity() == null ? null : getString(R.string.watch_party_enter_failed));
                }));
    }

    private static void leave(WatchPartyService service, long roomId) {
        service.leave(roomId).subscribeOn(Schedulers.io()).subscribe(left -> { }, e -> { });
    }

    private void copyRoomCode(String roomCode) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("room_code", roomCode));
        WatchPartyDeepLink.markSelfSharedRoom(roomCode);
        ToastUtils.showToast(getContext(), getString(R.string.watch_party_code_copied));
    }

    @Override
    public void onDestroyView() {
        requests.clear();
        rvRooms = null;
        tvEmpty = null;
        loading = false;
        loaded = false;
        entering = false;
        super.onDestroyView();
    }
}
