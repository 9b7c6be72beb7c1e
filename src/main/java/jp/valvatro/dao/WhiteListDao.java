/*
 * Reads, adds and clears rows of the whitelist table through a database handle supplied by the
 * caller, mapping each row to a WhiteListEntity. findAll filters on the integer type column,
 * insert writes only url and type so the table supplies the id, and deleteAll empties the table
 * for every type.
 */
package jp.valvatro.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.valvatro.entity.WhiteListEntity;

public class WhiteListDao {

    private static final String TAG = "WhiteListDao";

    private static final String TABLE      = "whitelist";
    private static final String COLUMN_ID  = "id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_TYPE = "type";

    private SQLiteDatabase db;

    public WhiteListDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns matching rows in ascending id order, reading columns by index 0 to 2 in the order of
     * the columns array. On any exception it logs the error and returns the rows collected so far,
     * which may be an empty list, and the finally block still closes the cursor.
     */
    public List<WhiteListEntity> findAll(int type) {
        List<WhiteListEntity> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] columns = { COLUMN_ID, COLUMN_URL, COLUMN_TYPE };
            String where     = COLUMN_TYPE + " = ?";
            String[] args    = { String.valueOf(type) };
            String orderBy   = COLUMN_ID;

            cursor = db.query(TABLE, columns, where, args, null, null, orderBy);

            while (cursor.moveToNext()) {
                WhiteListEntity entity = new WhiteListEntity();
                entity.setId(cursor.getInt(0));
                entity.setUrl(cursor.getString(1));
                entity.setType(cursor.getInt(2));
                res.add(entity);
            }
        } catch (Exception e) {
            Log.e("WhiteListDao", "exception.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public void insert(WhiteListEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, entity.getUrl());
        values.put(COLUMN_TYPE, entity.getType());
        db.insert(TABLE, null, values);
    }

    public void deleteAll() {
        db.delete(TABLE, null, null);
    }
}
