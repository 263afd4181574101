/*
 * Stand-in for LitePal's org.litepal.crud.LitePalSupport (LitePal 3.x, not served here), with
 * the one call the app makes: saveOrUpdate(conditions). A model's table is named after its class
 * (lower case), one column per instance field (numbers and booleans as INTEGER or REAL, the rest
 * as TEXT) plus the id LitePal adds; it is created when first written. saveOrUpdate updates the
 * rows that match the conditions (a where clause and its arguments, as LitePal takes them) with
 * this object's values, or inserts a row when none matches.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LitePalSupport {
    public boolean saveOrUpdate(String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        String table = getClass().getSimpleName().toLowerCase(Locale.ROOT);
        List<Field> fields = fields();
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields) {
                Class<?> t = f.getType();
                Object v = f.get(this);
                String type = t == float.class || t == double.class ? "REAL"
                        : t.isPrimitive() ? "INTEGER" : "TEXT";
                create.append(", ").append(f.getName()).append(' ').append(type);
                if (v == null) values.putNull(f.getName());
                else if (v instanceof Boolean) values.put(f.getName(), (Boolean) v ? 1 : 0);
                else if (v instanceof Number && type.equals("REAL")) values.put(f.getName(), ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(f.getName(), ((Number) v).longValue());
                else values.put(f.getName(), String.valueOf(v));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        db.execSQL(create.append(')').toString());
        if (conditions != null && conditions.length > 0
                && db.update(table, values, conditions[0],
                Arrays.copyOfRange(conditions, 1, conditions.length)) > 0) {
            return true;
        }
        return db.insert(table, null, values) != -1;
    }

    private List<Field> fields() {
        List<Field> out = new ArrayList<>();
        for (Class<?> c = getClass(); c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }
}
