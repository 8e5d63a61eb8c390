package app.playlist;

/**
 * Row order for PlaylistItem.queryItems; null behaves like NO_SORTING.
 */
public enum SortOrder
{
    NO_SORTING,
    ALPHABET,
    MOST_PLAYED_FIRST
}
