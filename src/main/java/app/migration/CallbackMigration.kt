/*
 * Adapts a lambda into a Migration between two versions; migrate hands the database straight to
 * it.
 */
package app.migration

import android.database.sqlite.SQLiteDatabase

class CallbackMigration(
    startVersion: Int,
    endVersion: Int,
    val migrateCallback: (SQLiteDatabase) -> Unit
) : Migration(startVersion, endVersion) {

    override fun migrate(database: SQLiteDatabase) {
        migrateCallback(database)
    }
}
