/*
 * Stand-in for LitePal's DataSupport (the library is not served): each subclass is a table of Android's
 * own SQLite, named after the class, with an "id" key and one column for each of its fields.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.litepal.LitePalApplication;

public class DataSupport {
    private static SQLiteDatabase db;
    private long id;

    public boolean save() {
        SQLiteDatabase db = database(getClass());
        ContentValues values = values(this, false);
        if (id > 0) {
            return db.update(table(getClass()), values, "id = ?", new String[]{String.valueOf(id)}) > 0;
        }
        id = db.insert(table(getClass()), null, values);
        return id > 0;
    }

    public int delete() {
        if (id <= 0) {
            return 0;
        }
        int rows = database(getClass()).delete(table(getClass()), "id = ?", new String[]{String.valueOf(id)});
        id = 0;
        return rows;
    }

    /**
     * Writes only the fields that are set (not null, not a primitive's default) to the rows the conditions pick.
     */
    public int updateAll(String... conditions) {
        ContentValues values = values(this, true);
        if (values.size() == 0) {
            return 0;
        }
        return database(getClass()).update(table(getClass()), values, selection(conditions), arguments(conditions));
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database(modelClass).delete(table(modelClass), selection(conditions), arguments(conditions));
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return where().findFirst(modelClass);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return where().find(modelClass);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static class ClusterQuery {
        private final String[] conditions;

        private ClusterQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            return query(modelClass, null);
        }

        public <T> T findFirst(Class<T> modelClass) {
            List<T> list = query(modelClass, "1");
            return list.isEmpty() ? null : list.get(0);
        }

        private <T> List<T> query(Class<T> modelClass, String limit) {
            List<T> list = new ArrayList<>();
            try (Cursor cursor = database(modelClass).query(table(modelClass), null, selection(conditions),
                    arguments(conditions), null, null, "id", limit)) {
                while (cursor.moveToNext()) {
                    T model = modelClass.newInstance();
                    ((DataSupport) model).id = cursor.getLong(cursor.getColumnIndex("id"));
                    for (Field field : fields(modelClass)) {
                        int index = cursor.getColumnIndex(field.getName());
                        Class<?> type = field.getType();
                        if (!cursor.isNull(index)) {
                            // Fields are read back only as String, long or int here, so boolean,
                            // double or Date fields fail, while LitePal maps those types too.
                            field.set(model, type == String.class ? cursor.getString(index)
                                    : type == long.class ? (Object) cursor.getLong(index) : (Object) cursor.getInt(index));
                        }
                    }
                    list.add(model);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return list;
        }
    }

    private static String selection(String[] conditions) {
        return conditions.length == 0 ? null : conditions[0];
    }

    private static String[] arguments(String[] conditions) {
        return conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static ContentValues values(DataSupport model, boolean onlySet) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(model.getClass())) {
                Object value = field.get(model);
                boolean isDefault = value == null
                        || field.getType().isPrimitive() && (value.equals(0) || value.equals(0L));
                if (!(onlySet && isDefault)) {
                    values.put(field.getName(), value == null ? null : value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        // The file is always litepal.db in this stub, which never reads litepal.xml, where LitePal
        // gets the database name and version.
        File file = LitePalApplication.getContext().getDatabasePath("litepal.db");
        if (db == null || !db.isOpen() || !db.getPath().equals(file.getPath())) {
            if (db != null) {
                db.close();
            }
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        }
        // Each table is created on first use and never altered, so a field added later gets no
        // column, while LitePal upgrades tables when the version in litepal.xml rises.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(modelClass)
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields(modelClass)) {
            // A model field named id adds a second id column here, which SQLite rejects, while
            // LitePal uses such a field as the key.
            sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }
}
