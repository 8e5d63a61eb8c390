/*
 * Builds a Service from nine dependencies that are supplied through Lazy handles. The constructor
 * and create only store the handles, and nothing is fetched from them until get is called. get
 * resolves each handle, casts the value to the type newService expects and passes all nine values
 * on to it. newService can also be called directly with ready-made values, which skips the handles
 * entirely. Each call to get constructs a new Service object.
 */
package app.di;

import android.content.Context;

import java.util.concurrent.Executor;

import cache.Cache;
import config.Config;
import dispatch.Dispatcher;
import factory.Provider;
import inject.Lazy;
import store.Options;
import store.Store;

public final class ServiceFactory implements Provider {
   /**
    * The handles are stored in the same order in which newService takes their values. The memory
    * cache and the disk cache are both cast to Cache, so the casts would not catch it if these two
    * handles were swapped.
    */
   private final Lazy contextProvider;
   private final Lazy configProvider;
   private final Lazy storeProvider;
   private final Lazy writerProvider;
   private final Lazy executorProvider;
   private final Lazy dispatcherProvider;
   private final Lazy memoryCacheProvider;
   private final Lazy diskCacheProvider;
   private final Lazy optionsProvider;

   public ServiceFactory(Lazy contextProvider, Lazy configProvider, Lazy storeProvider, Lazy writerProvider, Lazy executorProvider, Lazy dispatcherProvider, Lazy memoryCacheProvider, Lazy diskCacheProvider, Lazy optionsProvider) {
      this.contextProvider = contextProvider;
      this.configProvider = configProvider;
      this.storeProvider = storeProvider;
      this.writerProvider = writerProvider;
      this.executorProvider = executorProvider;
      this.dispatcherProvider = dispatcherProvider;
      this.memoryCacheProvider = memoryCacheProvider;
      this.diskCacheProvider = diskCacheProvider;
      this.optionsProvider = optionsProvider;
   }

   /**
    * This does the same as the constructor and performs no validation. A null handle only fails
    * later, inside get, with a NullPointerException.
    */
   public static ServiceFactory create(Lazy contextProvider, Lazy configProvider, Lazy storeProvider, Lazy writerProvider, Lazy executorProvider, Lazy dispatcherProvider, Lazy memoryCacheProvider, Lazy diskCacheProvider, Lazy optionsProvider) {
      return new ServiceFactory(contextProvider, configProvider, storeProvider, writerProvider, executorProvider, dispatcherProvider, memoryCacheProvider, diskCacheProvider, optionsProvider);
   }

   public static Service newService(Context context, Config config, Store store, Writer2 writer, Executor executor, Dispatcher dispatcher, Cache memoryCache, Cache diskCache, Options options) {
      return new Service(context, config, store, writer, executor, dispatcher, memoryCache, diskCache, options);
   }

   @Override
   public Service get() {
      // The argument order must match the Service constructor. A provider of another type fails
      // here with ClassCastException.
      return newService((Context)this.contextProvider.get(), (Config)this.configProvider.get(), (Store)this.storeProvider.get(), (Writer2)this.writerProvider.get(), (Executor)this.executorProvider.get(), (Dispatcher)this.dispatcherProvider.get(), (Cache)this.memoryCacheProvider.get(), (Cache)this.diskCacheProvider.get(), (Options)this.optionsProvider.get());
   }
}
