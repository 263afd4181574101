/*
 * Stand-in for Fragmentation's (me.yokeyword:fragmentationx) ISupportFragment, which is not on
 * Maven Central: the fragment side of the library that the app calls. SupportFragment implements
 * it; SupportActivity hands fragments around under this type.
 */
package me.yokeyword.fragmentation;

public interface ISupportFragment {
    /** The fragment became visible to the user (resumed and not hidden). */
    void onSupportVisible();

    /** The fragment stopped being visible to the user (paused or hidden). */
    void onSupportInvisible();

    boolean isSupportVisible();

    /** Back pressed while this fragment is on top: true when it consumed the press. */
    boolean onBackPressedSupport();
}
