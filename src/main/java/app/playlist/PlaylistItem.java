/*
 * Maps playlist items to rows of a SQLite table keyed by source and id. Query helpers build
 * cursors that the static list, count and find methods walk and close, and readFromCursor fills an
 * object from the row a cursor points at. Writes and EPG expiry go through update, insert and
 * markEpgExpired, which either run at once or hand the work to App's executors, depending on
 * whether the caller is on the main thread. Every operation fetches its database from EpgDatabase,
 * and a null database turns it into a logged no-op or a null or zero result.
 */
package app.playlist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsano.ppremote.App;

import app.cache.EpgDatabase;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the "playlist_items" table, identified by the pair (sourceId, id). write refuses to
 * store an object whose sourceId is empty or whose id is negative, so the defaults here mark an
 * item that cannot be saved yet.
 */
public class PlaylistItem implements Serializable {
    private static final String TAG = "PlaylistItem";

    public String sourceId = "";
    public int id = -1;
    public String channelId = "";
    public String channelName = "";
    public String title = "";
    public String playlistId = "";
    public String groupName = "";
    public String iconId = "";
    public String iconUrl = "";
    public String mediaUrlHash = "";
    /**
     * queryItems orders MOST_PLAYED_FIRST listings by this count.
     */
    public int playedNum = 0;
    /**
     * The programme is stored flat in the epg_* columns of the item's own row.
     */
    public Programme epg = new Programme ();

    /**
     * Only the source is set; id stays -1, so write refuses the item until an id is assigned.
     */
    public PlaylistItem (final String srcId)
    {
        sourceId = srcId;
    }

    /**
     * Reads the row the cursor currently points at. The cursor must already be positioned on a
     * row, and it is left open for the caller.
     */
    public PlaylistItem (final Cursor cursor)
    {
        readFromCursor (cursor);
    }

    public static int countItems (final String sourceId, final int id)
    {
        int count = 0;
        // Only sourceId narrows the query, so this counts every item of the source. A null
        // database gives 0.
        Cursor cursor = queryItems (EpgDatabase.getReadableDb (), sourceId, id, SortOrder.NO_SORTING);
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop runs zero
            // times.
            cursor.moveToFirst ();
            while (! cursor.isAfterLast ()) {
                ++count;
                cursor.moveToNext ();
            }
            // The cursor is closed here, so the caller has nothing to clean up.
            cursor.close ();
        }
        return count;
    }

    public static void deleteItems (final String sourceId)
    {
        Log.d (TAG, "deleteItems: sourceId=" + sourceId);
        SQLiteDatabase db = EpgDatabase.getWritableDb ();
        if (db != null) {
            // Removes every item of the source at once. Nothing happens when no writable database
            // is available.
            db.delete ("playlist_items", "server_id=?", new String[]{sourceId});
        }
    }

    /**
     * Returns null when the database is missing or no row matches both keys.
     */
    public static PlaylistItem findItem (final String sourceId, final int id)
    {
        PlaylistItem item = null;
        // queryItem hands back either null or a cursor already on its first row, so the
        // constructor can read that row directly.
        Cursor cursor = queryItem (sourceId, id);
        if (cursor != null) {
            // If several rows shared the key pair, only the first would be read.
            item = new PlaylistItem (cursor);
            cursor.close ();
        }
        return item;
    }

    // ======= private methods ======= //

    // returns db cursor - caller is responsible for closing this cursor after usage
    private static Cursor queryItem (final String sourceId, final int id)
    {
        Cursor cursor = null;
        SQLiteDatabase db = EpgDatabase.getReadableDb ();
        if (db == null) {
            Log.e (TAG, "DB isn't initialized.");
        }
        else {
            // Selection arguments must be strings, hence String.valueOf for the id.
            cursor = db.query (
                    "playlist_items",
                    null,
                    "server_id=? AND id=?",
                    new String[]{sourceId, String.valueOf (id)},
                    null, null, null);

            // An empty result is closed here and returned as null, so any cursor handed back is
            // already on its first matching row.
            if (! cursor.moveToFirst ()) {
                cursor.close ();
                cursor = null;
            }
        }
        return cursor;
    }

    private void readFromCursor (final Cursor cursor)
    {
        // Every column is optional: a missing column (index -1) leaves the field at its default
        // ("", -1 or 0) instead of throwing.
        int idx = cursor.getColumnIndex ("server_id");
        sourceId = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("id");
        id = idx >= 0 ? cursor.getInt (idx) : -1;

        idx = cursor.getColumnIndex ("channel_id");
        channelId = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("channel_name");
        channelName = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("title");
        title = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("playlist_id");
        playlistId = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("group_name");
        groupName = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("icon_id");
        iconId = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("icon_url");
        iconUrl = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("media_url_hash");
        mediaUrlHash = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("played_num");
        playedNum = idx >= 0 ? cursor.getInt (idx) : 0;

        idx = cursor.getColumnIndex ("epg_title");
        epg.title = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("epg_category");
        epg.category = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("epg_descr");
        epg.description = idx >= 0 ? cursor.getString (idx) : "";

        idx = cursor.getColumnIndex ("epg_start");
        // Start and stop are read as longs into epg.start and epg.end.
        epg.start = idx >= 0 ? cursor.getLong (idx) : 0;

        idx = cursor.getColumnIndex ("epg_stop");
        epg.end = idx >= 0 ? cursor.getLong (idx) : 0;

        idx = cursor.getColumnIndex ("epg_expired");
        // A missing flag column counts as active.
        epg.active = idx < 0 || cursor.getShort (idx) != 0;
    }

    private static void expireEpgInternal (final String sourceId)
    {
        // Both the queued path and the direct path of markEpgExpired end here.
        expireEpgRows (sourceId);
    }

    private void updateInDb ()
    {
        // The database is fetched when this runs, which may be later than the update call; write
        // logs and returns if it is null.
        write (EpgDatabase.getWritableDb (), true);
    }

    private void insertInDb ()
    {
        // As with updateInDb, a missing database is only logged by write.
        write (EpgDatabase.getWritableDb (), false);
    }

    // returns db cursor - caller is responsible for closing this cursor after usage
    public static Cursor queryAll (final SQLiteDatabase db)
    {
        // A null sourceId drops the WHERE clause, so this returns the rows of all sources in id
        // order.
        return queryItems (db, null, 0, SortOrder.NO_SORTING);
    }

    // returns db cursor - caller is responsible for closing this cursor after usage
    public static Cursor queryItems (
            final SQLiteDatabase db, final String sourceId, final int unused, final SortOrder order)
    {
        // Stays null when there is no database, which the callers treat as nothing to read.
        Cursor cursor = null;
        if (db == null) {
            Log.e (TAG, "DB isn't initialized.");
        }
        else {
            // With no sourceId the selection stays null, and a null selection matches every row.
            String selection = null;
            String[] selectionArgs = null;
            if (sourceId != null) {
                selection = "server_id=?";
                selectionArgs = new String[]{sourceId};
            }

            String orderBy;
            // A null order falls back to id order, the same as NO_SORTING.
            switch (order != null ? order : SortOrder.NO_SORTING) {
                case ALPHABET:
                    orderBy = "title ASC";
                    break;
                case MOST_PLAYED_FIRST:
                    // The id tie-break keeps items with equal play counts in a fixed order.
                    orderBy = "played_num DESC, id ASC";
                    break;
                case NO_SORTING:
                default:
                    orderBy = "id ASC";
                    break;
            }

            // Unlike queryItem, this cursor is not moved, so it starts before the first row and
            // callers must call moveToFirst before reading.
            cursor = db.query (
                    "playlist_items",
                    null,
                    selection,
                    selectionArgs,
                    null, null, orderBy);
        }
        return cursor;
    }

    /**
     * Returns null when the database is unavailable. Otherwise it returns a possibly empty list in
     * the requested order.
     */
    public static ArrayList listItems (final String sourceId, final int unused, final SortOrder order)
    {
        // Stays null when no database is available, which keeps that case apart from an empty
        // list.
        ArrayList items = null;
        Cursor cursor = queryItems (EpgDatabase.getReadableDb (), sourceId, unused, order);
        if (cursor != null) {
            // Sized from getCount so the list does not need to grow while rows are added.
            items = new ArrayList <> (cursor.getCount ());
            cursor.moveToFirst ();
            while (! cursor.isAfterLast ()) {
                // Each constructor call reads the row the cursor is on, and moveToNext then
                // advances it.
                PlaylistItem item = new PlaylistItem (cursor);
                items.add (item);
                cursor.moveToNext ();
            }
            cursor.close ();
        }
        return items;
    }

    public static void markEpgExpired (final String sourceId)
    {
        // On the main thread the work is queued as EPG_UPDATE, so it runs after any playlist or
        // EPG task already queued. On other threads it runs at once.
        if (App.isMainThread ()) {
            App.executeSequential (
                    () -> expireEpgInternal (sourceId), SequentialExecutor.TaskId.EPG_UPDATE);
        }
        else {
            expireEpgInternal (sourceId);
        }
    }

    private static void expireEpgRows (final String sourceId)
    {
        SQLiteDatabase db = EpgDatabase.getWritableDb ();
        if (db != null) {
            ContentValues values = new ContentValues ();
            // Flags every row of the source, whatever its id.
            values.put ("epg_expired", "1");
            // The count of flagged rows is only logged; zero means the source had no items.
            int rowsMod = db.update (
                    "playlist_items", values, "server_id=?",
                    new String[]{ sourceId });
            Log.d (TAG, "setAllEpgExpired: sourceId=" + sourceId + " => updated rows: " + rowsMod);
        }
    }

    /**
     * As a side effect, null playlistId and groupName become "", so a valid item never writes null
     * into those columns.
     */
    public boolean isValid ()
    {
        if ((sourceId == null) || sourceId.isEmpty ()) {
            return false;
        }

        if (id < 0) {
            return false;
        }

        // write checks only the key fields, so isValid is the stricter test, and an item without a
        // title can still be written directly.
        if ((title == null) || title.isEmpty ()) {
            return false;
        }

        if (playlistId == null) {
            playlistId = "";
        }

        if (groupName == null) {
            groupName = "";
        }

        return true;
    }

    /**
     * mediaUrlHash must be non-null; a null value throws NullPointerException at the first
     * startsWith.
     */
    public boolean isStreamUrl ()
    {
        // A "http" prefix also matches "https".
        return mediaUrlHash.startsWith ("http") ||
                mediaUrlHash.startsWith ("udp:") ||
                mediaUrlHash.startsWith ("rtp:") ||
                mediaUrlHash.startsWith ("file:");
    }

    public boolean isSameItem (final PlaylistItem item)
    {
        // Identity is the key pair only; every other field may differ.
        return (item != null) && sourceId.equals (item.sourceId) && (id == item.id);
    }

    public void update ()
    {
        // From the main thread the write is handed off and finishes later, so this returns before
        // the row is stored.
        if (App.isMainThread ()) {
            App.executeAsync (this::updateInDb);
        }
        else {
            updateInDb ();
        }
    }

    /**
     * As in update, on the main thread the insert runs later through executeAsync. The caller gets
     * no result either way, and a failure is only logged.
     */
    public void insert ()
    {
        if (App.isMainThread ()) {
            App.executeAsync (this::insertInDb);
        }
        else {
            insertInDb ();
        }
    }

    /**
     * With update true, the row matching both keys is overwritten; with false, a new row is added.
     * sourceId must be non-null, because isEmpty on null throws before the guard can log.
     */
    public void write (final SQLiteDatabase db, final boolean update)
    {
        // Both key parts are needed, since they form the row identity and the update's WHERE
        // clause.
        if ((db == null) || sourceId.isEmpty () || (id < 0)) {
            Log.e (TAG, "writeToDb: DB is null or keys are not set.");
            return;
        }

        // Every column is written, so an update replaces all stored values of the row, including
        // fields still at their defaults.
        ContentValues values = new ContentValues ();
        values.put ("server_id", sourceId);
        values.put ("id", id);
        values.put ("channel_id", channelId);
        values.put ("channel_name", channelName);
        values.put ("title", title);
        values.put ("playlist_id", playlistId);
        values.put ("group_name", groupName);
        values.put ("icon_id", iconId);
        values.put ("icon_url", iconUrl);
        values.put ("media_url_hash", mediaUrlHash);
        values.put ("played_num", playedNum);
        values.put ("epg_title", epg.title);
        values.put ("epg_category", epg.category);
        values.put ("epg_descr", epg.description);
        values.put ("epg_start", epg.start);
        values.put ("epg_stop", epg.end);
        // Stored as 1 when active; readFromCursor reads any non-zero value back as active, so the
        // flag survives a round trip.
        values.put ("epg_expired", epg.active ? 1 : 0);

        if (update) {
            int rowsMod = db.update (
                    "playlist_items", values, "server_id=? AND id=?",
                    new String[]{sourceId, String.valueOf (id)});
            // Any count other than exactly one, either no row with this key or several, is only
            // logged.
            if (rowsMod != 1) {
                Log.e (TAG, "writeToDb: update failed!");
            }
        }
        else {
            long result = db.insert ("playlist_items", null, values);
            // insert returns -1 on failure, for example a constraint conflict. The failure is only
            // logged.
            if (result < 0) {
                Log.e (TAG, "writeToDb: insert failed!");
            }
        }
    }
}
