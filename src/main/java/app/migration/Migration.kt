/*
 * One schema step between two database versions: migrate runs it on the open database.
 * CallbackMigration (made by create) fills it with a lambda.
 */
package app.migration

import db.Database

abstract class Migration(@JvmField val startVersion: Int, @JvmField val endVersion: Int) {
    abstract fun migrate(database: Database)
}
