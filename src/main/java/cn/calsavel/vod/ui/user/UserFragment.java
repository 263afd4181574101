/*
 * The mine tab of the main screen (MainActivity): a plain page that shows the tab's title and
 * opens the favourites screen (CollectionActivity); the user centre is not part of this code.
 */
package cn.calsavel.vod.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseMainFragment;
import cn.calsavel.vod.ui.collection.CollectionActivity;

public class UserFragment extends BaseMainFragment {

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_user;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_tab_title)).setText(R.string.title_user);
        view.findViewById(R.id.btn_my_collection).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), CollectionActivity.class)));
    }

    /** The user arrived on this tab from another one: this plain tab has nothing to refresh. */
    public void onTabEntered() {
    }
}
