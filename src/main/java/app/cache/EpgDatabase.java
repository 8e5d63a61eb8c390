/*
 * Stores programme-guide rows in SQLite and shares one open helper, created once by init, through
 * static accessors that return null before init. Writers go through getWritableDb, which refuses
 * the main thread. A batch of writeEpgItem calls is wrapped in beginTransaction/endTransaction,
 * and transactionThread records which thread owns the open transaction. Reads either take one
 * window of all programmes for a source (getEpgItemsBundle) or walk forward or backward from a
 * time for one channel (getEpgItems). On any schema version change every table is rebuilt. An
 * upgrade carries the playlist, favorite and URL cache rows across, but never the guide rows.
 */
package app.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.valsano.ppremote.App;

import java.util.ArrayList;

import app.playlist.ProgrammeDetails;
import app.playlist.Favorite;
import app.playlist.PlaylistItem;
import app.playlist.UrlCache;

public class EpgDatabase extends SQLiteOpenHelper {

    private final String tableName = "epg";
    private final String colSourceId = "source_id";
    private final String colChannelId = "channel_id";
    private final String colChannelName = "channel_name";
    private final String colStart = "start";
    private final String colStop = "stop";
    private final String colTitle = "title";
    private final String colCategory = "category";
    private final String colDescr = "descr";

    /**
     * The primary key is source, channel id, channel name and start, so two rows for the same
     * channel that start at the same time collide and the later insert replaces the earlier one.
     */
    private final String createSql = "CREATE TABLE " + tableName + " (" + colSourceId + " TEXT" + ", " + colChannelId + " TEXT" + ", " + colChannelName + " TEXT" + ", " + colStart + " INTEGER" + ", " + colStop + " INTEGER" + ", " + colTitle + " TEXT" + ", " + colCategory + " TEXT" + ", " + colDescr + " TEXT" + ", PRIMARY KEY (" + colSourceId + ", " + colChannelId + ", " + colChannelName + ", " + colStart + ")" + ")";

    private final String dropSql = "DROP TABLE IF EXISTS " + tableName;

    private static EpgDatabase instance = null;
    /**
     * The thread that opened the current transaction, or null when none is open. Guarded by this
     * object's monitor in the synchronized methods, and cleared in onOpen.
     */
    private Thread transactionThread = null;
    /**
     * Compiled in onOpen and reused by every writeEpgItem call. It stays null if the database was
     * never opened or onOpen failed, and writeEpgItem then skips the row.
     */
    private SQLiteStatement insertStatement = null;

    private static final String TAG = "EpgDatabase";

    public static EpgDatabase getInstance() {
        return instance;
    }

    public static SQLiteDatabase getReadableDb() {
        if (instance == null)
            return null;

        return instance.getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDb() {
        if (instance == null)
            return null;

        // Because of this check, every write path here (deleteEpgItems, beginTransaction,
        // endTransaction) throws when called from the main thread.
        if (App.isMainThread()) {
            throw new RuntimeException("Write DB in UI thread");
        }

        return instance.getWritableDatabase();
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new EpgDatabase(context);
        }
    }

    private EpgDatabase(Context context) {
        super(context, "com.valsano.ppremote.db", null, 63);
    }

    private void prepareStatements(SQLiteDatabase db) {
        // INSERT OR REPLACE overwrites any row with the same four key columns instead of failing.
        String sql = "INSERT OR REPLACE INTO " + tableName + " ( " + colSourceId + ", " + colChannelId + ", " + colChannelName + ", " + colStart + ", " + colStop + ", " + colTitle + ", " + colCategory + ", " + colDescr + " ) VALUES" + " ( ?, ?, ?, ?, ?, ?, ?, ? )";

        insertStatement = db.compileStatement(sql);
    }

    /**
     * Throws while another thread's transaction is open. It records the calling thread so
     * isTransactionOpenOnOtherThread can tell who owns the open transaction, and returns false
     * when the database is not initialized.
     */
    public synchronized boolean beginTransaction() {
        if (isTransactionOpenOnOtherThread())
            throw new RuntimeException("Transaction is running in another thread");

        boolean ret = false;
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            // Non-exclusive, so readers keep working during a long import, given the write-ahead
            // logging turned on in onOpen.
            db.beginTransactionNonExclusive();
            transactionThread = Thread.currentThread();
            ret = true;
        }
        return ret;
    }

    /**
     * Removes every guide row for one source. It does nothing when the database is not
     * initialized, and it throws on the main thread.
     */
    public void deleteEpgItems(String sourceId) {
        Log.d(TAG, "deleteEpgItems: sourceId=" + sourceId);

        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            db.delete(tableName, colSourceId + "=?", new String[]{sourceId});
        }
    }

    /**
     * Commits only when success is true. Otherwise the transaction rolls back. The owner field is
     * cleared either way, but only if the database is available.
     */
    public synchronized void endTransaction(boolean success) {
        if (isTransactionOpenOnOtherThread())
            throw new RuntimeException("Transaction is running in another thread");

        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            if (success) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            transactionThread = null;
        }
    }

    /**
     * Missing columns fall back to "" or 0. The stop column fills the end field.
     */
    public ProgrammeDetails readEpgItem(Cursor cursor) {
        ProgrammeDetails item = new ProgrammeDetails();
        int idx;
        idx = cursor.getColumnIndex(colSourceId);
        item.sourceId = idx >= 0 ? cursor.getString(idx) : "";
        idx = cursor.getColumnIndex(colChannelId);
        item.channelId = idx >= 0 ? cursor.getString(idx) : "";
        idx = cursor.getColumnIndex(colChannelName);
        item.channelName = idx >= 0 ? cursor.getString(idx) : "";
        idx = cursor.getColumnIndex(colStart);
        item.start = idx >= 0 ? cursor.getLong(idx) : 0;
        idx = cursor.getColumnIndex(colStop);
        item.end = idx >= 0 ? cursor.getLong(idx) : 0;
        idx = cursor.getColumnIndex(colTitle);
        item.title = idx >= 0 ? cursor.getString(idx) : "";
        idx = cursor.getColumnIndex(colCategory);
        item.category = idx >= 0 ? cursor.getString(idx) : "";
        idx = cursor.getColumnIndex(colDescr);
        item.description = idx >= 0 ? cursor.getString(idx) : "";

        return item;
    }

    /**
     * The sign of epgItemsCount sets the direction and its size sets the limit. For example, 5
     * returns up to five programmes whose stop is at or after fromTs, earliest start first. The
     * value -3 returns the three latest-starting programmes that stopped before fromTs. A channel
     * matches on id, on the given name or on the full name. The method returns null when the
     * database is not initialized, when the count is zero, or on IllegalStateException. It returns
     * an empty list when no row matches.
     */
    public ArrayList getEpgItems(String sourceId, String channelId, String channelName, String channelFullName, long fromTs, int epgItemsCount) {

        SQLiteDatabase db = getReadableDb();
        if (db == null) {
            Log.e(TAG, "getEpgItems: DB isn't initialized.");
            return null;
        }

        if (epgItemsCount == 0) {
            return null;
        }

        String where = colSourceId + "=? AND " + ((epgItemsCount > 0) ? (colStop + ">=?") : (colStop+ "<?")) + " AND (" + colChannelId + "=? OR " + colChannelName + "=? OR " + colChannelName + "=?)";
        // Null channel values are bound as "", so they can only match rows that stored an empty
        // value. Channel names are stored lowercased, so the name is compared lowercased.
        String[] whereArgs = new String[]{sourceId  // colSourceId
                                        , Long.toString(fromTs)  // colStop
                                        , channelId == null ? "" : channelId  // colChannelId
                                        , channelName == null ? "" : channelName.toLowerCase()  // colChannelName
                                        , channelFullName == null ? "" : channelFullName  // colChannelName
        };

        String orderBy = colStart + ((epgItemsCount > 0) ? " ASC" : " DESC");
        String limit = Integer.toString(Math.abs(epgItemsCount));

        ArrayList ret = null;

        try {
            Cursor cursor = db.query(tableName, null, where, whereArgs, null, null, orderBy, limit);

            if (cursor != null) {
                // The loop walks from the first row until isAfterLast, which also handles an empty
                // cursor: moveToFirst fails and isAfterLast is already true.
                ArrayList items = new ArrayList(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ProgrammeDetails item = readEpgItem(cursor);
                    items.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
                ret = items;
            }
        }
        catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }

        return ret;
    }

    /**
     * Returns every programme of the source that overlaps the window, both ends inclusive, ordered
     * by start. For example, with startTs at 09:00 and stopTs at 18:00, a programme from 08:00 to
     * 09:00 is included because its stop equals startTs.
     */
    public ArrayList getEpgItemsBundle(String sourceId, long startTs, long stopTs) {

        SQLiteDatabase db = getReadableDb();
        if (db == null) {
            Log.e(TAG, "getEpgItemsBundle: DB isn't initialized.");
            return null;
        }

        ArrayList ret = null;
        String where = colSourceId + "=? AND " + colStop + ">=? AND " + colStart + "<=?";
        String[] whereArgs = new String[]{sourceId  // colSourceId
                                        , Long.toString(startTs)  // colStop
                                        , Long.toString(stopTs)  // colStart
        };

        String orderBy = colStart + " ASC";

        try{
            Cursor cursor = db.query(tableName, null, where, whereArgs, null, null, orderBy);
            if (cursor != null) {
                ArrayList items = new ArrayList(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ProgrammeDetails item = readEpgItem(cursor);
                    items.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
                ret = items;
            }
        }
        catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }

        return ret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");

        // The four tables created here must match the four dropped in onUpgrade, since onUpgrade
        // rebuilds the schema by calling this method.
        db.execSQL("CREATE TABLE playlist_items (server_id TEXT, id INTEGER, channel_id TEXT, channel_name TEXT, title TEXT, playlist_id TEXT, group_name TEXT, icon_id TEXT, icon_url TEXT, media_url_hash TEXT, played_num INTEGER, epg_title TEXT, epg_category TEXT, epg_descr TEXT, epg_start INTEGER, epg_stop INTEGER, epg_expired INTEGER, PRIMARY KEY (server_id, id))");
        db.execSQL("CREATE TABLE favorites (server_id TEXT, title TEXT, playlist_id TEXT, PRIMARY KEY (server_id, title, playlist_id))");
        db.execSQL(createSql);
        db.execSQL("CREATE TABLE url_cache (url TEXT PRIMARY KEY, filename TEXT)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade has oldVersion greater than newVersion, so onUpgrade sees moveData as false
        // and every table comes back empty.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        try {
            // No transaction survives a reopen, so any stale owner is forgotten.
            transactionThread = null;

            db.enableWriteAheadLogging();
            // Must come after the database is open, because the insert statement is compiled
            // against this connection. Any failure is only logged.
            prepareStatements(db);
        } catch (Exception ex) {
            Log.e(TAG, "onOpen: " + ex.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Old rows are read through the current model classes before the tables are dropped. For
        // example, going from version 5 to 6 keeps playlist items, favorites and URL cache, while
        // 6 to 5 keeps nothing.
        boolean moveData = (oldVersion < newVersion);
        Log.d(TAG, "onUpgrade: moveData=" + moveData);

        ArrayList channels = null;
        ArrayList favorites = null;
        ArrayList urlCache = null;

        if (moveData) {
            channels = new ArrayList(4000);
            Cursor cursor = PlaylistItem.queryAll(db);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    channels.add(new PlaylistItem(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            favorites = new ArrayList(100);
            cursor = Favorite.queryAll(db);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    favorites.add(new Favorite(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            urlCache = new ArrayList(4000);
            cursor = UrlCache.queryAll(db);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    urlCache.add(new UrlCache(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }

        }   // end  ...  if (moveData)


        // Guide rows are not collected above, so after this drop the epg table always starts
        // empty.
        db.execSQL("DROP TABLE IF EXISTS playlist_items");
        db.execSQL("DROP TABLE IF EXISTS favorites");
        db.execSQL(dropSql);
        db.execSQL("DROP TABLE IF EXISTS url_cache");

        onCreate(db);

        if (channels != null) {
            for (Object o : channels) {
                PlaylistItem item = (PlaylistItem) o;
                // Rows go back in through the model classes' own write methods, using the db
                // passed in rather than the static accessors.
                item.write(db, false);
            }
        }

        if (favorites != null) {
            for (Object o : favorites) {
                Favorite item = (Favorite) o;
                item.writeToDb(db, false);
            }
        }

        if (urlCache != null) {
            for (Object o: urlCache) {
                UrlCache item = (UrlCache) o;
                item.writeToDb(db);
            }
        }

        // Resets the local playlist source's next EPG refresh time to 0 after the rebuild.
        App.getSettingsStore().setEpgNextRefreshTime("local-playlist-uuid", 0L);

        Log.d(TAG, "onUpgrade - Finished");
    }

    /**
     * Returns false both when no transaction is open and when the caller owns it, so the owning
     * thread passes the checks in beginTransaction and endTransaction.
     */
    public synchronized boolean isTransactionOpenOnOtherThread() {
        return transactionThread != null && transactionThread != Thread.currentThread();
    }

    public void writeEpgItem(ProgrammeDetails item) {

        // A row is rejected when the source is empty, when both channel id and name are empty,
        // when start is negative, or when start equals end. All string fields must be non-null:
        // isEmpty needs the key fields, and bindString rejects null for the rest.
        if ((insertStatement == null) || item.sourceId.isEmpty() || (item.channelId.isEmpty() && item.channelName.isEmpty()) || (item.start < 0) || (item.start == item.end)) {
            Log.e(TAG, "writeEpgItem: DB is null or keys are not set.");
            return;
        }

        insertStatement.bindString(1, item.sourceId);
        insertStatement.bindString(2, item.channelId);
        insertStatement.bindString(3, item.channelName);
        insertStatement.bindLong(4, item.start);
        insertStatement.bindLong(5, item.end);
        insertStatement.bindString(6, item.title);
        insertStatement.bindString(7, item.category);
        insertStatement.bindString(8, item.description);
        insertStatement.execute();
        // Bindings are cleared so the next row cannot inherit values from this one.
        insertStatement.clearBindings();
    }


}
