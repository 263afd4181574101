/*
 * The download tab of the main screen (MainActivity): under its title, the 下载中 list of the
 * tasks the download manager (downloader.DownloadManager) holds, each with its title and state,
 * read again each time the tab becomes visible; an empty list shows a note.
 */
package cn.calsavel.vod.ui.down;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseMainFragment;
import cn.calsavel.vod.download.model.DownloadState;
import cn.calsavel.vod.download.model.DownloadTask;
import downloader.DownloadManager;

/**
 * Shows the download manager's task list, building the view once in onViewCreated and refilling it
 * in onSupportVisible each time the tab becomes visible. onSupportVisible relies on onViewCreated
 * having run first, because it needs tvEmpty and the adapter already attached to the RecyclerView.
 */
public class DownloadFragment extends BaseMainFragment {

    static class TaskAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {
        TaskAdapter() {
            super(R.layout.item_download_task);
        }

        /**
         * Each state is a singleton object, so identity comparison with INSTANCE is enough. Only
         * Completed and Paused get their own labels; Queued, Preparing, Downloading and Failed all
         * show the downloading label.
         */
        @Override
        protected void convert(@NonNull BaseViewHolder holder, DownloadTask task) {
            DownloadState state = task.getState();
            holder.setText(R.id.tv_download_task_title, task.getTitle());
            holder.setText(R.id.tv_download_task_state, state == DownloadState.Completed.INSTANCE
                    ? R.string.download_state_completed
                    : state == DownloadState.Paused.INSTANCE ? R.string.download_state_paused
                    : R.string.download_state_downloading);
        }
    }

    /**
     * Created with the fragment, not the view, so it outlives view recreation and is attached
     * again to the new RecyclerView in onViewCreated.
     */
    private final TaskAdapter adapter = new TaskAdapter();
    private TextView tvEmpty;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_download;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_tab_title)).setText(R.string.download);
        tvEmpty = view.findViewById(R.id.tv_download_empty);
        RecyclerView list = view.findViewById(R.id.rv_download);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        List<DownloadTask> tasks = DownloadManager.getInstance(requireContext()).getTasks();
        // The adapter gets its own ArrayList, so later changes to its data never reach the list
        // getTasks returned, and manager changes show only on the next visible call.
        adapter.setList(new ArrayList<>(tasks));
        // Emptiness is read from the manager's list itself; with no tasks the note shows above an
        // empty RecyclerView.
        tvEmpty.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
