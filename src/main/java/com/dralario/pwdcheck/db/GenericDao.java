/*
 * Maps objects to SQLite rows by reflection over their public, non-static String fields. Each such
 * field becomes a TEXT column, and each class a table named after its simple name. Every operation
 * runs columns first, which creates the table when needed, so no setup call is required. Rows get
 * an auto-increment _id that is never copied into the objects.
 */
package com.dralario.pwdcheck.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores objects in SQLite, one table per class named after it, one text column per public
 * String field. Rows come back in the order they were stored.
 */
public class GenericDao<T> {
    private SQLiteDatabase db;

    public GenericDao(Context context) {
        // Opens pwdcheck.db in the app's private storage, creating it on first use. Every instance
        // works on that same file.
        db = context.openOrCreateDatabase("pwdcheck.db", Context.MODE_PRIVATE, null);
    }

    /**
     * Returns the mapped fields and also makes sure the table exists. CREATE TABLE IF NOT EXISTS
     * leaves an existing table's columns as they are. For PasswordItem the columns are ssid,
     * password and security after _id, in the order reflection lists them.
     */
    private List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                fields.add(field);
            }
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getSimpleName()
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(field.getName()).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
        return fields;
    }

    public long insert(T item) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(item.getClass())) {
                values.put(field.getName(), (String) field.get(item));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // db.insert returns the new row's _id, or -1 when the insert fails.
        return db.insert(item.getClass().getSimpleName(), null, values);
    }

    public List<T> findAll(Class<T> type) {
        List<Field> fields = columns(type);
        List<T> list = new ArrayList<>();
        // Ordering by _id returns rows in the order they were inserted.
        Cursor cursor = db.query(type.getSimpleName(), null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Each row needs a fresh instance from the type's public no-argument constructor.
                // A missing or inaccessible constructor surfaces as IllegalStateException.
                T item = type.newInstance();
                for (Field field : fields) {
                    field.set(item, cursor.getString(cursor.getColumnIndexOrThrow(field.getName())));
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs in finally so the cursor is closed even when reflection fails.
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes one row whose columns all equal the item's fields, the first stored.
     */
    public int delete(T item) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        try {
            for (Field field : columns(item.getClass())) {
                String value = (String) field.get(item);
                where.append(where.length() == 0 ? "" : " AND ").append(field.getName())
                        .append(value == null ? " IS NULL" : " = ?");
                if (value != null) {
                    args.add(value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = item.getClass().getSimpleName();
        // The subquery picks the lowest _id among the matching rows, so duplicates go one at a
        // time. The result is 1 when a row was deleted and 0 when none matched.
        return db.delete(table, "_id = (SELECT _id FROM " + table + " WHERE " + where + " ORDER BY _id LIMIT 1)",
                args.toArray(new String[0]));
    }
}
