/*
 * Short-drama ids outlive the process: an added id is written to the preferences and read back
 * after the in-memory set is gone.
 */
package app.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import cn.calsavel.vod.App;
import cn.calsavel.vod.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ShortDramaIdStoreTest {
    @Test
    public void idsSurviveARestart() {
        ShortDramaIdStore.addId(77);
        TestSupport.await("saved", () -> {
            Set<String> saved = App.getAppContext().getSharedPreferences(ShortDramaIdStore.PREFS_NAME, Context.MODE_PRIVATE)
                    .getStringSet(ShortDramaIdStore.KEY_IDS, null);
            return saved != null && saved.contains("77");
        });
        ShortDramaIdStore.ids.clear();
        ShortDramaIdStore.loaded = false;

        assertTrue(ShortDramaIdStore.containsId(77));
        assertFalse(ShortDramaIdStore.containsId(78));
    }
}
