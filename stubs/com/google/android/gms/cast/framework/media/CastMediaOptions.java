// Stand-in for the Google Cast framework's CastMediaOptions: the media notification settings.
package com.google.android.gms.cast.framework.media;

/**
 * Keeps only notification options; the Cast SDK class also holds expanded controller settings.
 */
public final class CastMediaOptions
{
    private final NotificationOptions notificationOptions;

    private CastMediaOptions(NotificationOptions notificationOptions)
    {
        this.notificationOptions = notificationOptions;
    }

    public NotificationOptions getNotificationOptions()
    {
        return notificationOptions;
    }

    public static final class Builder
    {
        private NotificationOptions notificationOptions;

        public Builder setNotificationOptions(NotificationOptions notificationOptions)
        {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build()
        {
            return new CastMediaOptions(notificationOptions);
        }
    }
}
