/*
 * Reads the app's cached content tables through DatabaseHelper and returns rows as maps keyed by
 * string resources. Every method follows the same steps: open a readable database, run one raw
 * query, and copy chosen columns by position into one map per row. It then closes the cursor and
 * database in finally, so each call opens and releases its own connection. Column 0 is never read,
 * and every value comes back through getString. An empty result gives an empty list or map, never
 * null.
 */
package jp.valvatro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * データベース取得クラス
 */
public class DatabaseGet {
    // コンテキスト
    private Context context;

    /**
     * コンストラクタ
     * @param context
     */
    public DatabaseGet(Context context){
        this.context = context;
    }

    /**
     * newsTableの一覧を取得
     * @return List
     */
    public List<Map<String,String>> getNews(){
        // At most ten rows, newest date first; the order follows however SQLite compares the
        // stored date values.
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT");
        sb.append(" *");
        sb.append(" FROM newsTable");
        sb.append(" ORDER BY date DESC");
        sb.append(" LIMIT 10;");

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor =  db.rawQuery(sb.toString(), null);
        List<Map<String,String>> list = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<>();
                    // Columns are read by position from SELECT *, so adding or reordering table
                    // columns shifts these reads. Here 1 is title, 2 date, 3 category and 4 link.
                    String title = cursor.getString(1);
                    String date  = cursor.getString(2);
                    String category = cursor.getString(3);
                    String link = cursor.getString(4);
                    // Map keys come from string resources, so readers must look values up with the
                    // same resource strings.
                    map.put(context.getString(R.string.news_title),title);
                    map.put(context.getString(R.string.news_date),date);
                    map.put(context.getString(R.string.news_category),category);
                    map.put(context.getString(R.string.news_link),link);
                    list.add(map);
                }
            }
        } finally {
            // Closing in finally releases the cursor and database even when a read throws, and
            // nothing returned keeps a connection open.
            cursor.close();
            db.close();
        }

        return list;
    }

    /**
     * bannerTableの一覧を取得
     * @return List
     */
    public List<Map<String,String>> getBanner(){
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT");
        sb.append(" *");
        sb.append(" FROM bannerTable;");

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor =  db.rawQuery(sb.toString(), null);
        List<Map<String,String>> list = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<>();
                    // Every banner row is returned, unfiltered and in no requested order; column 1
                    // is the image and column 2 the URL.
                    String img = cursor.getString(1);
                    String url  = cursor.getString(2);
                    map.put(context.getString(R.string.banner_img),img);
                    map.put(context.getString(R.string.banner_url),url);
                    list.add(map);
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * countDownTableからpositionとdateで絞り込んだデータを取得
     * @param position String ポジション
     * @param target_day String 対象日付
     * @return Map
     */
    public Map<String, String> getCountdown(String position,String target_day){
        // Matches rows whose range covers target_day, with start_date inclusive and end_date
        // exclusive. A target equal to start_date matches, and one equal to end_date does not.
        String condition = " WHERE position = ?";
        String condition_start_date = " AND start_date <= ?";
        String condition_end_date = " AND end_date > ?";
        // Values bind to the ? placeholders in this order. String.valueOf turns a null argument
        // into the text "null", not SQL NULL.
        String[] args = {String.valueOf(position), String.valueOf(target_day), String.valueOf(target_day)};

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor =  db.rawQuery(" SELECT * FROM countDownTable" + condition + condition_start_date + condition_end_date + ";", args);
        Map<String, String> map = new HashMap<>();
        try {
            if (cursor.getCount() > 0) {
                // Only the first matching row is read. If ranges overlap, which row comes first is
                // up to SQLite, since the query has no ORDER BY.
                if(cursor.moveToNext()) {
                    String title = cursor.getString(1);
                    String event_date  = cursor.getString(2);
                    String file = cursor.getString(3);
                    String position_col = cursor.getString(4);
                    String start_date  = cursor.getString(5);
                    String end_date = cursor.getString(6);
                    map.put(context.getString(R.string.countdown_title),title);
                    map.put(context.getString(R.string.countdown_event_date),event_date);
                    map.put(context.getString(R.string.countdown_file),file);
                    map.put(context.getString(R.string.countdown_position),position_col);
                    map.put(context.getString(R.string.countdown_start_date),start_date);
                    map.put(context.getString(R.string.countdown_end_date),end_date);
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return map;
    }

    /**
     * countDownDetailTableからpositionとdateで絞り込んだデータを取得
     * @param position String ポジション
     * @param w_start_date String 週開始日
     * @param w_end_date String 週終了日
     * @return List
     */
    public List<Map<String,String>> getCountdownDetail(String position,String w_start_date,String w_end_date){
        // The week bounds must match exactly: a row is returned only when both its w_start_date
        // and its w_end_date equal the arguments.
        String condition = " WHERE position = ?";
        String condition_w_start_date = " AND w_start_date = ?";
        String condition_w_end_date = " AND w_end_date = ?";
        String[] args = {String.valueOf(position), String.valueOf(w_start_date), String.valueOf(w_end_date)};

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor =  db.rawQuery(" SELECT * FROM countDownDetailTable" + condition + condition_w_start_date + condition_w_end_date + ";", args);
        List<Map<String,String>> list = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<>();
                    // Positions here differ from countDownTable: 1 is position, 2 img, 3 url and 4
                    // start_date.
                    String position_col = cursor.getString(1);
                    String img = cursor.getString(2);
                    String url = cursor.getString(3);
                    String start_date = cursor.getString(4);
                    map.put(context.getString(R.string.detail_position),position_col);
                    map.put(context.getString(R.string.detail_img),img);
                    map.put(context.getString(R.string.detail_url),url);
                    map.put(context.getString(R.string.detail_start_date),start_date);
                    list.add(map);
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * mainImgTableの一覧を取得
     * @return List
     */
    public List<Map<String,String>> getMainImg(){
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT");
        sb.append(" *");
        sb.append(" FROM mainImgTable;");

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor =  db.rawQuery(sb.toString(), null);
        List<Map<String,String>> list = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<>();
                    // Column 1 is start_date and column 2 the image; with no ORDER BY, the list
                    // follows the order in which SQLite returns rows.
                    String start_date = cursor.getString(1);
                    String img  = cursor.getString(2);
                    map.put(context.getString(R.string.main_start_date),start_date);
                    map.put(context.getString(R.string.main_img),img);
                    list.add(map);
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * backgroundTableの一覧を取得
     *
     * @return List
     */
    public List<Map<String,String>> getBackground(){
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT");
        sb.append(" *");
        sb.append(" FROM backgroundTable");

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor =  db.rawQuery(sb.toString(), null);
        List<Map<String,String>> list = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<>();
                    // Column 1 is the name and column 2 the image; this table is also returned
                    // whole and in no requested order.
                    String name = cursor.getString(1);
                    String img  = cursor.getString(2);
                    map.put(context.getString(R.string.background_name),name);
                    map.put(context.getString(R.string.background_img),img);
                    list.add(map);
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return list;
    }
}
