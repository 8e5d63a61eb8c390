// Stand-in for the Google Cast framework's NotificationOptions: which activity the cast
// notification opens.
package com.google.android.gms.cast.framework.media;

/**
 * Keeps only the target activity; the Cast SDK class also sets actions and icons.
 */
public final class NotificationOptions
{
    private final String targetActivityClassName;

    private NotificationOptions(String targetActivityClassName)
    {
        this.targetActivityClassName = targetActivityClassName;
    }

    public String getTargetActivityClassName()
    {
        return targetActivityClassName;
    }

    public static final class Builder
    {
        private String targetActivityClassName;

        public Builder setTargetActivityClassName(String className)
        {
            this.targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build()
        {
            return new NotificationOptions(targetActivityClassName);
        }
    }
}
