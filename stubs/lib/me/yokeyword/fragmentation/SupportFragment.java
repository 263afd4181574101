/*
 * Stand-in for Fragmentation's (me.yokeyword:fragmentationx) SupportFragment, which is not on
 * Maven Central: an AndroidX Fragment that tells itself when it becomes visible to the user and
 * when it stops being so. It is visible while it is resumed and not hidden; SupportActivity's
 * showHideFragment hides and shows the tab fragments, which arrives here as onHiddenChanged.
 */
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

public class SupportFragment extends Fragment implements ISupportFragment {
    private boolean supportVisible;

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    @Override
    public final boolean isSupportVisible() {
        return supportVisible;
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) dispatchSupportVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) dispatchSupportVisible(!hidden);
    }

    private void dispatchSupportVisible(boolean visible) {
        if (supportVisible == visible) return;
        supportVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
    }
}
