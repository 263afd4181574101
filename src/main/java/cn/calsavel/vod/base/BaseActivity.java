/*
 * The app's base screen over Fragmentation's SupportActivity: onCreate sets the layout the
 * subclass names in getLayoutResID and then lets it bind its views in initView.
 */
package cn.calsavel.vod.base;

import android.os.Bundle;

import me.yokeyword.fragmentation.SupportActivity;

public abstract class BaseActivity extends SupportActivity {

    public abstract int getLayoutResID();

    public abstract void initView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResID());
        initView();
    }
}
