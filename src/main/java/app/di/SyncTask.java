/*
 * Writes every job from the store through the writer. start hands dispatch to the executor, and
 * dispatch runs the write loop inside the dispatcher's block, so the store is read only when that
 * block executes.
 */
package app.di;

import java.util.concurrent.Executor;

import dispatch.Dispatcher;
import job.Job;
import store.Store;

public class SyncTask {
    private final Executor executor;
    private final Store store;
    private final Writer2 writer;
    private final Dispatcher dispatcher;

    SyncTask(Executor executor, Store store, Writer2 writer, Dispatcher dispatcher) {
        this.executor = executor;
        this.store = store;
        this.writer = writer;
        this.dispatcher = dispatcher;
    }

    private void dispatch() {
        dispatcher.run(() -> {

            // The result of getJobs is cast to Iterable, so a result of any other type throws
            // ClassCastException inside the block.
            for (Job job : (Iterable<Job>) store.getJobs()) {
                writer.write(job, 1);
            }

            return null;
        });
    }

    public void start() {
        executor.execute(this::dispatch);
    }
}
