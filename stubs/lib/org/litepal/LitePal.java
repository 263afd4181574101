/*
 * Stand-in for LitePal's org.litepal.LitePal (LitePal 3.x, not served here): the one database of
 * the app, opened on Android's own SQLite. initialize(Context) keeps the application context (the
 * App calls it at start, as LitePal asks); getDatabase() opens "litepal.db" on first use.
 * LitePalSupport creates each model's table from its fields when it first writes one.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LitePal {
    private static Context context;
    private static SQLiteOpenHelper helper;

    private LitePal() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(context) was not called");
        }
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
