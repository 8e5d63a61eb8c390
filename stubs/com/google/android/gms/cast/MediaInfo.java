// Stand-in for the Google Cast SDK's MediaInfo with its metadata: what is loaded on the device.
package com.google.android.gms.cast;

public final class MediaInfo
{
    private final String url;
    private final String title;
    private final String subtitle;
    private final String imageUrl;

    /**
     * The Cast SDK builds MediaInfo with MediaInfo.Builder and keeps title, subtitle and image in
     * a separate MediaMetadata.
     */
    public MediaInfo(String url, String title, String subtitle, String imageUrl)
    {
        this.url = url;
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
    }

    public String getUrl()
    {
        return url;
    }

    public String getTitle()
    {
        return title;
    }

    /** Second line under the title; the app gives the channel's group. */
    public String getSubtitle()
    {
        return subtitle;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    @Override
    public String toString()
    {
        return "url=" + url + " title=" + title + " subtitle=" + subtitle + " image=" + imageUrl;
    }
}
