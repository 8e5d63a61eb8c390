/*
 * Stores favorite channels as rows of the favorites table, keyed by source id, lowercased title
 * and lowercased playlist id, and answers whether a playlist item is among them. addFavorite and
 * removeFavorite build a Favorite from the item and, on a background task, write or delete the
 * row, invalidate ProgramCache's favorites and post a change event, in that order. save and remove
 * hand the database work to a background task when called on the main thread; otherwise they run
 * it directly. queryAll, queryFiltered and queryBySourceId return open cursors that the caller
 * must close.
 */
package app.playlist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsano.ppremote.App;

import java.io.Serializable;

import app.cache.EpgDatabase;
import app.cache.ProgramCache;

public class Favorite implements Serializable {
    private static final String TAG = "Favorite";

    // Keys
    public String sourceId, title, playlistId;

    /**
     * The cursor must already be positioned on a row; readCursor fills the fields from it.
     */
    public Favorite(Cursor cursor) {
        sourceId = title = playlistId = "";
        readCursor(cursor);
    }

    public static void addFavorite(PlaylistItem chan) {
        Favorite fav = new Favorite(chan.sourceId, chan.title);
        fav.playlistId = chan.playlistId;
        // Off the main thread save() and remove() write at once, so the invalidation and event
        // below follow the database change.
        App.executeAsync(() -> {
            fav.save();
            ProgramCache.getInstance().invalidateFavorites();	// programs have changed
            PlaylistNotifier.getInstance().postItemChange(chan, PlaylistNotifier.ChangeType.FAVORITE_ADDED);
        });
    }

    /**
     * Deletes every favorite of the source, whatever its title or playlist. Does nothing when the
     * database is unavailable.
     */
    public static void deleteBySourceId(String sourceId) {
        Log.d(TAG, "deleteItems: sourceId=" + sourceId);

        SQLiteDatabase database = EpgDatabase.getWritableDb();
        if (database != null) {
            database.delete("favorites", "server_id=?", new String[]{sourceId});
        }
    }

    /**
     * Title and playlist id are compared lowercased and sourceId exactly. None may be null.
     */
    public static Favorite findFavorite(String sourceId, String channelTitle,
                                        String playlistId) {
        Favorite result = null;

        // queryByKey returns a cursor already on the first match, or null, so a found row is read
        // here and its cursor closed.
        Cursor c = queryByKey(sourceId, channelTitle, playlistId);
        if (c != null) {
            result = new Favorite(c);
            c.close();
        }

        return result;
    }

    private static Cursor queryByKey(String sourceId, String channelTitle, String playlistId) {
        SQLiteDatabase db = EpgDatabase.getReadableDb();
        if (db == null) {
            Log.e(TAG, "DB isn't initialized.");
            return null;
        }

        // Title and playlist id are lowercased to match how writeToDb stores them. On a match the
        // cursor is returned still open and positioned on its first row; otherwise it is closed
        // and null is returned.
        Cursor cursor = db.query("favorites", null, "server_id=? AND title=? AND playlist_id=?",
                new String[]{sourceId, channelTitle.toLowerCase(), playlistId.toLowerCase()}, null,
                null, null);
        Log.d(TAG, "getCursorForKey: " + "sourceId=" + sourceId + ", title=" + channelTitle + ", playlistId=" + playlistId);
        if (cursor.moveToFirst()) {
            Log.d(TAG, "success");
            return cursor;
        }
        cursor.close();

        return null;
    }

    private void readCursor(Cursor c) {
        int index;

        index = c.getColumnIndex("server_id");
        sourceId = (index >= 0) ? c.getString(index) : "";
        index = c.getColumnIndex("title");
        title = (index >= 0) ? c.getString(index) : "";
        index = c.getColumnIndex("playlist_id");
        playlistId = (index >= 0) ? c.getString(index) : "";
    }

    /**
     * A null item is never a favorite; any other item is one when a row exists for its source id,
     * title and playlist id.
     */
    public static boolean isFavorite(PlaylistItem chan) {
        if (chan == null) {
            return false;
        }
        return (findFavorite(chan.sourceId, chan.title, chan.playlistId) != null);
    }

    private void saveSync() {
        SQLiteDatabase db = EpgDatabase.getWritableDb();
        writeToDb(db, false);
    }

    public static Cursor queryAll(SQLiteDatabase db) {
        return queryFiltered(db, null);
    }

    public static Cursor queryFiltered(SQLiteDatabase db, String filter) {
        if (db == null) {
            Log.e(TAG, "DB isn't initialized.");
            return null;
        }

        // A null filter leaves the selection null, so every row is returned; otherwise only rows
        // with that server_id come back. Rows are sorted by title, descending.
        String filterSql = null;
        String[] filterParams = null;
        if(filter != null) {
            filterParams = new String[]{filter};
            filterSql = "server_id=?";
        }

        return db.query("favorites", null, filterSql, filterParams, null,
                null, "title DESC");
    }

    public static Cursor queryBySourceId(String sourceId) {
        SQLiteDatabase db = EpgDatabase.getReadableDb();
        return queryFiltered(db, sourceId);
    }

    public static void removeFavorite(PlaylistItem chan) {
        Favorite fav = new Favorite(chan.sourceId, chan.title);
        fav.playlistId = chan.playlistId;
        App.executeAsync(() -> {
            fav.remove();
            ProgramCache.getInstance().invalidateFavorites();	// programs have changed
            PlaylistNotifier.getInstance().postItemChange(chan, PlaylistNotifier.ChangeType.FAVORITE_REMOVED);
        });
    }

    private void deleteFromDb() {
        SQLiteDatabase db = EpgDatabase.getWritableDb();
        if (db == null) {
            Log.e(TAG, "DB isn't initialized or entry isn't in db yet!");
            return;
        }

        // Keys are lowercased to match the stored form. The row count is only logged, so deleting
        // a row that does not exist passes silently.
        int rows = db.delete("favorites", "server_id=? AND title=? AND playlist_id=?",
                new String[]{sourceId, title.toLowerCase(), playlistId.toLowerCase()});
        Log.d(TAG, "removeFromDb: rows=" + rows + ", sourceId=" + sourceId + ", title=" + title + ", playlist=" + playlistId);
    }

    public Favorite(String sourceId) {
        this.sourceId = title = playlistId = "";
        this.sourceId = sourceId;
    }

    public Favorite(String sourceId, String channelTitle) {
        this.sourceId = title = playlistId = "";
        this.sourceId = sourceId;
        // The title is lowercased here as well as on write, so a Favorite built from a channel
        // compares directly with stored rows.
        title = channelTitle.toLowerCase();
    }

    public boolean isValid() {
        // Besides checking, a valid favorite has a null playlistId replaced by an empty string.
        if (sourceId == null || sourceId.isEmpty() || title == null || title.isEmpty()) {
            return false;
        }

        if (playlistId == null) {
            playlistId = "";
        }

        return true;
    }

    public void remove() {
        // On the main thread the delete is queued on a background task and this returns before it
        // runs; on any other thread it finishes before returning.
        if (App.isMainThread()) {
            App.executeAsync(new Runnable() {
                @Override
                public void run() {
                    deleteFromDb();
                }
            });
        } else {
            deleteFromDb();
        }
    }

    public void save() {
        if (App.isMainThread()) {
            App.executeAsync(() -> saveSync());
        } else {
            SQLiteDatabase db = EpgDatabase.getWritableDb();
            writeToDb(db, false);
        }
    }

    public void writeToDb(SQLiteDatabase db, boolean fromMainThread) {
        Log.d(TAG, "writeToDb: sourceId=" + sourceId + " title=" + title + " playlistId=" + playlistId);

        // A favorite needs a non-empty source id and title; the playlist id may be empty. The
        // write is a plain insert, so a failure is only logged and leaves the object unchanged.
        if (db == null || sourceId.isEmpty() || title.isEmpty()) {
            Log.e(TAG, "writeToDb: DB is null or keys are not set.");
            return; // sanity checks
        }

        // Update required fields.
        ContentValues values = new ContentValues();
        values.put("server_id", sourceId);
        values.put("title", title.toLowerCase());
        values.put("playlist_id", playlistId.toLowerCase());
        if (db.insert("favorites", null, values) < 0) {
            Log.e(TAG, "writeToDb: insert failure!");
            return;
        }
    }
}
