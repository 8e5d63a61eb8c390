/*
 * Base for background loading tasks that report to a TaskListener. publish wraps a value and
 * passes it through AsyncTask's progress mechanism, and notifyDone reports completion along with
 * the cancel state. Updates from a cancelled task are dropped both when published and when
 * delivered.
 */
package app.playlist;

import android.os.AsyncTask;

public abstract class LoadTask extends AsyncTask {
    private TaskListener listener;

    public LoadTask(TaskListener listener) {
        this.listener = listener;
    }

    protected void publish(Object value) {
        if (isCancelled()) {
            return;
        }
        publishProgress(new ProgressUpdate[]{new ProgressUpdate(value, -1)});
    }

    protected void notifyDone(String sourceId) {
        listener.onDone(isCancelled(), sourceId);
    }

    @Override
    protected void onProgressUpdate(Object[] progresses) {
        dispatchProgress((ProgressUpdate[]) progresses);
    }

    protected void dispatchProgress(ProgressUpdate... progresses) {
        if (isCancelled()) {
            return;
        }

        // Only the first update of each batch reaches the listener.
        ProgressUpdate update = progresses[0];
        listener.onProgress(update.value);
    }

    public class ProgressUpdate {
        public Object value;
        public int index;

        ProgressUpdate(Object value, int index) {
            this.value = value;
            this.index = index;
        }
    }
}
