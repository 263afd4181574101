/*
 * The bottom bar's ranking tab: loadIfNeeded (MainActivity calls it when the tab is selected)
 * asks the backend for the rank boards once (ApiService.getRankBoards) and lists their names,
 * one a row; a failed request is tried again at the next selection.
 */
package cn.calsavel.vod.ui.rank;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.ads.ApiService;
import app.auth.Retrofit2Utils;
import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseMainFragment;
import cn.calsavel.vod.bean.RankBoardBean;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class RankFragment extends BaseMainFragment {
    private ListView listView;
    /**
     * Non-null only while a request is in flight; this is what stops a second tap of the tab from
     * starting a duplicate request.
     */
    private Disposable request;
    private boolean loaded;

    public static RankFragment newInstance() {
        return new RankFragment();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_rank;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.lv_rank_boards);
    }

    public void loadIfNeeded() {
        // Returns early if the boards are already shown, a request is pending, or no view exists.
        // A call made before onViewCreated therefore does nothing and has to be repeated.
        if (loaded || request != null || listView == null) return;
        // The network call runs on the io scheduler and the result is handled on the main thread,
        // where the ListView can be touched.
        request = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class).getRankBoards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    request = null;
                    // A result without data leaves loaded false, so the next call asks again.
                    if (listView == null || result.getData() == null) return;
                    loaded = true;
                    List<String> names = new ArrayList<>();
                    // The rows keep the server's order; for example, three boards produce three
                    // rows holding their display names.
                    for (RankBoardBean board : result.getData()) names.add(board.getDisplayName());
                    listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
                }, e -> {
                    request = null;
                    Log.w("RankFragment", "rank boards: " + e);
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing drops a pending callback. Resetting loaded means a recreated view loads the
        // boards afresh.
        if (request != null) request.dispose();
        request = null;
        listView = null;
        loaded = false;
        super.onDestroyView();
    }
}
