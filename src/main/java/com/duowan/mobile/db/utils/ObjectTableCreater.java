/*
 * Builds one CREATE TABLE IF NOT EXISTS statement by reflecting over the class's public fields,
 * then one CREATE INDEX IF NOT EXISTS per indexed column. Running it again on a database that
 * already has the table and indexes changes nothing. sqlTypeOf maps each field's Java type to the
 * SQLite column type.
 */
package com.duowan.mobile.db.utils;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the table of a class from its public DBColumn fields, if it isn't there yet: the primary
 * fields form the primary key, and fields with an indexType get an index.
 */
public class ObjectTableCreater {

    public void createObjectTable(Class<?> cls, SQLiteDatabase db) {
        String table = DaoHelper.tableNameOf(cls);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        List<String> keys = new ArrayList<String>();
        List<String> indexed = new ArrayList<String>();
        int cols = 0;
        for (Field f : cls.getFields()) {
            DBColumn col = f.getAnnotation(DBColumn.class);
            if (col == null) {
                continue;
            }
            String name = DaoHelper.columnNameOf(f);
            // Because of the post-increment, a comma goes before every column but the first. cols
            // also counts the columns for the empty check after the loop.
            if (cols++ > 0) {
                sql.append(", ");
            }
            sql.append(name).append(' ').append(sqlTypeOf(f.getType()));
            if (col.isNotNull()) {
                sql.append(" NOT NULL");
            }
            if (col.isPrimary()) {
                keys.add(name);
            }
            if (col.indexType().length > 0) {
                indexed.add(name);
            }
        }
        // Thrown before any SQL runs, so a class without annotated fields leaves the database
        // untouched.
        if (cols == 0) {
            throw new IllegalArgumentException("No fields of " + cls + " are DBColumn decorated.");
        }
        // All primary fields form one composite key, in the order getFields returned them. For
        // example, primary fields a and b give PRIMARY KEY (a, b).
        if (!keys.isEmpty()) {
            sql.append(", PRIMARY KEY (").append(android.text.TextUtils.join(", ", keys)).append(')');
        }
        sql.append(')');
        db.execSQL(sql.toString());
        for (String name : indexed) {
            // Each index is named table_column: table msg with indexed column uid gives index
            // msg_uid on msg (uid).
            db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + name + " ON " + table + " (" + name + ")");
        }
    }

    private static String sqlTypeOf(Class<?> type) {
        // Float and double are checked first, so they become REAL even if DaoHelper counts them as
        // basic types.
        if (type.equals(float.class) || type.equals(Float.class) || type.equals(double.class) || type.equals(Double.class)) {
            return "REAL";
        }
        // Strings, and any type DaoHelper counts as neither basic nor boolean, are stored as TEXT.
        // The remaining basic and boolean types fall through to INTEGER.
        if (type.equals(String.class) || !(DaoHelper.isBasicType(type) || DaoHelper.isBooleanType(type))) {
            return "TEXT";
        }
        return "INTEGER";
    }
}
