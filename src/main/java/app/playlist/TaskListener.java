package app.playlist;

public interface TaskListener {
    // Called on the UI thread with values published by the task.
    public void onProgress(Object object);
    /**
     * Called once at the end, with cancelled telling whether the task stopped early.
     */
    public void onDone(boolean cancelled, String sourceId);
}
