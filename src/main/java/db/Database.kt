/*
 * The database a migration is handed: Android's own SQLite database, under the name the migration
 * code uses.
 */
package db

typealias Database = android.database.sqlite.SQLiteDatabase
