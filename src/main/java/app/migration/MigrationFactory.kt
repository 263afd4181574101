/*
 * Builds a Migration from a version range and a lambda by wrapping them in CallbackMigration.
 */
package app.migration

import db.Database

fun create(
    startVersion: Int,
    endVersion: Int,
    migrate: (Database) -> Unit
): Migration = CallbackMigration(
    startVersion = startVersion,
    endVersion = endVersion,
    migrateCallback = migrate
)
