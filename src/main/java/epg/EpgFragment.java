/*
 * Shows a channel's programme guide in a RecyclerView. It lists programmes that are airing or
 * still to come, or, in archive mode, finished programmes that can be played from their start.
 * onResume asks the active playlist manager for guide data. Entries that arrive through the
 * registered progress listener are filtered into the entries list and then copied into the adapter
 * by reloadEntries. A second listener watches the current source and its connection, and clears
 * everything when the source changes. While the fragment is resumed, a main-thread handler rebinds
 * all rows every minute so the progress bars follow the clock.
 */
package epg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cache.ProgramCache;
import app.playlist.PlaylistNotifier;
import app.playlist.PlayerBackend;
import app.playlist.PlaylistItem;
import app.playlist.Programme;
import app.playlist.TaskListener;

import com.valsano.ppremote.App;
import com.valsano.ppremote.R;
import com.valsano.ppremote.ui.UiHelper;

import source.PlaylistChange;

import util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class EpgFragment extends Fragment {
    private static final String TAG = "EpgFragment";

    private EpgAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyListText;
    private Button instructionsButton;

    /**
     * Period in milliseconds between rebinds posted by refreshRunnable, one minute; it only
     * rebinds rows and never triggers a new guide request.
     */
    private final int refreshInterval = 60000;
    private boolean archiveMode = false; // false : in-line EPG mode; true : archive mode
    /**
     * Channel resolved from the fragment arguments; while it is null, requestEpg does nothing.
     */
    private PlaylistItem channel = null;
    /**
     * Filtered guide entries for the current mode; the adapter keeps its own list, which
     * reloadEntries refills from this one.
     */
    private ArrayList entries = new ArrayList();

    /**
     * Listeners are kept in fields and created only once, so the same instances are added in
     * onCreateView and removed in onDestroyView even when the view is recreated.
     */
    private PlaylistNotifier.ProgressListener epgListener = null;
    private PlaylistNotifier.DataListener statusListener = null;
    /**
     * Last source id and connection flag seen by statusListener, used to tell a source switch
     * apart from a reconnect.
     */
    private String sourceId = null;
    private boolean wasConnected = false;

    /**
     * The handler exists only between onResume and onPause; onPause drops it after removing its
     * pending callbacks, which ends the refresh loop.
     */
    private Handler handler = null;
    private Runnable refreshRunnable = null;


    /**
     * Stores the source id, playlist item id and mode under the keys onCreate reads back, so the
     * fragment can be rebuilt from its arguments.
     */
    public static EpgFragment newInstance(String sourceId, int plItemId, boolean isArchiveMode) {
        final EpgFragment fragment = new EpgFragment();

        final Bundle args = new Bundle();
        args.putString("sourceId", sourceId);
        args.putInt("plItemId", plItemId);
        args.putBoolean("isArchiveMode", isArchiveMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, channel stays null and every progress event is ignored, so the list
        // stays empty.
        Bundle args = getArguments();
        if (args != null) {
            channel = PlaylistItem.findItem(args.getString("sourceId"), args.getInt("plItemId"));
            archiveMode = args.getBoolean("isArchiveMode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.epg_fragment, container,false);

        // Both empty-state views start hidden; updateEmptyState decides later whether they show.
        emptyListText = view.findViewById(R.id.empty_list_text);
        emptyListText.setVisibility(View.GONE);

        instructionsButton = view.findViewById(R.id.btn_empty_list_instructions);
        instructionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://help.example/archive-settings-for-iptv-cast/")));
            }
        });
        instructionsButton.setVisibility(View.GONE);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // Pulling down requests the guide again and hides the spinner at once, without waiting for
        // data.
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        onSwipeRefresh();
                    }
                }
        );
        swipeRefresh.setEnabled(true);

        final RecyclerView playlistView = view.findViewById(R.id.play_list);
        playlistView.setHasFixedSize(false);
        ((SimpleItemAnimator) playlistView.getItemAnimator()).setSupportsChangeAnimations(false); // prevent blinking

        playlistView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        playlistView.setAdapter(adapter = new EpgAdapter());

        // Seeds the source comparison so that the first status event for the same source is not
        // taken as a switch.
        sourceId = App.getCurrentSource().sourceId;
        if (epgListener == null) {
            epgListener = new PlaylistNotifier.ProgressListener() {
                @Override
                public void onProgress(String sourceId, int plItemId, ArrayList entries) {
                    onEntriesLoaded(sourceId, plItemId, entries);
                }
            };
        }
        PlaylistNotifier.getInstance().addProgressListener(epgListener);

        if (statusListener == null) {
            statusListener = new PlaylistNotifier.DataListener() {
                @Override
                public void onDataEvent(PlaylistChange status) {
                    // A different source invalidates everything: the program cache is reset and
                    // both the stored list and the adapter list are emptied.
                    if (!AppUtils.isEqual(sourceId, status.sourceId)) {
                        sourceId = status.sourceId;
                        wasConnected = status.connected;
                        ProgramCache.getInstance().reset();
                        entries.clear();
                        reloadEntries();
                    } else if (!wasConnected && status.connected) {
                        // Reached only on a disconnected-to-connected change for the same source;
                        // rows are rebound without reloading.
                        wasConnected = true;
                        notifyAdapterChanged();
                    } else {
                        // Any other event only records the flag, for example when the source stays
                        // connected or goes offline.
                        wasConnected = status.connected;
                    }
                }
            };
        }
        PlaylistNotifier.getInstance().addDataListener(statusListener);
        // Refills the adapter from entries kept from an earlier view, because the fragment
        // instance and its list outlive onDestroyView.
        reloadEntries();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "onDestroyView");
        cancelPending();

        // Unregistering here stops the notifier from calling into a fragment whose views are gone.
        if (epgListener != null) {
            PlaylistNotifier.getInstance().removeProgressListener(epgListener);
        }
        if (statusListener != null) {
            PlaylistNotifier.getInstance().removeDataListener(statusListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onViewPause");
        if (handler != null) {
            // Passing null removes every pending callback and message, including the next post of
            // refreshRunnable.
            handler.removeCallbacksAndMessages(null);
            handler  = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onViewResume");
        // Each resume asks for fresh guide data before the refresh loop starts.
        requestEpg();

        if (refreshRunnable == null) {
            refreshRunnable = new Runnable() {
                @Override public void run() {
                    notifyAdapterChanged();
                    // Re-posts itself to keep the one-minute loop going; it reads the handler
                    // field at run time, and onPause clears that field only after removing the
                    // pending posts.
                    handler.postDelayed(refreshRunnable, refreshInterval);
                }
            };
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Each resume schedules the first tick one interval later, not immediately.
        handler.postDelayed(refreshRunnable, refreshInterval);
    }


    private void cancelPending() {

    }

    /**
     * Rebuilds the adapter from entries and marks each programme airing right now as selected, so
     * its details panel opens; it returns early before the view exists.
     */
    private void reloadEntries() {
        if (adapter == null) {
            return;
        }

        adapter.clearEntries();
        if (entries != null) {
            for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
                Programme entry = (Programme) iter.next();
                final long curTime = AppUtils.now();

                // With start 1000, end 2000 and now 1500 the entry is selected; at now 2000 it is
                // not, because end is exclusive.
                entry.selected = (curTime >= entry.start && curTime < entry.end);
                adapter.addEntry(entry);
            }
        }
    }

    private void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes 200 as the limit, negated in archive mode; results are picked up only through
     * epgListener.
     */
    private void requestEpg() {
        if (channel != null) {
            int limit = (archiveMode ? -200 : 200);
            App.getActivePlaylistManager().requestEpg(channel.id, limit);
        }
    }

    private void onSwipeRefresh() {
        requestEpg();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * immediate true updates at once; false defers the update by 1000 ms on the main thread.
     */
    private void scheduleEmptyUpdate(boolean immediate) {
        if (immediate) {
            updateEmptyState();
        } else {
            // The delayed check reads the adapter count when it runs, so rows added within that
            // second are counted before the note is shown.
            App.postToMainThreadDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    updateEmptyState();
                }
            });
        }
    }

    /**
     * Accepts only events for this fragment's channel, matched by both source id and item id.
     */
    private void onEntriesLoaded(String sourceId, int plItemId, ArrayList entries) {
        if (channel != null
                && AppUtils.isEqual(channel.sourceId, sourceId)
                && channel.id == plItemId) {

            // skip while no settings are stored for the playlist
            if (App.isLocalPlaylistSource() && archiveMode) {
                // This is the same condition under which updateEmptyState shows the instructions
                // button.
                if (App.getSettingsStore().getArchiveParams(channel.playlistId) == null) {
                    return;
                }
            }

            // An empty event leaves the current list untouched.
            if (entries.size() > 0) {
                boolean needRefresh = false;

                for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
                    final Programme entry = (Programme) iter.next();
                    // Keeps finished programmes (end before now) in archive mode and programmes
                    // not yet ended otherwise; with now 1500, an entry ending at 1200 is kept only
                    // in archive mode and one ending at 1500 only in in-line mode.
                    if (!(archiveMode && entry.end < AppUtils.now()) && !(!archiveMode && entry.end >= AppUtils.now())) {
                        continue;
                    }

                    // The stored list is cleared only when the first entry is kept, so an event
                    // with nothing matching leaves the previous entries in place and skips the
                    // reload.
                    if (!needRefresh) {
                        this.entries.clear();
                        needRefresh = true;
                    }
                    this.entries.add(entry);
                }

                if (needRefresh) {
                    reloadEntries();
                }
            }
        }
    }

    /**
     * Picks the note text by connection state and mode and shows the note only when the adapter is
     * empty; the help button also needs archive mode, a local playlist source, no stored archive
     * parameters and a visible note.
     */
    private void updateEmptyState() {
        final PlaylistChange status = App.getCurrentSource();
        // A local source is never treated as offline.
        final boolean isOffline = !status.isLocal && !status.connected;
        emptyListText.setText(isOffline ? R.string.tv_offline
                : (archiveMode ? R.string.archive_empty_list_note : R.string.epg_empty_list_note));
        emptyListText.setVisibility((adapter.getItemCount()  == 0) ? View.VISIBLE : View.GONE);

        boolean showInstructions = archiveMode
                && App.isLocalPlaylistSource()
                && App.getSettingsStore().getArchiveParams(channel.playlistId) == null // settings not stored for playlist yet
                && emptyListText.getVisibility() == View.VISIBLE;
        instructionsButton.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
    }


    /**
     * Toggles one row's details and keeps at most one row open: every selected row is cleared
     * first, and then the clicked entry flips from its earlier state. Clicking an open row closes
     * it, while clicking a closed row opens it alone.
     */
    private void onEntryClick(Programme entry, View view) {
        Log.d(TAG, "showEpgDetails");

        boolean isSelected = entry.selected;
        adapter.clearHighlight();

        entry.selected = !isSelected;
        adapter.refreshEntry(entry);
    }

    /**
     * Holds its own list of displayed programmes and also acts as a TaskListener, adding each
     * progress item as a row and scheduling a deferred empty-state check when the task is done.
     */
    private class EpgAdapter extends RecyclerView.Adapter
            implements TaskListener {
        private ArrayList entries = new ArrayList(200);

        @Override
        public EpgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View entryView = inflater.inflate(R.layout.epg_item, parent, false);
            return new EpgViewHolder(entryView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int rowPos) {
            bindHolder((EpgViewHolder) holder, rowPos);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onProgress(Object progressData) {
            addEntry((Programme) progressData);
        }

        @Override
        public void onDone(boolean cancelled, String sourceId) {
            scheduleEmptyUpdate(false);
        }

        public void bindHolder(EpgViewHolder holder, int rowPos) {
            holder.bind((Programme) entries.get(rowPos));
        }

        /**
         * Notifies only the appended row; the empty-state check runs at once when the first row
         * arrives, so the note goes away immediately.
         */
        public void addEntry(Programme entry) {
            boolean wasEmpty = entries.isEmpty();

            entries.add(entry);
            notifyItemInserted(entries.size() - 1);

            if (wasEmpty && !entries.isEmpty()) {
                scheduleEmptyUpdate(true);
            }
        }

        /**
         * Always followed by a deferred empty check, because reloadEntries calls this before
         * adding the rows back.
         */
        void clearEntries() {
            entries.clear();
            notifyDataSetChanged();
            scheduleEmptyUpdate(false);
        }

        void clearHighlight() {
            for (int pos = 0; pos < entries.size(); ++pos) {
                Programme entry = (Programme) entries.get(pos);
                if (entry.selected) {
                    entry.selected = false;
                    notifyItemChanged(pos);
                }
            }
        }

        /**
         * Finds the row by start time, so the first row with that start is the one refreshed; an
         * entry not in the list is ignored.
         */
        void refreshEntry(Programme entry) {
            int pos = indexOfStart(entry.start);
            if (pos >= 0) {
                notifyItemChanged(pos);
            }
        }

        private int indexOfStart(long start) {
            for (int pos = 0; pos < entries.size(); ++pos) {
                Programme entry = (Programme) entries.get(pos);

                if (entry.start == start) {
                    return pos;
                }
            }
            return -1;
        }

        public class EpgViewHolder
                extends RecyclerView.ViewHolder {
            private View itemView = null;
            private Programme entry = null;

            /**
             * The click listener reads the holder's entry field at click time, so it follows
             * whatever bind set last; clicks made before any bind are ignored.
             */
            EpgViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (entry != null) {
                            onEntryClick(entry, v);
                        }
                    }
                });

                // The play handler is attached only in archive mode. It plays the channel from the
                // bound entry's start time and shows a toast for three failure results; any other
                // result shows nothing.
                if (archiveMode) {
                    itemView.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (channel != null) {
                                final PlayerBackend.PlayResult result
                                        = App.getActivePlaylistManager().playFrom(channel, entry, entry.start);

                                switch (result) {
                                    case INVALID_MEDIA_URL:
                                        UiHelper.showToastResource(getActivity(), R.string.archive_config_error);
                                        break;
                                    case NO_APP_TO_PLAY:
                                        UiHelper.showToastResource(getActivity(), R.string.no_app_to_play);
                                        break;
                                    case OFFLINE:
                                        UiHelper.showToastResource(getActivity(), R.string.no_network_connection);
                                        break;
                                }
                            }
                        }
                    });
                }
            }

            /**
             * Sets the state of every view on each bind, because holders are reused for different
             * entries.
             */
            void bind(Programme entry) {
                this.entry = entry;

                final long curTime = AppUtils.now();
                final ImageButton playButton = itemView.findViewById(R.id.btn_play);
                // The play button appears only on the selected row in archive mode.
                playButton.setVisibility((archiveMode && entry.selected) ? View.VISIBLE : View.GONE);

                final TextView titleText = itemView.findViewById(R.id.epg_title);
                final TextView startTimeText = itemView.findViewById(R.id.start_time);
                final TextView weekDay = itemView.findViewById(R.id.week_day);
                titleText.setVisibility(View.VISIBLE);

                titleText.setText(AppUtils.isBlank(entry.title) ? "???" : entry.title);
                startTimeText.setText(AppUtils.formatTime(entry.start));

                final String dayName = AppUtils.weekDayName(entry.start);
                weekDay.setText(dayName);
                // The tint is derived from the day name, so rows with the same weekday share a
                // colour.
                UiHelper.setBackgroundTint(weekDay, AppUtils.colorFromText(dayName, 0.5f, 0.5f, 1));

                final TextView categoryText = itemView.findViewById(R.id.category);
                if (!AppUtils.isBlank(entry.category)) {
                    categoryText.setText("(" + entry.category + ")");
                    categoryText.setVisibility(View.VISIBLE);
                } else {
                    categoryText.setVisibility(View.GONE);
                }

                final TextView detailsText = itemView.findViewById(R.id.details);
                detailsText.setText(!AppUtils.isBlank(entry.description) ? entry.description : "...");

                // The bar shows only while the programme airs; with start 1000, end 4000 and now
                // 2500, its max is 3000 and its progress 1500.
                final boolean inProgress = (curTime >= entry.start && curTime < entry.end);
                final ProgressBar progressBar = itemView.findViewById(R.id.epg_progress);
                progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);

                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setMax((int) (entry.end - entry.start));
                    progressBar.setProgress((int) (curTime - entry.start));
                }

                itemView.findViewById(R.id.details_panel).setVisibility(
                        entry.selected ? View.VISIBLE : View.GONE);
            }
        }
    }
}
