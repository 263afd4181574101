/*
 * Builds a Migration from a version range and a lambda by wrapping them in CallbackMigration.
 */
package app.migration

import android.database.sqlite.SQLiteDatabase

fun create(
    startVersion: Int,
    endVersion: Int,
    migrate: (SQLiteDatabase) -> Unit
): Migration = CallbackMigration(
    startVersion = startVersion,
    endVersion = endVersion,
    migrateCallback = migrate
)
