/*
 * One schema step between two database versions: migrate runs it on the open database.
 * CallbackMigration (made by create) fills it with a lambda.
 */
package app.migration

import android.database.sqlite.SQLiteDatabase

abstract class Migration(@JvmField val startVersion: Int, @JvmField val endVersion: Int) {
    abstract fun migrate(database: SQLiteDatabase)
}
