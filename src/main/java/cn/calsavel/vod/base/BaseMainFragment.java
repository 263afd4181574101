/*
 * The base of the main screen's tab fragments, over Fragmentation's SupportFragment: it inflates
 * the layout the subclass names in getLayoutResID. HomeTabListener is what the host (MainActivity)
 * offers its tabs to switch back to the home tab.
 */
package cn.calsavel.vod.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.yokeyword.fragmentation.SupportFragment;

public abstract class BaseMainFragment extends SupportFragment {

    public interface HomeTabListener {
        void selectHomeTab();
    }

    public abstract int getLayoutResID();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResID(), container, false);
    }
}
