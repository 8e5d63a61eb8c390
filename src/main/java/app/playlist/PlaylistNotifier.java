/*
 * Routes playlist, data, status and progress events from any thread to listener lists that are
 * iterated only on the main thread. Each synchronized post method packs its arguments into a
 * Message for a Handler bound to the main looper. NotifierHandler dispatches on the what code to
 * the matching notify method, which asserts it is on the main thread and calls each registered
 * listener in order. The add and remove methods change the same lists without any lock.
 */
package app.playlist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valsano.ppremote.App;

import source.PlaylistChange;

import java.util.ArrayList;

/**
 * Carries events from any thread to listeners on the main thread. The post methods queue a Message
 * on the main looper, and the notify methods run there in posting order.
 */
public class PlaylistNotifier
{
    /**
     * Guarded by the class lock in getInstance. The constructor binds the handler to the main
     * looper, whichever thread makes the first call.
     */
    static private PlaylistNotifier instance = null;
    /**
     * One shared instance, created on first use.
     */
    static synchronized public PlaylistNotifier getInstance ()
    {
        if (instance == null) {
            instance = new PlaylistNotifier ();
        }
        return instance;
    }

    // ===== statuses ===== //

    public interface StatusListener
    {
        /**
         * The progress flag comes from the Message's arg1, which postStatus sets to 1 or 0.
         */
        void onStatus (boolean progress, String message);
        void onStatusText (String message);
    }

    // ===== progress ===== //

    public interface ProgressListener
    {
        /**
         * The same list object reaches every listener, because ProgressMessage keeps the
         * reference.
         */
        void onProgress (final String sourceId, final int itemId, final ArrayList items);
    }

    // ===== playlist-related ===== //

    public enum ChangeType {ADDED, REMOVED, UPDATED, FAVORITE_ADDED, FAVORITE_REMOVED}

    public interface PlaylistListener
    {
        /**
         * NotifierHandler calls all of these on the main thread.
         */
        void onGroupSelected (final String group);
        void onFilterChanged (final String filter);
        void onSyncDone ();
        void onItemChanged (final PlaylistItem item, final ChangeType changeType);
        void onItemsUpdated (final ArrayList items);
    }

    // ===== media db ===== //

    public interface DataListener
    {
        void onDataEvent (final PlaylistChange event);
    }

    // ===== private fields ===== //

    // handler events
    private final int MSG_SYNC_DONE        = 0;
    /**
     * These what codes must stay distinct, since handleMessage picks the notify method by them.
     * They can serve as case labels because a final int initialised with a constant is a constant
     * expression, even as an instance field.
     */
    private final int MSG_ITEM_CHANGED     = 1;
    private final int MSG_DATA_EVENT       = 2;
    private final int MSG_ITEMS_UPDATED    = 3;
    private final int MSG_GROUP_SELECTED   = 4;
    private final int MSG_FILTER_CHANGED   = 5;
    private final int MSG_STATUS           = 6;
    private final int MSG_STATUS_TEXT      = 7;
    private final int MSG_PROGRESS         = 8;

    /**
     * Plain ArrayLists with no lock: the notify methods iterate them while the add and remove
     * methods change them.
     */
    private ArrayList <StatusListener> statusListeners;
    private ArrayList <PlaylistListener> playlistListeners;
    private ArrayList <DataListener> dataListeners;
    private ArrayList <ProgressListener> progressListeners;
    /**
     * Target of every Message the post methods send.
     */
    private Handler handler;

    // ===== private methods ===== //

    private PlaylistNotifier ()
    {
        statusListeners = new ArrayList <> ();
        playlistListeners = new ArrayList <> ();
        dataListeners = new ArrayList <> ();
        progressListeners = new ArrayList <> ();
        // Bound to the main looper, so every notify call runs on the UI thread, whichever thread
        // posted.
        handler = new NotifierHandler (Looper.getMainLooper ());
    }

    private void notifySyncDone ()
    {
        // The notify methods may only run from NotifierHandler on the main thread.
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        // Listeners are called in registration order. If one throws, the exception leaves
        // handleMessage and the remaining listeners are skipped.
        for (PlaylistListener l : playlistListeners) {
            l.onSyncDone ();
        }
    }

    private void notifyItemChanged (final PlaylistItem item, final ChangeType changeType)
    {
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        for (PlaylistListener l : playlistListeners) {
            l.onItemChanged (item, changeType);
        }
    }

    /**
     * The list is the same reference the poster passed, so listeners see any later changes the
     * poster makes to it.
     */
    private void notifyItemsUpdated (final ArrayList items)
    {
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        for (PlaylistListener l : playlistListeners) {
            l.onItemsUpdated (items);
        }
    }

    private void notifyGroupSelected (final String group)
    {
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        for (PlaylistListener l : playlistListeners) {
            l.onGroupSelected (group);
        }
    }

    private void notifyFilterChanged (final String filter)
    {
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        for (PlaylistListener l : playlistListeners) {
            l.onFilterChanged (filter);
        }
    }

    /**
     * Data events reach only dataListeners; PlaylistListener instances never see them.
     */
    private void notifyDataEvent (final PlaylistChange changeEvent)
    {
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        for (DataListener l : dataListeners) {
            l.onDataEvent (changeEvent);
        }
    }

    /**
     * Needed because a Message carries only one object besides its two int arguments.
     */
    private class ProgressMessage
    {
        String sourceId;
        int itemId;
        ArrayList items;

        ProgressMessage (final String sourceId, final int itemId, final ArrayList items)
        {
            this.sourceId = sourceId;
            this.itemId = itemId;
            this.items = items;
        }
    }

    private void notifyProgress (final ProgressMessage message)
    {
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        for (ProgressListener l : progressListeners) {
            l.onProgress (message.sourceId, message.itemId, message.items);
        }
    }

    private void notifyStatus (final boolean progress, final String message)
    {
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        for (StatusListener l : statusListeners) {
            l.onStatus (progress, message);
        }
    }

    private void notifyStatusText (final String message)
    {
        if (! App.isMainThread ()) {
            throw new AssertionError ();
        }
        for (StatusListener l : statusListeners) {
            l.onStatusText (message);
        }
    }

    /**
     * As an inner class it calls the enclosing notifier's private notify methods directly.
     */
    private class NotifierHandler extends Handler
    {
        NotifierHandler (Looper looper)
        {
            super (looper);
        }

        @Override
        public void handleMessage (final Message msg)
        {
            // A what code with no matching case is ignored.
            switch (msg.what) {
                case MSG_SYNC_DONE:
                    notifySyncDone ();
                    break;
                case MSG_ITEM_CHANGED:
                    // The item is passed by reference, not copied.
                    PlaylistItem item = (PlaylistItem) msg.obj;
                    // arg1 holds the ordinal set by postItemChange.
                    ChangeType changeType = ChangeType.values () [msg.arg1];
                    // For example, postItemChange(item, REMOVED) stores 1 in arg1, and values()[1]
                    // yields REMOVED again.
                    notifyItemChanged (item, changeType);
                    break;
                case MSG_ITEMS_UPDATED:
                    ArrayList items = (ArrayList) msg.obj;
                    notifyItemsUpdated (items);
                    break;
                case MSG_GROUP_SELECTED:
                    notifyGroupSelected ((String) msg.obj);
                    break;
                case MSG_FILTER_CHANGED:
                    notifyFilterChanged ((String) msg.obj);
                    break;
                case MSG_DATA_EVENT:
                    notifyDataEvent ((PlaylistChange) msg.obj);
                    break;
                case MSG_PROGRESS:
                    notifyProgress ((ProgressMessage) msg.obj);
                    break;
                case MSG_STATUS:
                    // arg1 is 1 while work is in progress and 0 when idle.
                    notifyStatus (msg.arg1 != 0, (String) msg.obj);
                    break;
                case MSG_STATUS_TEXT:
                    notifyStatusText ((String) msg.obj);
                    break;
            }
        }
    }

    // ===== public methods ===== //

    synchronized public void postStatusText (final String message)
    {
        // Callable from any thread. Listeners receive the text later, on the main thread.
        Message msg = handler.obtainMessage (MSG_STATUS_TEXT, 0, 0, message);
        // sendToTarget queues the message on the handler's looper and returns at once.
        msg.sendToTarget ();
    }

    /**
     * The lock makes posts from different threads enter the queue one at a time, in the order the
     * lock is taken.
     */
    synchronized public void postStatus (boolean progress, final String message)
    {
        Message msg = handler.obtainMessage (MSG_STATUS, progress ? 1 : 0, 0, message);
        msg.sendToTarget ();
    }

    synchronized public void postProgress (final String sourceId, final int itemId, final ArrayList items)
    {
        // Three values do not fit in arg1, arg2 and obj, so they travel wrapped in one object.
        Message msg = handler.obtainMessage (MSG_PROGRESS);
        msg.obj = new ProgressMessage (sourceId, itemId, items);
        msg.sendToTarget ();
    }

    /**
     * Carries no payload, only the what code.
     */
    synchronized public void postSyncDone ()
    {
        Message msg = handler.obtainMessage (MSG_SYNC_DONE);
        msg.sendToTarget ();
    }

    synchronized public void postItemsUpdated (final ArrayList items)
    {
        // obtainMessage with an object sets obj and leaves arg1 and arg2 at 0.
        Message msg = handler.obtainMessage (MSG_ITEMS_UPDATED, items);
        msg.sendToTarget ();
    }

    synchronized public void postItemChange (final PlaylistItem item, final ChangeType changeType)
    {
        // A null changeType throws at the ordinal call below, after the Message is obtained but
        // before anything is sent.
        Message msg = handler.obtainMessage (MSG_ITEM_CHANGED, item);
        // Read back on the main thread through ChangeType.values().
        msg.arg1 = changeType.ordinal ();
        msg.sendToTarget ();
    }

    synchronized public void postFilterChanged (final String filter)
    {
        Message msg = handler.obtainMessage (MSG_FILTER_CHANGED, filter);
        msg.sendToTarget ();
    }

    synchronized public void postGroupSelected (final String group)
    {
        Message msg = handler.obtainMessage (MSG_GROUP_SELECTED, group);
        msg.sendToTarget ();
    }

    synchronized public void postDataEvent (final PlaylistChange changeEvent)
    {
        Message msg = handler.obtainMessage (MSG_DATA_EVENT, changeEvent);
        msg.sendToTarget ();
    }

    /**
     * Adding the same listener twice is ignored, using equals for the check. Adding or removing
     * inside a callback changes a list while it is being iterated, which ArrayList reports with
     * ConcurrentModificationException.
     */
    public void addStatusListener (final StatusListener listener)
    {
        if (! statusListeners.contains (listener)) {
            statusListeners.add (listener);
        }
    }

    public void addProgressListener (final ProgressListener listener)
    {
        if (! progressListeners.contains (listener)) {
            progressListeners.add (listener);
        }
    }

    public void addPlaylistListener (final PlaylistListener listener)
    {
        if (! playlistListeners.contains (listener)) {
            playlistListeners.add (listener);
        }
    }

    public void addDataListener (final DataListener listener)
    {
        if (! dataListeners.contains (listener)) {
            dataListeners.add (listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeDataListener (final DataListener listener)
    {
        // remove deletes the first equal element; since add refuses duplicates, that is the only
        // one.
        dataListeners.remove (listener);
    }

    public void removePlaylistListener (final PlaylistListener listener)
    {
        playlistListeners.remove (listener);
    }

    public void removeProgressListener (final ProgressListener listener)
    {
        progressListeners.remove (listener);
    }

    public void removeStatusListener (final StatusListener listener)
    {
        statusListeners.remove (listener);
    }
}
