/*
 * Loads the items of one source and passes on only those that match the configured filters, then
 * reports that the source is done. Callers set the playlist ids, filter flags, category and sort
 * order before the task runs, because runFilter reads those fields while it works. Matching items
 * go to publish one at a time, in the order the listing returns them. Cancellation is checked
 * before each item, so a cancelled task stops publishing partway through.
 */
package app.playlist;

import android.util.Log;

import java.util.ArrayList;

import app.cache.ProgramCache;

public class ChannelFilterTask extends LoadTask
{
    private final static String TAG = "ChannelFilterTask";

    /**
     * Bit mask passed straight to the listing; bit 1 also turns on the favorites check below.
     */
    private int filterFlags = 0;
    private String sourceId;
    private ArrayList playlistIds;
    private SortOrder sortOrder = SortOrder.NO_SORTING;
    private String categoryFilter = null;

    public ChannelFilterTask(TaskListener taskListener, String sourceId)
    {
        super(taskListener);
        this.sourceId = sourceId;
    }

    protected Void runFilter(String ... args)
    {
        Log.d(TAG, "started: filterFlags=" +filterFlags);

        try
        {
            ArrayList <PlaylistItem> chans = PlaylistItem.listItems(sourceId, filterFlags, sortOrder);
            // A null listing publishes nothing, but onPostExecute still reports completion.
            if (chans == null)
            {
                return null;
            }
            Log.d(TAG, "got items: num=" + chans.size());

            // flag bit 1: favorites only
            boolean showFavoritesOnly = (filterFlags & 1) > 0;
            for (PlaylistItem chan : chans)
            {
                if (isCancelled()) return null;

                // A null playlist id list shows every playlist id.
                boolean isShown = playlistIds == null || playlistIds.contains(chan.playlistId);

                if (isShown && showFavoritesOnly)
                {
                    isShown = ProgramCache.getInstance().isFavorite(chan);
                }

                // The category must equal the item's group name exactly; null turns this check
                // off.
                if (isShown && categoryFilter != null)
                {
                    isShown = categoryFilter.equals(chan.groupName);
                }

                if (isShown) publish(chan);
            }
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException ends the scan early; items already published stay
            // published.
            Log.e(TAG, e.toString());
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object... args)
    {
        // runFilter never reads its arguments.
        return runFilter();
    }

    protected void notifyResult(Void result)
    {
        notifyDone(sourceId);
    }

    public void setPlaylistIds(ArrayList playlistIds)
    {
        this.playlistIds = playlistIds;
    }

    /**
     * Flags add up by OR and are never cleared: adding 1 and then 2 leaves 3.
     */
    public void addFilterFlags(int flags)
    {
        filterFlags |= flags;
    }

    public void setCategoryFilter(String filter)
    {
        categoryFilter = filter;
    }

    public void setSortOrder(SortOrder newOrder)
    {
        sortOrder = newOrder;
    }

    /**
     * runFilter returns null on every path, so this cast always receives null.
     */
    @Override
    protected void onPostExecute(Object o)
    {
        notifyResult((Void) o);
    }
}
