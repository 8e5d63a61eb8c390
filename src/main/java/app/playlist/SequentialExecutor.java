/*
 * Runs queued tasks one at a time on a dedicated HandlerThread. addTaskToQueue posts each Runnable
 * as a Message whose what field is the TaskId ordinal, and the handler maps it back, posts a busy
 * status with a start message, runs the task, then decrements the shared pending count. It posts
 * an idle status once the count reaches zero.
 */
package app.playlist;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.valsano.ppremote.R;

import util.AppUtils;

import java.util.Set;
import java.util.TreeSet;

// Runs playlist update and EPG update tasks one after another on a single
// background thread, so they never interleave.
public class SequentialExecutor
{
    private static final String TAG = "SequentialExecutor";

    public enum TaskId
    {
        NONE,
        PLAYLIST_UPDATE,
        EPG_UPDATE
    }

    private HandlerThread thread;
    private Handler handler;
    volatile private int pendingCount = 0;
    private Set pendingTasks = new TreeSet ();

    public SequentialExecutor ()
    {
        Log.d (TAG, "START SEQUENTIAL EXECUTOR");
        thread = new HandlerThread ("SequentialExecutor");
        thread.start ();
        handler = new Handler (thread.getLooper ()) {
            @Override
            public void handleMessage (final Message msg)
            {
                // The id comes back from the ordinal, so EPG_UPDATE sent as 2 arrives as
                // EPG_UPDATE.
                TaskId taskId = TaskId.values()[msg.what];
                String message = "";
                switch (taskId) {
                    case PLAYLIST_UPDATE:
                        message = AppUtils.getString (R.string.plist_update_started);
                        break;
                    case EPG_UPDATE:
                        message = AppUtils.getString (R.string.epg_update_started);
                        break;
                }

                PlaylistNotifier.getInstance ().postStatus (true, message);
                ((Runnable) msg.obj).run ();

                // Takes the same lock as addTaskToQueue, so the decrement cannot interleave with
                // an increment from a caller thread.
                synchronized (SequentialExecutor.this) {
                    pendingTasks.remove (taskId);
                    --pendingCount;
                    if (pendingCount < 0) {
                        throw new RuntimeException ("SequentialExecutor: Illegal reference count");
                    }
                }

                // With two tasks queued, the first leaves a count of 1 and posts nothing, and the
                // second leaves 0 and posts idle.
                if (pendingCount == 0) {
                    PlaylistNotifier.getInstance ().postStatus (false, "");
                }
            }
        };
    }

    // ===== public methods ===== //

    synchronized public void addTaskToQueue (final Runnable task, final TaskId taskId)
    {
        if (taskId == TaskId.NONE) {
            Log.e (TAG, "addTaskToQueue: taskId == NONE");
        } else if (handler != null) {
            // The handler must hold this lock to decrement, so the increment below always comes
            // before the matching decrement.
            handler.obtainMessage (taskId.ordinal (), task).sendToTarget ();
            ++pendingCount;
            pendingTasks.add (taskId);
        }
    }

    /**
     * True from enqueue until that task has finished running.
     */
    synchronized public boolean hasPendingTasks ()
    {
        return pendingCount > 0;
    }
}
