/*
 * Adapts a lambda into a Migration between two versions; migrate hands the database straight to
 * it.
 */
package app.migration

import db.Database

class CallbackMigration(
    startVersion: Int,
    endVersion: Int,
    val migrateCallback: (Database) -> Unit
) : Migration(startVersion, endVersion) {

    override fun migrate(database: Database) {
        migrateCallback(database)
    }
}
