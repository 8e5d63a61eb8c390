/*
 * Runs a network search for playlist servers and turns its result into the current playlist
 * source, either picking one automatically or asking the user. discoverPlaylistSources starts a
 * ServerDiscoveryTask on the app's network executor. The task's listener adds the local playlist
 * entry when local playlists exist, then goes to handleSources or to the not-found dialog.
 * handleSources looks for the previously saved source id and either selects it silently or posts a
 * choice dialog, whose listener leads back to selectSource. Only one task runs at a time:
 * discoveryTask marks it and is cleared when servers are found or discovery is cancelled.
 */
package com.valsano.ppremote.ui;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.valsano.ppremote.App;
import com.valsano.ppremote.R;

import connection.PlaylistConnection;
import dialogs.DialogsKt;
import app.discovery.ServerDiscoveryTask;
import source.PlaylistChange;
import util.AppUtils;
import kotlin.Unit;

import java.util.ArrayList;

/**
 * Discovers playlist sources with {@link ServerDiscoveryTask}.
 * When done selects a source or calls {@link #showServerSelectDialog} or {@link #showServerNotFound()}.
 */
public class PlaylistSourceDiscovery {
    private static final String TAG = "PlaylistSourceDiscovery";
    /**
     * Non-null while a discovery runs; a repeated discoverPlaylistSources call then only resets
     * the task's empty rounds instead of starting a second task.
     */
    private ServerDiscoveryTask discoveryTask = null;
    /**
     * Latest flag passed to discoverPlaylistSources, read later by the listener callbacks;
     * volatile so they see the newest value even on another thread.
     */
    private volatile boolean showErrorIfEmpty = false;

    /**
     * Shows the "server not found" dialog on the current activity.
     */
    private void showServerNotFound() {
        // Nothing is shown when no activity is current.
        final AppCompatActivity activity = App.getCurrentActivity();
        Log.d(TAG, "showServerNotFound activity=" + activity);
        if (activity != null) {
            // The dialog itself is built inside a Runnable posted to the main thread.
            App.postToMainThread(new ServerNotFoundRunnable(this, activity));
        }
    }

    /**
     * Lets the user type a playlist URL by hand when no server was found.
     */
    private static class ServerNotFoundRunnable implements Runnable {
        private final PlaylistSourceDiscovery discovery;
        private final Activity activity;

        ServerNotFoundRunnable(PlaylistSourceDiscovery discovery, Activity activity) {
            this.discovery = discovery;
            this.activity = activity;
        }

        /**
         * An empty entry is ignored; otherwise the URL is stored with setLocalPlistUrl(1, url) and
         * addLocalSource selects the local source if the store now reports local playlists.
         */
        private Unit onUrlEntered(String url) {
            if (!url.isEmpty()) {
                App.getSettingsStore().setLocalPlistUrl(1, url);
                discovery.addLocalSource();
            }
            return null;
        }

        /**
         * Cancel callback of the text input dialog; it changes nothing.
         */
        private static Unit doNothing() {
            return null;
        }

        @Override
        public void run() {

            DialogsKt.showTextInputDialog(activity, AppUtils.getString(R.string.iptv_playlist),
                    AppUtils.getString(R.string.server_not_found_details),
                    url -> onUrlEntered(url),
                    () -> doNothing()
            );
        }
    }

    /**
     * Shows a dialog for selecting one of the found sources.
     *
     * @param sources  Sources to display.
     * @param selected Index of the preselected source, or -1.
     */
    private void showServerSelectDialog(final ArrayList sources, int selected) {
        // Labels are built in the same order as sources, so the index picked in the dialog maps
        // straight back into sources.
        final String[] list = new String[sources.size()];
        int i = 0;
        for (PlaylistChange source : (ArrayList<PlaylistChange>) sources) {
            // A user-set alias for the source id wins; the source name is used when the alias is
            // empty.
            list[i] = App.getSettingsStore().getServerAlias(source.sourceId);
            if (AppUtils.isEmpty(list[i])) {
                list[i] = source.name;
            }
            i++;
        }

        final AppCompatActivity activity = App.getCurrentActivity();
        Log.d(TAG, "showServerSelectDialog activity=" + activity);
        if (activity != null) {

            App.postToMainThread(new SourceDialogRunnable(this, activity, list, selected, sources));
        }
    }

    /**
     * Selects the source with the given index and stores it.
     *
     * @param sources Sources from where to select the source.
     * @param index   Index of source to select.
     */
    final void selectSource(ArrayList sources, int index) {
        // Ends any discovery still running, because a source is now being chosen.
        cancelDiscovery();
        // Indexes past the end are ignored; every caller in this class passes only non-negative
        // indexes.
        if (index < sources.size()) {
            PlaylistChange change = (PlaylistChange) sources.get(index);
            App.setCurrentSource(change);
            if (change.isLocal) {
                PlaylistConnection pc = App.getPhoneController();
                // For a local source, connected mirrors whether a phone controller exists and is
                // connected, and the remote manager is disconnected since no server is used.
                change.connected = (pc != null) && pc.isConnected();
                App.getPpRemoteManager().disconnect();
            } else {
                App.getPpRemoteManager().connect();
            }
            // Save selected playlist source for future usage.
            App.getSettingsStore().saveSelectedServer(change);
        }
    }

    /**
     * Finds the position of the saved source id in sources; with duplicates the last match wins.
     * Example: saved id "b", sources [a, b], flag false: selected is 1 and selectSource runs with
     * no dialog. With the flag true, the dialog opens with row 1 checked. With the flag false and
     * a saved id that is not in the list, nothing happens. With no saved id, the dialog opens with
     * nothing checked.
     */
    private void handleSources(ArrayList sources, boolean showErrorIfEmpty) {
        String oldUrl = App.getCurrentSource().sourceId;
        int i = 0;
        int selected = -1;
        for (PlaylistChange source : (ArrayList<PlaylistChange>) sources) {
            if (source.sourceId.equals(oldUrl)) {
                selected = i;
            }
            i++;
        }
        if (!showErrorIfEmpty &&
                !AppUtils.isEmpty(oldUrl)) {
            // There is old saved playlist source.
            if (selected >= 0) {
                // Auto select if host was found.
                selectSource(sources, selected);
            }
        } else {
            showServerSelectDialog(sources, selected);
        }
    }

    /**
     * Carries the labels, the preselected index and the sources, so the index chosen in the dialog
     * can be resolved back to a source.
     */
    private static class SourceDialogRunnable implements Runnable {
        private final PlaylistSourceDiscovery discovery;
        private final Activity activity;
        private final String[] list;
        private final int selected;
        private final ArrayList sources;

        SourceDialogRunnable(PlaylistSourceDiscovery discovery, Activity activity, String[] list, int selected, ArrayList sources) {
            this.discovery = discovery;
            this.activity = activity;
            this.list = list;
            this.selected = selected;
            this.sources = sources;
        }

        private class SourceChoiceListener implements UiHelper.ChoiceListener {
            private final SourceDialogRunnable dialog;

            SourceChoiceListener(SourceDialogRunnable dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onChoice(int selected) {
                // -1 arrives when OK is pressed with nothing checked; it selects nothing.
                if (selected >= 0) {
                    discovery.selectSource(dialog.sources, selected);
                }
            }
        }

        @Override
        public void run() {
            // Empty message and twoButtons false: the dialog offers only OK and cannot be
            // cancelled, so it closes only through a choice.
            UiHelper.showSourceChoiceDialog(activity, AppUtils.getString(R.string.select_source), "", list, selected, new SourceChoiceListener(this), false);
        }
    }

    /**
     * Selects a single local-playlist entry, but only when the settings store reports local
     * playlists.
     */
    final void addLocalSource() {
        if (App.getSettingsStore().hasLocalPlists()) {
            ArrayList sources = new ArrayList();
            sources.add(PlaylistChange.fromName(AppUtils.getString(R.string.local_plist_init_name)));
            selectSource(sources, 0);
        }
    }

    public void discoverPlaylistSources(final boolean showErrorIfEmpty) {
        // Stored before the running check, so a task that is already running uses the newest flag
        // in its callbacks.
        this.showErrorIfEmpty = showErrorIfEmpty;
        if (discoveryTask != null) {
            Log.d(TAG, "discoverPlaylistSources - already running");
            discoveryTask.resetEmptyRounds();
            return;
        }

        discoveryTask = new ServerDiscoveryTask(new ServerDiscoveryTask.DiscoveryListener() {
            @Override
            public void onServersFound(ArrayList sources) {
                // Cleared first, so a discoverPlaylistSources call after this result starts a
                // fresh task.
                discoveryTask = null;
                App.getPpRemoteManager().disconnect();

                // Add local file if it exists.
                if (App.getSettingsStore().hasLocalPlists()) {
                    sources.add(PlaylistChange.fromName(AppUtils.getString(R.string.local_plist_init_name)));
                }
                // Zero only when no server answered and there is no local playlist.
                if (sources.size() == 0) {
                    showServerNotFound();
                } else {
                    handleSources(sources, PlaylistSourceDiscovery.this.showErrorIfEmpty);
                }
            }

            @Override
            public void onEmptyRound() {
                // Server not found yet. It could appear later.
                Log.d(TAG, "serverNotFoundYet");
                // Without local playlists, the not-found dialog appears only when it was requested
                // or no source was saved. With local playlists, the local entry alone goes through
                // handleSources, which can auto-select only if the saved source is that entry.
                String oldUrl = App.getCurrentSource().sourceId;
                if (!App.getSettingsStore().hasLocalPlists()) {
                    if (PlaylistSourceDiscovery.this.showErrorIfEmpty || AppUtils.isEmpty(oldUrl)) {
                        showServerNotFound();
                    }
                } else {
                    ArrayList sources = new ArrayList();
                    sources.add(PlaylistChange.fromName(AppUtils.getString(R.string.local_plist_init_name)));
                    handleSources(sources, PlaylistSourceDiscovery.this.showErrorIfEmpty);
                }
            }
        }, App.getSettingsStore().getPprServerAddresses());
        // Server addresses come from the settings store.
        discoveryTask.executeOnExecutor(App.getNetworkExecutor());
    }

    /**
     * Does nothing when no discovery is running.
     */
    public void cancelDiscovery() {
        if (discoveryTask != null) {
            discoveryTask.stopDiscovery();
            discoveryTask = null;
        }
    }
}
