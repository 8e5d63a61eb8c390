/*
 * Shows the channels of the active playlist in a RecyclerView, either every channel of the
 * selected group or only favorites. reloadFullContent clears the PlaylistAdapter and starts a
 * ChannelFilterTask with the adapter as its TaskListener. The adapter receives each channel
 * through onProgress and the end of loading through onDone, where a saved scroll position is
 * restored. Listeners registered on PlaylistNotifier in onCreateView, and removed in
 * onDestroyView, turn group, filter, favorite, update and source events into full reloads,
 * single-row updates or filter changes. While the fragment is resumed, a main-thread Handler
 * redraws all rows every minute so EPG progress bars move forward.
 */
package com.valsano.ppremote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valsano.ppremote.App;
import com.valsano.ppremote.R;

import source.PlaylistChange;

import util.AppUtils;

import app.cache.ProgramCache;

import app.playlist.ChannelFilterTask;
import app.playlist.Favorite;
import app.playlist.LoadTask;
import app.playlist.PlayerBackend;
import app.playlist.PlaylistItem;
import app.playlist.PlaylistNotifier;
import app.playlist.Programme;
import app.playlist.TaskListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * PlaylistFragment shows the list of channels of the current playlist (all channels or favorites)
 */
public class PlaylistFragment extends Fragment {
	private final static String TAG = "PlaylistFragment";
	private TextView emptyText;
	private ProgressBar progressBar;
	private RecyclerView playList;
	private PlaylistNotifier.StatusListener progressListener;
	private PlaylistNotifier.PlaylistListener playlistListener;
	private PlaylistNotifier.DataListener sourceListener;
	private PlaylistAdapter adapter;
	/**
	 * Filter flag passed to ChannelFilterTask.addFilterFlags: 1 for the favorites list, 0
	 * otherwise, set in onCreate from the fragment arguments.
	 */
	private int feedMode;
	private FeedType feedType;
	private Handler refreshHandler;
	private Runnable refreshRunnable;
	/**
	 * Delay in milliseconds between the periodic full redraws that onResume schedules.
	 */
	private final int refreshIntervalMs = 60000;
	private final String scrollStateKey = "state_scroll_pos";
	/**
	 * Category passed to the task for the ALL list only; starts from the settings store and
	 * changes through setPlaylistGroup or a source switch.
	 */
	private String playlistGroup = null;
	private LoadTask feedTask = null;
	/**
	 * Source id the list was loaded for, compared in the data listener to detect a source switch.
	 */
	private String currentSource = null;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Connected flag of the previous data event for the same source, used to redraw only on a
	 * not-connected to connected transition.
	 */
	private boolean wasConnected = false;
	/**
	 * Instance state from onCreateView, kept until the first onDone so the scroll position is
	 * restored after the reloaded items exist, then cleared.
	 */
	private Bundle savedState = null;
	private boolean showChannelNumber = true;

	public PlaylistFragment() {
	}

	public enum FeedType {
		ALL, FAVORITES
	}

	private void updateEmptyState(boolean playlistEmpty) {
		emptyText.setVisibility(View.GONE);
	}

	/**
	 * Ending the feed only cancels the running load task; listeners are removed separately in
	 * onDestroyView.
	 */
	private void stopFeed() {
		cancelFeedTask();
	}

	/**
	 * Cancels the running load with interruption and drops the reference, so a later onDone or
	 * reload does not see a stale task.
	 */
	private void cancelFeedTask() {
		Log.d(TAG, "cancelFeedInProgress");
		if(feedTask != null) {
			feedTask.cancel(true);
			feedTask = null;
		}
	}

	/**
	 * Holds every loaded channel in allItems in arrival order and serves either that list or a
	 * keyword-filtered copy. Two lazily rebuilt indexes support this: sortIndex maps (sourceId,
	 * id) to an allItems position, and positionIndex maps allItems positions to filtered
	 * positions. Every change to allItems sets filterDirty, and removals also set indexDirty, so
	 * the next lookup rebuilds the matching index.
	 */
	private class PlaylistAdapter extends RecyclerView.Adapter implements TaskListener {
		private Context context;
		private String filterKeyword = null; // filter, only items which contain specified keyword (lowercase)
		private boolean filterDirty = false;
		/**
		 * Master list in arrival order; rows show it directly when no filter keyword is set.
		 */
		private ArrayList allItems = new ArrayList(1000);
		// Cached filtered list, rebuilt when filterDirty is set
		private ArrayList filteredItems = new ArrayList(1000);
		private boolean indexDirty = false;
		// Maps SortKey -> position in allItems
		private TreeMap sortIndex = new TreeMap(new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareKeys((SortKey) o1, (SortKey) o2);
			}

			public int compareKeys(SortKey k1, SortKey k2) {
				int sort = k1.sourceId.compareTo(k2.sourceId);
				if(sort == 0) sort = k1.id - k2.id;
				return sort;
			}
		});
		// positionIndex maps all-items position -> filtered position
		private SparseArray positionIndex = new SparseArray();

		// Keys of added items, used to skip duplicates
		private Set keySet = new TreeSet();

		/**
		 * Returns false when an item with the same key was already added, which makes addItem drop
		 * it.
		 */
		private boolean registerKey(PlaylistItem item) {
			String key = keyOf(item);
			return keySet.add(key);
		}

		/**
		 * Key is playlistId/title/mediaUrlHash, so two entries with playlist id 5, title News and
		 * the same URL hash count as one even if their ids differ.
		 */
		private String keyOf(PlaylistItem item) {
			return item.playlistId + "/" + item.title + "/" + item.mediaUrlHash;
		}

		private void unregisterKey(PlaylistItem item) {
			String key = keyOf(item);
			keySet.remove(key);
		}

		/**
		 * Returns -1 when the item at allPosition does not match the current keyword, which makes
		 * the notify helpers skip the adapter call.
		 */
		private int filteredPosition(int allPosition) {
			if(filterDirty) {
				rebuildFilter();
			}
			Object result = positionIndex.get(allPosition);
			return result != null ? (int) result : -1;
		}

		/**
		 * Only called while filterKeyword is non-null. Titles are lowercased before matching the
		 * lowercase keyword: with keyword news, a title BBC News at allItems position 3 becomes
		 * filtered position 0 if it is the first match.
		 */
		private void rebuildFilter() {
			filteredItems.clear();
			positionIndex.clear();
			for(int i = 0; i < allItems.size(); i++) {
				PlaylistItem item = (PlaylistItem) allItems.get(i);
				if(item.title.toLowerCase().contains(filterKeyword)) {
					filteredItems.add(item);
					positionIndex.put(i, filteredItems.size() - 1);
				}
			}
			filterDirty = false;
		}

		/**
		 * Returns the position in allItems, or -1 if no item has that sourceId and id.
		 */
		private int indexOfItem(String source, int id) {
			if(indexDirty) {
				rebuildSortIndex();
			}
			Object pos = sortIndex.get(new SortKey(source, id));
			return pos != null ? (int) pos : -1;
		}

		/**
		 * Positions arrive as allItems positions and are translated to what the RecyclerView shows
		 * when a filter is active.
		 */
		private void notifyInserted(int position) {
			if(filterKeyword != null) {
				position = filteredPosition(position);
			}
			if(position >= 0) notifyItemInserted(position);
		}

		private void notifyRemoved(int position) {
			if(filterKeyword != null) {
				position = filteredPosition(position);
			}
			if(position >= 0) notifyItemRemoved(position);
		}

		private void notifyChanged(int position) {
			if(filterKeyword != null) {
				position = filteredPosition(position);
			}
			if(position >= 0) notifyItemChanged(position);
		}

		/**
		 * Rebinds the row of a channel identified by sourceId and id; a channel not in the list
		 * gives -1 and nothing is notified.
		 */
		private void refreshItem(PlaylistItem updatedChannel) {
			int position = indexOfItem(updatedChannel.sourceId, updatedChannel.id);
			notifyChanged(position);
		}

		private void rebuildSortIndex() {
			sortIndex.clear();
			for(int p = 0; p < allItems.size(); p++) {
				sortIndex.put(new SortKey((PlaylistItem) allItems.get(p)), p);
			}
			indexDirty = false;
		}

		/**
		 * Runs when the load task ends, cancelled or not, so feedTask is cleared for the next
		 * reload.
		 */
		@Override
		public void onDone(boolean cancelled, String sourceId) {
			feedTask = null;
			updateEmptyState(false);
			if(savedState != null) {
				RecyclerView.LayoutManager layoutManager = playList.getLayoutManager();
				// The layout manager state can only be applied once the items exist; clearing
				// savedState afterwards keeps later reloads from jumping back to the old position.
				layoutManager.onRestoreInstanceState(savedState.getParcelable(scrollStateKey));

				savedState = null;
			}
		}

		@Override
		public void onProgress(Object data) {
			addItem((PlaylistItem) data);
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {

			/**
			 * Null until the first bind, so click handlers before then reach playItem with null,
			 * which only logs.
			 */
			private PlaylistItem item;
			private View itemView;
			private boolean imageLoadFailed = false;

			ItemViewHolder(View view) {
				super(view);
				itemView = view;

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playItem(item, false);
					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(item != null) showItemMenu(item, v);
						return true;
					}
				});

				itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(item != null) PlaylistFragment.this.showItemMenu(item, v);
					}
				});

				itemView.findViewById(R.id.btn_favorite).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(item != null) PlaylistFragment.this.showItemMenu(item, v);
					}
				});

				item = null;
			}

			void bind(PlaylistItem newItem) {
				// A recycled holder still holds the previous channel, and this flag decides
				// whether the icon is reloaded and whether an active EPG must be hidden.
				boolean itemChanged = !newItem.isSameItem(item);
				// imageLoadFailed true means the last load failed, so the next bind retries.
				if(itemChanged) this.imageLoadFailed = false; // Reset loading image state if item changed
				if(item != null) {
					// The holder now shows another channel, so pending EPG and icon requests of
					// the previous one are cancelled.
					App.getActivePlaylistManager().cancelEpgRequest(item.id);
					App.getActivePlaylistManager().cancelIconRequest(item.id);
				}
				item = newItem;

				CardView cardView = itemView.findViewById(R.id.playlist_card);
				if(cardView != null)
					cardView.setCardBackgroundColor(UiHelper.resolveColorAttr(R.attr.colorCardNormal)); // Set current color on every binding

				boolean isFav = ProgramCache.getInstance().isFavorite(newItem);
				itemView.findViewById(R.id.btn_favorite).setVisibility(isFav ? View.VISIBLE : View.INVISIBLE);

				// Icons
				char letter = '?';
				// Fallback icon letter is the first letter or digit of the title, uppercased: a
				// title of " 3sat" gives 3, and a title with neither gives the question mark.
				for(int i = 0; i < newItem.title.length(); i++) {
					if(Character.isLetterOrDigit(newItem.title.charAt(i))) {
						letter = Character.toUpperCase(newItem.title.charAt(i));
						break;
					}
				}

				TextView iconText = itemView.findViewById(R.id.icon_text);
				float saturation = 0.5f;
				int variant = 1;
				int color = AppUtils.colorFromText(String.valueOf(letter), saturation, 0.5f, variant);
				UiHelper.setBackgroundTint(iconText, color);
				iconText.setText(String.valueOf(letter));

				ImageView iconImage = itemView.findViewById(R.id.icon);
				// With neither iconId nor iconUrl there is nothing to load, so only the letter
				// tile is shown.
				if(AppUtils.isEmpty(newItem.iconId) && AppUtils.isEmpty(newItem.iconUrl)) {
					iconImage.setVisibility(View.INVISIBLE);
					iconText.setVisibility(View.VISIBLE);
				} else {
					// An unchanged item whose icon already loaded keeps its image, so periodic
					// redraws do not reload every icon.
					if(itemChanged || this.imageLoadFailed) { // Load icon if item changed or previous load failed
						int iconSize = AppUtils.getDimension(R.dimen.playlist_icon);

						// iconId takes priority over iconUrl; only iconId icons can be requested
						// again from the backend when loading fails.
						boolean isStreamInfoIcon = !AppUtils.isEmpty(newItem.iconId);
						ImageLoader.ImageLoadListener iconListener = new ImageLoader.ImageLoadListener() {
							@Override
							public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
								imageView.setVisibility(View.VISIBLE);
								iconText.setVisibility(View.INVISIBLE);
								imageLoadFailed = false;
							}

							@Override
							public void onLoadFailed(ImageView imageView) {
								if(isStreamInfoIcon) {
									PlayerBackend backend = App.getActivePlaylistManager();
									backend.requestIcon(newItem.id, newItem.iconId);
								}
								imageView.setVisibility(View.INVISIBLE);
								iconText.setVisibility(View.VISIBLE);
								imageLoadFailed = true;
							}
						};
						// Load icon into iconImage view
						boolean loadStarted =
								isStreamInfoIcon ?
										ImageLoader.getInstance().loadIcon(newItem.iconId, iconImage, iconSize, iconSize, ImageLoader.CachePolicy.MEMORY_AND_DISK, iconListener) :
										ImageLoader.getInstance().loadImage(newItem.iconUrl, iconImage, iconSize, iconSize, ImageLoader.CachePolicy.MEMORY_AND_DISK, iconListener);

						// While loading is under way, the letter tile stays visible until
						// onImageLoaded swaps in the bitmap.
						if(loadStarted) {
							iconImage.setVisibility(View.INVISIBLE);
							iconText.setVisibility(View.VISIBLE);
						}
					}
				}

				TextView playlistNumberText = itemView.findViewById(R.id.plist_id);
				String playlistNumber = newItem.playlistId;

				// Set playlist number (channel number)
				if(showChannelNumber && !AppUtils.isEmpty(playlistNumber)) {
					// Show max three characters
					if(playlistNumber.length() > 3) {
						// Only the first three characters are shown, so a playlist id of 1024
						// shows as 102.
						playlistNumber = playlistNumber.substring(0, 3);
					}
					// Set bg tint color
					saturation = 0.3f;
					// The tint uses the string length as its variant, so ids of different lengths
					// get different color variants.
					variant = playlistNumber.length();
					color = AppUtils.colorFromText(playlistNumber, saturation, 0.5f, variant);
					UiHelper.setBackgroundTint(playlistNumberText, color);

					playlistNumberText.setText(playlistNumber);
					playlistNumberText.setVisibility(View.VISIBLE);
				} else {
					playlistNumberText.setVisibility(View.GONE);
				}

				((TextView) itemView.findViewById(R.id.item_title)).setText(newItem.title);

				// Show EPG
				boolean hideEpg = true;
				boolean epgPending = false;
				long nowTime = AppUtils.now();
				TextView epgTitle = itemView.findViewById(R.id.epg_title);
				ProgressBar epgProgress = itemView.findViewById(R.id.epg_progress);

				Programme epg = newItem.epg;
				// The programme is drawn only when its active flag is false. A programme that has
				// ended gets its flag set, and a future one is marked pending.
				if(!epg.active) {
					if(!epg.title.isEmpty() && nowTime >= epg.start && nowTime <= epg.end) { // Current programme
						epgTitle.setText(epg.title);
						epgTitle.setVisibility(View.VISIBLE);
						// Progress bar runs from 0 to the programme length: start 1000, end 4600
						// and now 2800 give max 3600 and progress 1800.
						epgProgress.setMax((int) (epg.end - epg.start));
						epgProgress.setProgress((int) (nowTime - epg.start));
						epgProgress.setVisibility(View.VISIBLE);
					} else if(nowTime > epg.end) {
						epg.active = true;
					} else {
						epgPending = true;
					}
				}

				// hideEpg stays true unless the EPG is inactive or an EPG request is queued for this
				// channel, in which case a pending (future) programme hides it, and so does an
				// active one on a row that showed another item, as the views still hold that
				// item's programme. An empty EPG title always hides both views.
				if(!newItem.epg.active || App.getActivePlaylistManager().requestEpg(newItem.id, 1))
					hideEpg = epgPending || (itemChanged && newItem.epg.active);

				if(hideEpg || newItem.epg.title.isEmpty()) {
					epgTitle.setVisibility(View.GONE);
					epgProgress.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Context is kept but rows inflate from the parent's context in onCreateViewHolder.
		 */
		PlaylistAdapter(Context context) {
			this.context = context;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			View view = layoutInflater.inflate(R.layout.playlist_item, parent, false);
			return new ItemViewHolder(view);
		}

		@Override
		public int getItemCount() {
			// The filtered list is rebuilt here on demand, because items may have changed since
			// the last rebuild.
			if(filterKeyword == null) {
				return allItems.size();
			} else {
				if(filterDirty) rebuildFilter();
				return filteredItems.size();
			}
		}

		/**
		 * Chooses the list that matches getItemCount, so positions from the RecyclerView index the
		 * same list whose size it was given.
		 */
		public void bindItem(ItemViewHolder holder, int position) {
			ArrayList items = allItems;
			if(filterKeyword != null) { // Filter entries
				if(filterDirty) rebuildFilter();
				items = filteredItems;
			}
			holder.bind((PlaylistItem) items.get(position));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ItemViewHolder) holder, position);
		}

		/**
		 * Lookup key for sortIndex; compared only through the TreeMap comparator.
		 */
		class SortKey {
			String sourceId;
			int id;

			SortKey(String sourceId, int id) {
				this.sourceId = sourceId;
				this.id = id;
			}

			/**
			 * An item key holds sourceId and id, matching indexOfItem(sourceId, id) lookups.
			 */
			SortKey(PlaylistItem item) {
				this.sourceId = item.sourceId;
				this.id = item.id;
			}
		}

		/**
		 * Appends at the end, so the new position equals the old size and can be put into
		 * sortIndex directly without a rebuild. Under a filter, an item whose title does not match
		 * is stored but not notified: with keyword news, a channel called Sports gets -1 from
		 * filteredPosition.
		 */
		public void addItem(PlaylistItem newItem) {
			if(!registerKey(newItem))
				return; // Item exists, skip adding

			int pos = allItems.size();
			allItems.add(newItem);
			sortIndex.put(new SortKey(newItem), pos);
			filterDirty = true;
			notifyInserted(pos);
			updateEmptyState(false);
		}

		/**
		 * filteredItems and positionIndex are not cleared here; filterDirty makes the next access
		 * rebuild them from the now empty list.
		 */
		void clearItems() {
			allItems.clear();
			sortIndex.clear();
			keySet.clear();

			filterDirty = true;
			notifyDataSetChanged();
			updateEmptyState(false);
		}

		/**
		 * The notify call comes before the removal so the filtered position is computed while the
		 * item is still in allItems. Removing shifts later items down, so with five items,
		 * removing position 2 moves items 3 and 4 to 2 and 3, and sortIndex is marked for a
		 * rebuild.
		 */
		void removeItem(PlaylistItem item) {
			int pos = indexOfItem(item.sourceId, item.id);
			if(pos >= 0) {
				try {
					notifyRemoved(pos);
					allItems.remove(pos);
					unregisterKey(item);
					indexDirty = true;
					filterDirty = true;
					updateEmptyState(false);
				} catch(IndexOutOfBoundsException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		int size() {
			return allItems.size();
		}

		/**
		 * Replace (update) item
		 *
		 * @param newItem - item data with the same Id and playlistId
		 * @return true - if was item update, false if nothing to update
		 */
		boolean replaceItem(PlaylistItem newItem) {
			// The item is located by sourceId and id and replaced at the same position, so
			// sortIndex stays valid. The dedup key is swapped because title or URL hash may have
			// changed.
			int pos = indexOfItem(newItem.sourceId, newItem.id);

			if(pos >= 0) {
				try {
					PlaylistItem oldItem = (PlaylistItem) allItems.set(pos, newItem);
					unregisterKey(oldItem);
					registerKey(newItem);
					filterDirty = true;
					notifyChanged(pos);
					return true;
				} catch(IndexOutOfBoundsException e) {
					Log.e(TAG, e.toString());
					return false;
				}
			}
			return false;
		}

		// Set filter
		void setFilter(String keyword) {
			// An empty keyword clears the filter, and any other keyword is lowercased to match
			// rebuildFilter.
			if(keyword != null) {
				keyword = keyword.isEmpty() ? null : keyword.toLowerCase();
			}
			Log.d(TAG, "setFilterKeyword: " + keyword);

			// An unchanged keyword does nothing, which avoids a full rebind.
			if(!AppUtils.isEqual(filterKeyword, keyword)) { // Apply changes
				filterKeyword = keyword;
				filterDirty = true;
				notifyDataSetChanged();
			}
		}

		// Listeners
		void onItemChanged(PlaylistItem item, PlaylistNotifier.ChangeType changeType) {
			// In the favorites list, an addition reloads everything so the task supplies the new
			// item in its sort order, and a removal drops only that row. In the ALL list, the row
			// is only rebound, which updates its favorite marker.
			switch(feedType) {
				case FAVORITES:
					if(changeType == PlaylistNotifier.ChangeType.FAVORITE_ADDED)
						reloadFullContent();
					else if(changeType == PlaylistNotifier.ChangeType.FAVORITE_REMOVED)
						this.removeItem(item);
					break;
				case ALL:
					refreshItem(item);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The feed type travels in the arguments as its enum name and is parsed back in onCreate with
	 * FeedType.valueOf.
	 */
	public static PlaylistFragment newInstance(FeedType type) {
		PlaylistFragment fragment = new PlaylistFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type.name());
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getArguments() != null) {
			String type = getArguments().getString("type");
			feedType = FeedType.valueOf(type);
			switch(feedType) {
				case FAVORITES: feedMode = 1; break;
				default:               feedMode = 0;
			}
		}
	}

	/**
	 * The passed list is not used; any update of the items reloads the whole feed.
	 */
	private void onFavoritesUpdate(ArrayList playlistItems) {
		Log.d(TAG, "onFavoritesUpdate type=" + feedType);
		reloadFullContent();
	}

	/**
	 * Start playing specified item
	 *
	 * @param item - channel item to play
	 * @param playInExternalApp - true if need play in external app, false - in ours app
	 */
	private void playItem(PlaylistItem item, boolean playInExternalApp) {
		if(item == null) {
			Log.d(TAG, "Can't play - null item");
			return;
		}
		// Increase play count stats
		item.playedNum++;
		// The play count is raised and stored before playing, so it counts even when playback then
		// fails.
		item.update();

		PlayerBackend.PlayResult result = PlayerBackend.PlayResult.OK;

		if(playInExternalApp) { // Start external player
			// The player chooser is used when settings ask for it or the source is a local
			// playlist; a false return becomes NO_APP_TO_PLAY.
			if(!App.startExternalPlayerForUrl(item.mediaUrlHash, item.title, item.epg,
					App.getSettingsStore().isPlayWithPlayerChooser() || App.isLocalPlaylistSource()))
				result = PlayerBackend.PlayResult.NO_APP_TO_PLAY;
		} else { // Start video player
			PlayerBackend player = App.getActivePlaylistManager();
			result = player.play(item);
		}

		// Show errors
		switch(result) {
			case NO_APP_TO_PLAY:
				UiHelper.showToastResource(getActivity(), R.string.no_app_to_play);
				break;
			case OFFLINE:
				UiHelper.showToastResource(getActivity(), R.string.no_network_connection);
				break;
			default:
				break;
		}
	}

	/**
	 * Handles item change notifications of the playlist
	 */
	private void onItemChange(PlaylistItem item, PlaylistNotifier.ChangeType changeType) {
		// Favorite changes go to the adapter, which handles them by feed type; UPDATED replaces
		// the row in place, and other change types are ignored.
		if(changeType == PlaylistNotifier.ChangeType.FAVORITE_ADDED || changeType == PlaylistNotifier.ChangeType.FAVORITE_REMOVED) {
			adapter.onItemChanged(item, changeType);
		} else if(changeType == PlaylistNotifier.ChangeType.UPDATED) {
			adapter.replaceItem(item);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		savedState = savedInstanceState;

		//
		// View initialization
		//

		View view = inflater.inflate(R.layout.playlist_fragment, container, false);

		emptyText = view.findViewById(R.id.empty_list_text);

		// Configure pull to refresh
		swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onRefreshRequested();
			}
		});

		swipeRefresh.setEnabled(true);

		progressBar = view.findViewById(R.id.refresh_progress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);

		// Create the list
		playList = view.findViewById(R.id.play_list);
		// Change animations are turned off so that notifyItemChanged and the periodic redraw
		// rebind rows without a crossfade.
		playList.setHasFixedSize(true);
		((SimpleItemAnimator) playList.getItemAnimator()).setSupportsChangeAnimations(false); // Disable change animations

		// Grid on wide screens, list otherwise
		RecyclerView.LayoutManager layoutManager;
		// Screens at least 610 dp wide get a two-column grid.
		if(UiHelper.getScreenWidthDp(getActivity()) >= 610)
			layoutManager = new GridLayoutManager(view.getContext(), 2);
		else
			layoutManager = new LinearLayoutManager(view.getContext());

		playList.setLayoutManager(layoutManager);

		// Specify adapter
		adapter = new PlaylistAdapter(view.getContext());

		playList.setAdapter(adapter);

		currentSource = App.getCurrentSource().sourceId;

		// Set default group for this list
		playlistGroup = App.getSettingsStore().getPlaylistGroup();

		// Register listeners
		if(progressListener == null)
			progressListener = new PlaylistNotifier.StatusListener() {
				@Override
				public void onStatus(boolean show, String message) {
					showLoading(show, message);
				}

				@Override
				public void onStatusText(String statusText) {
					if(!AppUtils.isEmpty(statusText))
						UiHelper.showToast(getActivity(), statusText);
				}

			};
		PlaylistNotifier.getInstance().addStatusListener(progressListener);

		if(playlistListener == null)
			playlistListener = new PlaylistNotifier.PlaylistListener() {
				@Override
				public void onGroupSelected(String group) {
					setPlaylistGroup(group);
				}

				@Override
				public void onFilterChanged(String filter) {
					adapter.setFilter(filter);
				}

				@Override
				public void onSyncDone() {
					reloadFeed();
				}

				@Override
				public void onItemChanged(PlaylistItem playlistItem, PlaylistNotifier.ChangeType changeType) {
					onItemChange(playlistItem, changeType);
				}

				@Override
				public void onItemsUpdated(ArrayList playlistItems) {
					onFavoritesUpdate(playlistItems);
				}
			};
		PlaylistNotifier.getInstance().addPlaylistListener(playlistListener);

		if(sourceListener == null)
			sourceListener = new PlaylistNotifier.DataListener() {
				@Override
				public void onDataEvent(PlaylistChange playlistChange) {
					// A different source resets the group and the programme cache and reloads
					// everything. For the same source, wasConnected holds the previous event's
					// connected flag. The list is redrawn only for a connected event that follows a
					// not-connected one: the sequence false, true, true redraws once.
					if(!AppUtils.isEqual(currentSource, playlistChange.sourceId)) { // Source switched
						currentSource = playlistChange.sourceId;
						wasConnected = playlistChange.connected;
						playlistGroup = App.getSettingsStore().getPlaylistGroup(); // Reset current playlist group
						ProgramCache.getInstance().reset();
						reloadFullContent();
					} else if(wasConnected || !playlistChange.connected) {
						wasConnected = playlistChange.connected;
					} else {
						wasConnected = playlistChange.connected;
						redrawList();
					}
				}
			};
		PlaylistNotifier.getInstance().addDataListener(sourceListener);

		// Must run after the adapter is created, because reloadFullContent returns early while the
		// adapter is null.
		reloadFullContent();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		// The load task holds the adapter as its listener, so it is stopped with the view before
		// the notifier listeners are removed.
		stopFeed();

		if(progressListener != null)
			PlaylistNotifier.getInstance().removeStatusListener(progressListener);
		if(playlistListener != null)
			PlaylistNotifier.getInstance().removePlaylistListener(playlistListener);
		if(sourceListener != null)
			PlaylistNotifier.getInstance().removeDataListener(sourceListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if(refreshHandler != null) {
			// Dropping all pending callbacks stops the self-reposting redraw; the handler is
			// nulled so onResume builds a new one.
			refreshHandler.removeCallbacksAndMessages(null);
			refreshHandler = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		showChannelNumber = App.getSettingsStore().isPlistShowId();

		// Shows the progress bar if background tasks are still running when the fragment returns
		// to the screen.
		showLoading(App.hasSequentialTasks(), "");

		// Periodic list redraw (for EPG progress refreshing)
		redrawList();
		if(refreshRunnable == null) {
			// Reposts itself after each redraw, reading refreshHandler at run time, so it stops
			// once onPause removes the callbacks.
			refreshRunnable = new Runnable() {
				@Override
				public void run() {
					redrawList();
					refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
				}
			};
		}
		if(refreshHandler == null) {
			refreshHandler = new Handler(Looper.getMainLooper());
		}
		// First redraw happens immediately above; this schedules the next one a minute later.
		refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save scroll position
		outState.putParcelable(scrollStateKey, playList.getLayoutManager().onSaveInstanceState());
	}

	/**
	 * Full reload playlist content, change the data set
	 */
	private void reloadFullContent() {
		Log.d(TAG, "refreshContentFull type=" + feedType);

		if(adapter == null)
			return;

		// Only one load runs at a time; a running task is cancelled before the list is cleared so
		// its remaining items do not land in the new list.
		if(feedTask != null) {
			cancelFeedTask();
		}

		adapter.clearItems();

		// The adapter is the task's listener, so each loaded channel arrives through onProgress
		// and ends up in addItem.
		ChannelFilterTask task = new ChannelFilterTask(adapter, App.getCurrentSource().sourceId);
		feedTask = task;
		task.addFilterFlags(feedMode);
		task.setSortOrder(App.getSettingsStore().getPlistSortMode());

		// Playlist ids from settings restrict the query only for local playlist sources.
		if(App.isLocalPlaylistSource()) // Filter only for local playlist
			task.setPlaylistIds(App.getSettingsStore().getLocalPlistIds());

		// The category filter applies only to the ALL list; favorites ignore the selected group.
		if(feedType == FeedType.ALL)
			task.setCategoryFilter(playlistGroup);

		task.executeOnExecutor(App.getIoExecutor());
	}

	/**
	 * Redraw currently visible channels list, update state of all elements
	 */
	private void redrawList() {
		Log.d(TAG, "refreshContentWithoutDbReload type=" + feedType);

		// Rebinding all rows redraws EPG text and progress and favorite markers without querying
		// the task again.
		if(adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * Show specified playlist group
	 * Reload only if group has changed
	 *
	 * @param group - name of the group
	 */
	private void setPlaylistGroup(String group) {
		Log.d(TAG, "setPlaylistGroup: " + group);
		// Reload if group is different
		if(!AppUtils.isEqual(this.playlistGroup, group)) {
			this.playlistGroup = group;
			reloadFullContent();
		}
	}

	/**
	 * Show/hide loading progress bar and loading notification
	 *
	 * @param show     - true if show, false otherwise
	 * @param progText - text to display
	 */
	private void showLoading(boolean show, String progText) {
		// A toast appears only when showing and the text is non-empty, so onResume's empty text
		// just toggles the bar.
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		if(show && !AppUtils.isEmpty(progText)) UiHelper.showToast(getActivity(), progText);
	}

	private void reloadFeed() {
		reloadFullContent();
	}

	private void onRefreshRequested() {
		boolean force = false;
		// For a local source, force reload if the list is empty or forced in settings
		if(App.isLocalPlaylistSource() && !App.hasSequentialTasks())
			force = adapter != null && adapter.size() == 0 ||
							App.getSettingsStore().isLocalPlistChanged();

		// Offline with local playlists that are not files, the reload is skipped and only a toast
		// is shown.
		if(!App.isNetworkConnected() && App.getSettingsStore().hasNonFileLocalPlists()) {
			UiHelper.showToastResource(getActivity(), R.string.no_network_connection);
		} else {
			if(App.isLocalPlaylistSource()) App.getSettingsStore().saveLastLocalPlistUrls();
			App.getActivePlaylistManager().reloadPlaylist(force);
		}

		// The swipe indicator is stopped at once; loading progress is shown through the status
		// listener instead.
		swipeRefresh.setRefreshing(false);
	}

	private void showItemMenu(final PlaylistItem item, View view) {
		PopupMenu popupMenu = new PopupMenu(getContext(), view, Gravity.RIGHT);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch(menuItem.getItemId()) {
					case R.id.show_epg:
						// The same EPG screen opens for the programme guide and the archive,
						// chosen by the boolean flag.
						startActivity(EpgActivity.createIntent(getContext(), item, false));
						return true;
					case R.id.show_archive:
						startActivity(EpgActivity.createIntent(getContext(), item, true));
						return true;
					case R.id.add_to_favorites:
						Favorite.addFavorite(item);
						return true;
					case R.id.remove_from_favorites:
						Favorite.removeFavorite(item);
						return true;
					case R.id.play_with:
						playItem(item, true);
						return true;
					// Unknown menu ids only show their title and report the click as not handled.
					default:
						UiHelper.showToast(getActivity(), menuItem.getTitle());
						return false;
				}
			}
		});
		popupMenu.inflate(R.menu.playlist_item_actions);

		// Change add-remove item favorite
		Menu menu = popupMenu.getMenu();
		// Only one of add and remove favorites is shown, matching the current favorite state.
		boolean isFav = ProgramCache.getInstance().isFavorite(item);
		menu.findItem(R.id.add_to_favorites).setVisible(!isFav);
		menu.findItem(R.id.remove_from_favorites).setVisible(isFav);

		// Show play with external player only for stream urls
		menu.findItem(R.id.play_with).setVisible(item.isStreamUrl());

		popupMenu.show();
	}

}
