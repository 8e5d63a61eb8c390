/*
 * Maps remote URLs to local file paths in the app cache directory, with one url_cache row per URL.
 * cacheUrl returns the recorded path for a known URL, or creates a new empty file and records it.
 * removeByUrl drops the row and deletes the file. Both static entry points are synchronized on the
 * class, so choosing a name and inserting a row do not interleave between threads.
 */
package app.playlist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.URLUtil;

import com.valsano.ppremote.App;

import java.io.File;
import java.io.IOException;

import app.cache.EpgDatabase;

public class UrlCache {
    private static final String TAG = "UrlCache";
    // Keys
    private String url;
    // Other fields
    private String filename;

    public static synchronized String cacheUrl(String url, String contentType) {
        UrlCache entry = findByUrl(url);
        if (entry != null) {
            return entry.filename;
        }

        String filename;
        File file;

        // The name comes from URLUtil.guessFileName and gets the lowest numeric prefix not yet
        // taken: with 0_logo.png and 1_logo.png present, the file is 2_logo.png. The loop exits
        // only on a free name.
        filename = URLUtil.guessFileName(url, null, contentType);
        for (int i=0; true; i++) {
            file = new File(App.getCacheDirPath() + "/" + i + "_" + filename);
            if(!file.exists()) {
                break;
            }
        }

        try {
            // Only an empty file is created here, and its absolute path is what gets recorded and
            // returned. A failed insert or an IOException from createNewFile gives null.
            file.createNewFile();
            entry = new UrlCache(url);
            entry.filename = file.getAbsolutePath();
            if(!entry.saveToDb()) {
                return null;
            }
        } catch (IOException e) {
            entry = null;
        }

        return (entry != null) ? entry.filename : null;
    }

    private static UrlCache findByUrl(String url) {
        SQLiteDatabase db = EpgDatabase.getReadableDb();
        if (db == null) {
            Log.e(TAG, "writeToDb: DB isn't initialized or entry is in db already!");
            return null;
        }

        UrlCache entry = null;

        Cursor cursor = db.query("url_cache", null, "url=?",
                new String[]{url}, null, null, null);

        // Only the first matching row is used, and the cursor is closed here.
        if (cursor.moveToFirst()) {
            entry = new UrlCache(cursor);
        }
        cursor.close();

        return entry;
    }

    public static Cursor queryAll(SQLiteDatabase db) {
        if(db == null) {
            Log.e(TAG, "DB isn't initialized.");
            return null;
        }

        return db.query("url_cache", null, null, null, null, null,
                null);
    }

    public static synchronized void removeByUrl(String url) {
        File file;
        UrlCache entry = findByUrl(url);
        if(entry == null) {
            return;
        }
        file = new File(entry.filename);
        // The row is removed before the file, and a SecurityException on delete is only logged.
        entry.deleteFromDb();
        try {
            file.delete();
        } catch (SecurityException e) {
            Log.e(TAG, "Can't delete file: " + entry.filename);
        }
    }

    // url field should be set before calling this function!
    public boolean deleteFromDb() {
        SQLiteDatabase db = EpgDatabase.getWritableDb();
        if (db == null) {
            return false;
        }

        int count = db.delete("url_cache", "url=?",
                new String[]{url});
        // True only if at least one row with this url was deleted.
        return (count > 0);
    }

    private UrlCache(String url) {
        this.url = url;
    }

    public UrlCache(Cursor c) {
        int index;

        index = c.getColumnIndex("url");
        // Missing columns become empty strings rather than null.
        url = (index >= 0) ? c.getString(index) : "";
        index = c.getColumnIndex("filename");
        filename = (index >= 0) ? c.getString(index) : "";
    }

    public boolean saveToDb() {
        return writeToDb(EpgDatabase.getWritableDb());
    }

    public boolean writeToDb(SQLiteDatabase db) {
        if (db == null) {
            Log.e(TAG, "writeToDb: DB isn't initialized or entry is in db already!");
            return false;
        }

        // Update required fields.
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("filename", filename);
        if (db.insert("url_cache", null, values) < 0) {
            Log.e(TAG, "writeToDb: can't write to DB!");
            return false;
        }

        Log.d(TAG, "writeToDb: " + url + " -> " + filename);

        return true;
    }
}
