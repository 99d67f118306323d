/*
 * Opens or creates jembe.db once per process through getInstance and records in jembe_tables the
 * version of every table set up by initTable. Callers declare a table with initTable before
 * writing with insertData or reading with execQuery; all three lock the instance, so calls from
 * different threads run one at a time.
 */
package fr.dornerix.jembe.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's SQLite database. The version of each table made by initTable is kept in jembe_tables.
 */
public class JembeData {

    /**
     * Only the first getInstance call's activity opens the database; later calls get this instance
     * whatever activity they pass. Page resets it to null to start from a new database.
     */
    static JembeData instance;

    SQLiteDatabase db;

    private JembeData(JembeActivity activity) {
        db = activity.openOrCreateDatabase("jembe.db", Context.MODE_PRIVATE, null);
        // The name key lets initTable's insert or replace overwrite an older version row.
        db.execSQL("create table if not exists jembe_tables(name text primary key, version int)");
    }

    public static synchronized JembeData getInstance(JembeActivity activity) {
        if (instance == null) {
            instance = new JembeData(activity);
        }
        return instance;
    }

    /**
     * Runs createSql when the table is missing, or drops and creates it again when its recorded
     * version differs.
     */
    public synchronized void initTable(String name, int version, String createSql) {
        // The subquery on sqlite_master makes a recorded version count only while the table really
        // exists, so a table dropped elsewhere is created again. Example: positions at version 1;
        // initTable with 1 does nothing, with 2 drops its rows and records 2.
        Cursor cursor = db.rawQuery("select version from jembe_tables where name = ?"
                + " and name in (select name from sqlite_master where type = 'table')", new String[] {name});
        boolean current = cursor.moveToFirst() && cursor.getInt(0) == version;
        cursor.close();
        if (!current) {
            db.execSQL("drop table if exists " + name);
            db.execSQL(createSql);
            db.execSQL("insert or replace into jembe_tables values(?, ?)", new Object[] {name, version});
        }
    }

    public synchronized void insertData(String sql) {
        db.execSQL(sql);
    }

    /**
     * @return a JSONObject per row, each column as a string
     */
    public synchronized JSONArray execQuery(String sql) {
        JSONArray rows = new JSONArray();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every column is read with getString, so the integer 12 comes back as "12".
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.put(new JSONObject(row));
        }
        cursor.close();
        return rows;
    }
}
