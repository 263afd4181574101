/*
 * The download tab of the main screen (MainActivity): a plain page that shows the tab's title;
 * the download list is not part of this code.
 */
package cn.calsavel.vod.ui.down;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseMainFragment;

public class DownloadFragment extends BaseMainFragment {

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_tab_title;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_tab_title)).setText(R.string.download);
    }
}
