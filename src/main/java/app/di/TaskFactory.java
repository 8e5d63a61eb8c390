/*
 * Builds a SyncTask from four Lazy handles, in the same way as ServiceFactory does. get resolves
 * each handle, casts its value and calls newTask. Each call returns a new SyncTask that has not
 * been started.
 */
package app.di;

import java.util.concurrent.Executor;

import dispatch.Dispatcher;
import factory.Provider;
import inject.Lazy;
import store.Store;

public final class TaskFactory implements Provider {
   private final Lazy executorProvider;
   private final Lazy storeProvider;
   private final Lazy writerProvider;
   private final Lazy dispatcherProvider;

   public TaskFactory(Lazy executorProvider, Lazy storeProvider, Lazy writerProvider, Lazy dispatcherProvider) {
      this.executorProvider = executorProvider;
      this.storeProvider = storeProvider;
      this.writerProvider = writerProvider;
      this.dispatcherProvider = dispatcherProvider;
   }

   public static TaskFactory create(Lazy executorProvider, Lazy storeProvider, Lazy writerProvider, Lazy dispatcherProvider) {
      return new TaskFactory(executorProvider, storeProvider, writerProvider, dispatcherProvider);
   }

   /**
    * newTask is public so that code outside app.di can build a SyncTask, whose constructor is
    * package-private.
    */
   public static SyncTask newTask(Executor executor, Store store, Writer2 writer, Dispatcher dispatcher) {
      return new SyncTask(executor, store, writer, dispatcher);
   }

   @Override
   public SyncTask get() {
      // The arguments follow the SyncTask constructor order: executor, store, writer, dispatcher.
      return newTask((Executor)this.executorProvider.get(), (Store)this.storeProvider.get(), (Writer2)this.writerProvider.get(), (Dispatcher)this.dispatcherProvider.get());
   }
}
