/* A migration made by create() runs its step on Android's SQLite. */
package app.migration

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * SQLiteDatabase here is Android's, so Robolectric supplies it.
 */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun createdMigrationRunsItsStep() {
        // A null path gives an in-memory database that lives only for this test.
        val db = SQLiteDatabase.create(null)
        val migration = create(1, 2) { it.execSQL("CREATE TABLE play_score (vodId INTEGER)") }
        // migrate() runs the lambda given to create on this database.
        migration.migrate(db)
        // Inserting and reading back a row proves the step's table exists.
        db.execSQL("INSERT INTO play_score (vodId) VALUES (?)", arrayOf<Any>(7))
        db.rawQuery("SELECT vodId FROM play_score", null).use {
            it.moveToFirst()
            assertEquals(7, it.getInt(0))
        }
        // endVersion keeps create's second argument.
        assertEquals(2, migration.endVersion)
    }
}
