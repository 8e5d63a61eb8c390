package com.valsano.ppremote;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.valsano.ppremote.ui.PlaylistSourceDiscovery;
import com.valsano.ppremote.ui.player.PlayerActivity;

import app.billing.BillingManager;

import bootstrap.AppBootstrap;

import connection.PlaylistConnection;

import app.cache.EpgDatabase;

import dalbetia.RemoteController;

import app.playlist.Catchup;
import app.playlist.PlayerBackend;
import app.playlist.PlaylistItem;
import app.playlist.PlaylistNotifier;
import app.playlist.Preferences;
import app.playlist.Programme;
import app.playlist.SequentialExecutor;
import app.playlist.UpdateHandler;

import app.discovery.PprClient;

import source.PlaylistChange;

import util.AppUtils;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Main Application class
 *
 */
public class App extends Application
{
    /**
     * Shared by every log line in this class.
     */
    private static final String logTag = App.class.getSimpleName();

    /**
     * Set once in initialize. A second call with the same context is ignored and one with a
     * different context throws.
     */
    public static Context appContext;

    private static boolean isTv;                            // is this TV device
    private static Runnable initTask;

    private static AppCompatActivity currentActivity;       // current activity of the app
    private static BillingManager iabManager;               // billing manager
    private static PprClient ppRemoteManager;               // PlaylistProxy manager
    private static RemoteController localPlaylistManager;   // local playlist manager

    private static volatile PlaylistChange currentSource = PlaylistChange.fromName(AppUtils.getString(R.string.local_plist_init_name));
    /**
     * True only after a saved source is loaded in initialize or setCurrentSource is called. Until
     * then, onActivityResumed starts source discovery with the "server not found" error shown.
     */
    private static boolean hasSource = false;               // did we have source selected
    private static PlaylistSourceDiscovery sourceDiscovery = null;
    private static PlaylistConnection phoneController = null;
    private static Preferences settingsStore = null;        // settings
    private static Handler mainHandler = null;              // main handler
    private static Runnable idleTask;                       // delayed disconnect task while no activity is shown

    private static ThreadPoolExecutor asyncExecutor = null; // async executor
    private static ThreadPoolExecutor ioExecutor = null;    // io executor
    private static ThreadPoolExecutor networkExecutor = null; // network executor
    private static SequentialExecutor sequentialExecutor = null;    // sequential executor
    private static UpdateHandler dataStore;                 // data store

    /**
     * Check if billing feature is disabled
     * @return true if billing disabled
     */
    public static boolean isBillingDisabled()
    {
        // Always false, so billing is never reported as disabled.
        return false;
    }

    /**
     * Create billing manager if it doesn't exist yet
     */
    public static void initIabManager(BillingManager.ProductsCallback onProductsCallback)
    {
        // The callback is used only when the manager is first created. Later calls with another
        // callback leave the existing manager as is.
        if (iabManager == null)
        {
            iabManager = new BillingManager(appContext, onProductsCallback);
        }
    }

    /**
     * Check for "local playlist as source"
     *
     * @return true is "local playlist as source" enabled
     */
    public static boolean isLocalPlaylistSource()
    {
        return getCurrentSource().isLocal;
    }

    public static boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // False when there is no active network at all, not only when it is disconnected.
        return (net != null && net.isConnected());
    }

    public static boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs from the idle timer posted in onActivityPaused. getPpRemoteManager creates the manager
     * if it does not exist yet, then disconnect is called on it.
     */
    private static void disconnectWhenIdle()
    {
        initTask = null;

        getPpRemoteManager().disconnect();
    }

    public static void onActivityPaused(AppCompatActivity activity)
    {
        // A pause from an activity that is no longer current is ignored, so it cannot clear a
        // newer activity or restart the idle timer.
        if (currentActivity != activity)
            return;

        currentActivity = null;

        if (phoneController != null)
            phoneController.pause();

        if (sourceDiscovery != null)
            sourceDiscovery.cancelDiscovery();

        // Only one idle timer is pending at a time; the 1000 ms delay restarts from this pause.
        if (idleTask != null)
            App.cancelCallbacks(idleTask);

        // disconnect from server if no activity screen open during some delay
        idleTask = App::disconnectWhenIdle;
        // Only the remote-source branch of onActivityResumed cancels this. With a local source it
        // still runs after 1000 ms.
        App.postToMainThreadDelayed(1000, idleTask);
    }

    public static void onActivityResumed(AppCompatActivity activity)
    {
        // Stored first so getCurrentActivity returns it while the checks below run.
        currentActivity = activity;

        if (phoneController != null)
        {
            phoneController.resume();

            // A local source's connection state mirrors the phone controller. On TV
            // phoneController is null and this is skipped.
            if (currentSource.isLocal)
                currentSource.connected = phoneController.isConnected();
        }

        // Needs both a valid source and hasSource. Otherwise discovery starts, with the error
        // shown only when no source was ever selected.
        if (currentSource.isValid() && hasSource)
        {
            // playlist proxy source
            if (!currentSource.isLocal)
            {
                // cancel pending disconnect task if any
                if (idleTask != null)
                {
                    cancelCallbacks(idleTask);
                    idleTask = null;
                }

                getPpRemoteManager().connect();
            }
        }
        else
        {
            startSourceDiscovery(!hasSource);
        }
    }

    public static void startPlayerActivity(String url, PlaylistItem playlistItem, Programme programme)
    {
        Intent intent = new Intent(appContext, PlayerActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("uri", url);
        intent.putExtra("title", playlistItem.title);
        intent.putExtra("sourceId", playlistItem.sourceId);
        intent.putExtra("plItemId", playlistItem.id);

        appContext.startActivity(intent);
    }

    /**
     * Returns false when no installed app handles the intent. programme must not be null. Each EPG
     * field is passed as a one-element array.
     */
    public static boolean startExternalPlayer(String url, String originalUrl, String title, Programme programme, long playPosition, Catchup catchUp, boolean showSelector)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");

        // Keys are prefixed with the app id string, giving "<app_id>.MediaTitle" and so on.
        String packageId = AppUtils.getString(R.string.app_id);
        Bundle bundle = new Bundle();
        bundle.putString(packageId + ".MediaType", "tv");
        bundle.putString(packageId + ".MediaOrigUrl", originalUrl);
        bundle.putString(packageId + ".MediaTitle", title);
        bundle.putStringArray(packageId + ".EpgTitle", new String[] { programme.title });
        bundle.putStringArray(packageId + ".EpgCategory", new String[] { programme.category });
        bundle.putStringArray(packageId + ".EpgDescription", new String[] { programme.description });
        bundle.putLongArray(packageId + ".EpgStart", new long[] { programme.start });
        bundle.putLongArray(packageId + ".EpgStop", new long[] { programme.end });
        bundle.putLong(packageId + ".PlayPos", playPosition);

        // Archive extras are added only with a catch-up. startExternalPlayerForUrl always passes
        // null.
        if (catchUp != null)
        {
            intent.putExtra(packageId + ".ArchiveType", catchUp.type);
            intent.putExtra(packageId + ".ArchiveSource", catchUp.template);
        }

        // putExtras merges the bundle with the archive extras already on the intent.
        intent.putExtras(bundle);

        // The system chooser is shown even if the user has set a default player.
        if (showSelector)
            intent = Intent.createChooser(intent, AppUtils.getString(R.string.play_with));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            appContext.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException anf)
        {
            // Failure is reported through the return value instead of propagating.
            Log.d(logTag, anf.toString());
            return false;
        }
    }

    public static boolean startExternalPlayerForUrl(String url, String title, Programme programme, boolean showSelector)
    {
        // The same url is both the playback and the original url. Position is -1 and there is no
        // catch-up.
        return App.startExternalPlayer(url, url, title, programme, -1, null, showSelector);
    }

    /**
     * Both managers share one UpdateHandler. Calling this creates both managers and, through them,
     * their executors.
     */
    private static void attachListeners()
    {
        // ppRemoteManager
        getPpRemoteManager().addListener(getDataStore());

        // localPlaylistManager
        getLocalPlaylistManager().addListener(getDataStore());
    }

    public static void executeAsync(Runnable task)
    {
        // A fixed pool of 5 threads with an unbounded queue: extra tasks wait instead of being
        // rejected.
        getAsyncExecutor().execute(task);
    }

    public static void executeSequential(Runnable task, SequentialExecutor.TaskId taskId)
    {
        getSequentialExecutor().addTaskToQueue(task, taskId);
    }

    public static void postToMainThread(Runnable task)
    {
        getMainHandler().post(task);
    }

    /**
     * delay is in milliseconds.
     */
    public static void postToMainThreadDelayed(int delay, Runnable task)
    {
        getMainHandler().postDelayed(task, delay);
    }

    /**
     * Set current source
     *
     * @param change new source
     */
    public static void setCurrentSource(PlaylistChange change)
    {
        App.currentSource = change;
        // Marks that a source was explicitly chosen, so onActivityResumed stops showing discovery.
        // Listeners such as EpgActivity get the same object.
        hasSource = true;

        PlaylistNotifier.getInstance().postDataEvent(change);
    }

    /**
     * Cancel Android Handler callbacks
     *
     * @param task runnable to remove
     */
    public static void cancelCallbacks(Runnable task)
    {
        // Does nothing when the task is null or the handler has not been created yet.
        if (mainHandler != null && task != null)
            mainHandler.removeCallbacks(task);
    }

    /**
     * Get EPG shift
     *
     * @return stored EPG shift for local playlist source, 0 otherwise
     */
    public static long getEpgShift()
    {
        // Always 0 for a remote source.
        return (getCurrentSource().isLocal ? getSettingsStore().getLocalPlistEpgShift() : 0);
    }
    /**
     * Log Executor status to debug logCat
     */
    public static void logAsyncExecutorStats()
    {
        // asyncExecutor must already exist. getAsyncExecutor calls this right after creating it.
        Log.d(logTag, "*** ASYNC EXECUTOR *** " + "active=" + asyncExecutor.getActiveCount() + " largestPoolSize=" + asyncExecutor.getLargestPoolSize());
    }

    public static void logIoExecutorStats()
    {
        Log.d(logTag, "*** ASYNC EXECUTOR *** " + "active=" + ioExecutor.getActiveCount() + " largestPoolSize=" + ioExecutor.getLargestPoolSize());
    }

    public static void logNetworkExecutorStats()
    {
        Log.d(logTag, "*** ASYNC EXECUTOR *** " + "active=" + networkExecutor.getActiveCount() + " largestPoolSize=" + networkExecutor.getLargestPoolSize());
    }

    /**
     * Start playlist source discovery (create the controller if need)
     *
     * @param showErrorIfEmpty flag passed to the discovery controller
     */
    public static void startSourceDiscovery(boolean showErrorIfEmpty)
    {
        // Created once and reused. onActivityPaused cancels the running discovery.
        if (sourceDiscovery == null)
            sourceDiscovery = new PlaylistSourceDiscovery();

        sourceDiscovery.discoverPlaylistSources(showErrorIfEmpty);
    }

    /**
     * Create async executor
     *
     * @return Executor
     */
    public static Executor getAsyncExecutor()
    {
        if (asyncExecutor == null)
        {
            // Core and max size are both 5 and the queue is unbounded, so the pool never grows
            // past 5 threads.
            asyncExecutor = new ThreadPoolExecutor(5, 5, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        // Logs on every call, not only on creation.
        logAsyncExecutorStats();
        return asyncExecutor;
    }

    public static String getCacheDirPath()
    {
        return appContext.getCacheDir().getPath();
    }

    public static File getFilesDirectory()
    {
        return appContext.getFilesDir();
    }

    public static PlaylistConnection getPhoneController()
    {
        return phoneController;
    }

    public static AppCompatActivity getCurrentActivity()
    {
        // Returns null once the activity is finishing, so callers don't act on a closing screen.
        return ((currentActivity != null && !currentActivity.isFinishing()) ? currentActivity : null);
    }

    /**
     * Get EPG database helper
     *
     * @return DB database helper
     */
    public static EpgDatabase getHelper()
    {
        // Valid only after EpgDatabase.init has run in initialize.
        return EpgDatabase.getInstance();
    }

    /**
     * Create io executor
     *
     * @return Executor
     */
    public static Executor getIoExecutor()
    {
        if (ioExecutor == null)
        {
            // Two threads, with an unbounded queue like the async pool.
            ioExecutor = new ThreadPoolExecutor(2, 2, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        logIoExecutorStats();
        return ioExecutor;
    }

    public static BillingManager getIabManager()
    {
        // Null until initIabManager has been called; callers must check for it.
        return iabManager;
    }

    /**
     * Get (create if need) local playlist manager
     *
     * @return manager instance
     */
    public static RemoteController getLocalPlaylistManager()
    {
        if (localPlaylistManager == null)
            localPlaylistManager = new RemoteController(getAsyncExecutor());

        return localPlaylistManager;
    }

    /**
     * Get current playlist manager
     *
     * @return current playlist manager
     */
    public static PlayerBackend getActivePlaylistManager()
    {
        // Checked on every call, so switching the source switches the returned manager.
        return (getCurrentSource().isLocal ? getLocalPlaylistManager() : getPpRemoteManager());
    }

    /**
     * Get current source
     *
     * @return current source
     */
    public static PlaylistChange getCurrentSource()
    {
        return currentSource;
    }

    /**
     * Copy current source
     *
     * @return current source
     */
    public static PlaylistChange copyCurrentSource()
    {
        // Returns a new object, unlike getCurrentSource, which returns the shared instance whose
        // connected is updated in place.
        return new PlaylistChange(currentSource);
    }

    /**
     * Get (create if need) data store
     *
     * @return data store
     */
    private static UpdateHandler getDataStore()
    {
        if (dataStore == null)
            dataStore = new UpdateHandler();

        return dataStore;
    }

    /**
     * Get PPR manager
     *
     * @return PPR communication
     */
    public static PprClient getPpRemoteManager()
    {
        if (ppRemoteManager == null)
        {
            ppRemoteManager = new PprClient(getNetworkExecutor());
        }

        return ppRemoteManager;
    }

    /**
     * Create network executor
     *
     * @return Executor
     */
    public static Executor getNetworkExecutor()
    {
        if (networkExecutor == null)
        {
            // Four threads for network work, with an unbounded queue.
            networkExecutor = new ThreadPoolExecutor(4, 4, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        logNetworkExecutorStats();
        return networkExecutor;
    }

    private static SequentialExecutor getSequentialExecutor()
    {
        if (sequentialExecutor == null)
        {
            sequentialExecutor = new SequentialExecutor();
        }

        return sequentialExecutor;
    }

    /**
     * Get Handler for main thread
     *
     * @return Main thread handler
     */
    private static Handler getMainHandler()
    {
        // Bound to the main looper, so posted tasks run on the UI thread whatever thread posts
        // them.
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

        return mainHandler;
    }

    public static Preferences getSettingsStore()
    {
        // Null until initialize has run.
        return settingsStore;
    }

    public static boolean hasSequentialTasks()
    {
        boolean backlog = getSequentialExecutor().hasPendingTasks();
        Log.d(logTag, "hasSequentialExecutorTasks=" + backlog);
        return backlog;
    }
    /**
     * Initialize application state (once per application context)
     *
     * @param context application context
     */
    private static void initialize(Context context)
    {
        // Repeated initialization with the same context only cancels initTask.
        if (appContext == context)
        {
            Log.d(logTag, "INIT: application is already initialized");
            cancelCallbacks(initTask);
            return;
        }
        else if (appContext != null)
        {
            throw new RuntimeException("App.init: Illegal application context!");
        }

        appContext = context;
        cancelCallbacks(initTask);

        Log.d(logTag, "INIT: appContext=" + appContext);

        // initialize app bootstrap component
        AppBootstrap.init(context);

        // initialize connection controller
        isTv = appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        // phoneController exists only on non-TV devices; every use of it checks for null.
        if (isTv)
        {
            Log.d(logTag, "This is TV device");
        }
        else
        {
            Log.d(logTag, "This is phone or tablet");
            phoneController = new PlaylistConnection(appContext);
        }

        settingsStore = new Preferences(appContext);
        // A saved source replaces the default and counts as a selected source.
        PlaylistChange change = settingsStore.getSelectedServer(); // load last source
        if (change != null)
        {
            currentSource = change;
            hasSource = true;
        }

        currentSource.connected = (currentSource.isLocal ? (phoneController != null && phoneController.isConnected()) : (ppRemoteManager != null && ppRemoteManager.isSocketOpen()));

        // init EPG database
        EpgDatabase.init(appContext);

        // attach data store to the playlist managers
        App.attachListeners();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // initialize compares contexts by identity, so it must always get the application context.
        initialize(getApplicationContext());
    }
}
