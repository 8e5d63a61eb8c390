/*
 * Loads bitmaps into ImageViews on a background executor, using an in-memory LRU cache and an
 * optional disk cache kept through UrlCache. loadImage and loadIcon each check the memory cache
 * first, and on a miss they start a LoadTask. That task may download into the disk-cache file,
 * decodes a bitmap scaled toward the view size, and reports back through ImageLoadListener on the
 * main thread before storing the result in memory. The tasks map holds at most one pending task
 * per ImageView, so a new request for a view cancels the earlier one. All callers share the memory
 * cache and the task map through the single instance.
 */
package com.valsano.ppremote.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.valsano.ppremote.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import app.playlist.PlaylistItem;
import app.playlist.SortOrder;
import app.playlist.UrlCache;
import util.AppUtils;

public class ImageLoader {
    private static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    /**
     * Maps each ImageView to its pending LoadTask. An entry leaves the map when a newer request
     * for the same view replaces it, or when the task posts its result.
     */
    private HashMap tasks = new HashMap();
    private LruCache memoryCache = null;

    private enum ImageSource { IMAGE_URL, ICON_ID };
    static public enum CachePolicy { NO_CACHE, MEMORY_AND_DISK };
    static public interface ImageLoadListener {
        public void onImageLoaded(ImageView imageView, Bitmap bitmap);
        public void onLoadFailed(ImageView imageView);
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return  instance;
    }

    private ImageLoader() {
        // The cache budget, in kilobytes, is a tenth of the maximum heap. For example, a 256 MB
        // heap gives 262144 KB and a 26214 KB cache.
        int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemoryKb / 10;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // Weighs each bitmap by its byte count in kilobytes so entries match the kilobyte
            // budget. A 1000x500 ARGB_8888 bitmap holds 2,000,000 bytes, which is 1953 KB. Integer
            // division makes bitmaps under 1 KB weigh 0.
            protected int sizeInKb(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeInKb(key, bitmap);
            }
        };
    }

    private void putBitmapInMemory(String source, Bitmap bitmap) {
        memoryCache.put(source, bitmap);
    }

    private Bitmap getBitmapFromMemory(String source) {
        return (Bitmap) memoryCache.get(source);
    }

    /**
     * Writes the raw bytes as the disk-cache file for source. UrlCache.removeByUrl is called
     * before a path is requested and again after a failed write. Returns false when UrlCache gives
     * no path or when writing throws.
     */
    public boolean saveToDisk(String source, byte [] data) {
        UrlCache.removeByUrl(source);

         String cachePath = UrlCache.cacheUrl(source, null);
         if (cachePath == null) {
             return false;
         }

         try {
             File cacheFile = new File(cachePath);
             try (FileOutputStream output = new FileOutputStream(cacheFile)) {
                 output.write(data);
             }
         } catch (IOException e) {
             Log.d(TAG, e.toString());
             UrlCache.removeByUrl(source);
             return  false;
         }
        return true;
    }

    /**
     * Removes the disk-cache entries for the icon URLs of the playlist items listed for sourceId,
     * skipping empty URLs. It then empties the whole memory cache, not only those icons' bitmaps.
     * If listItems returns null, only the memory cache is cleared.
     */
    public void clearCache(String sourceId) {
        ArrayList<PlaylistItem> channels = PlaylistItem.listItems(sourceId, 0, SortOrder.NO_SORTING);
        if (channels != null) {
            for (PlaylistItem ch : channels) {
                if (!AppUtils.isEmpty(ch.iconUrl)) {
                    Log.d(TAG, "Clean cache for: " + ch.iconUrl);
                    UrlCache.removeByUrl(ch.iconUrl);
                }
            }
        }
        clearMemoryCache();
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    /**
     * Returns true only when a background task was started. False means either the listener was
     * already called synchronously (null or invalid url, or a memory hit), or imageView or
     * listener was null, in which case nothing is called.
     */
    public boolean loadImage(String url, ImageView imageView, int viewWidth, int viewHeight,
                          CachePolicy cachePolicy, ImageLoadListener listener) {

        if (imageView == null || listener == null) {
            return false;
        }

        // A string the URL class cannot parse is treated like null and reported as a failure at
        // once.
        if (url != null) {
            try {
                new URL(url);
            } catch (MalformedURLException e) {
                url = null;
            }
        }

        if (url == null) {
            listener.onLoadFailed(imageView);
            return false;
        }

        // Cancels any load still pending for this view, so a late result cannot replace the new
        // request's image. A cancelled task skips onPostExecute.
        LoadTask task = (LoadTask)tasks.remove(imageView);

        if (task != null) {
            task.cancel(true);
        }

        // With NO_CACHE the memory cache is neither read here nor written in onPostExecute.
        if (cachePolicy != CachePolicy.NO_CACHE) {
            Bitmap bitmap = getBitmapFromMemory(url);

            if (bitmap != null) {
                listener.onImageLoaded(imageView, bitmap);
                return false;
            }
        }

        task = new LoadTask(ImageSource.IMAGE_URL, url, imageView, cachePolicy, false, listener);
        tasks.put(imageView, task);

        // The width and height become params[0] and params[1] of doInBackground.
        task.executeOnExecutor(App.getAsyncExecutor(), viewWidth, viewHeight);

        return true;
    }

    /**
     * Follows the same flow as loadImage but does not validate the link and creates an ICON_ID
     * task, which never downloads. That task can only produce a bitmap from a memory hit or an
     * existing non-empty disk-cache file, so with NO_CACHE, or with no cached file, the listener
     * gets onLoadFailed.
     */
    public boolean loadIcon(String link, ImageView imageView, int viewWidth, int viewHeight,
                         CachePolicy cachePolicy, ImageLoadListener listener) {
        if (imageView == null || listener == null) {
            return false;
        }
        LoadTask task = (LoadTask)tasks.remove(imageView);

        if (task != null) {
            task.cancel(true);
        }

        if (cachePolicy != CachePolicy.NO_CACHE) {
            Bitmap bitmap = getBitmapFromMemory(link);

            if (bitmap != null) {
                listener.onImageLoaded(imageView, bitmap);
                return false;
            }
        }

        task = new LoadTask(ImageSource.ICON_ID, link, imageView, cachePolicy, false, listener);
        tasks.put(imageView, task);

        task.executeOnExecutor(App.getAsyncExecutor(), viewWidth, viewHeight);
        return true;
    }

    /**
     * Performs one load for one view. Its fields are set in the constructor and then read on both
     * the background thread and the main thread.
     */
    private class LoadTask extends AsyncTask<Integer, Void, Bitmap> {
        private ImageSource source;
        private CachePolicy cachePolicy;
        private ImageLoadListener listener;
        private String url;
        private ImageView view;
        private boolean trimBorder;

        /**
         * When true, sampling continues until both half sides fit the view. When false, it stops
         * once either half side fits, which keeps more resolution.
         */
        private boolean strictSampling = false;

        /**
         * Downloads link into file and returns true only when the task was not cancelled and at
         * least one byte was written. Any exception resets the count so the result is false. This
         * includes the ClassCastException thrown for a link whose connection is not HTTP.
         */
        private boolean downloadToFile(String link, File file) {
            URLConnection ucon = null;
            BufferedInputStream is = null;
            FileOutputStream fos = null;
            int totalCount = 0;

            // Redirects are followed by hand, and only for 301 and 302. The Location header is
            // resolved against the current URL, so relative targets work. Any other status ends
            // the loop; an error status then makes getInputStream throw, which gives false.
            try {
                // follow redirects manually
                while (!isCancelled()) {
                    int responseCode;
                    URL url = new URL(link);
                    ucon = url.openConnection();

                    ((HttpURLConnection) ucon).setInstanceFollowRedirects(false);
                    ucon.setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");
                    responseCode = ((HttpURLConnection) ucon).getResponseCode();

                    if(responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        url = new URL(url, ucon.getHeaderField("Location"));
                        link =  url.toExternalForm();
                    } else {
                        break;
                    }
                }

                if (isCancelled()) {
                    return false;
                }

                is = new BufferedInputStream(ucon.getInputStream());
                // Copies in 1 KB chunks and checks for cancellation before each read, so
                // cancel(true) stops the copy early.
                fos = new FileOutputStream(file);
                byte data[] = new byte[1024];

                int count;
                while (!isCancelled() && (count = is.read(data, 0, 1024)) != -1) {
                    fos.write(data, 0, count);
                    totalCount += count;
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                totalCount = 0;
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e1) { }

                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e1) { }

                }
            }
            return !isCancelled() && totalCount > 0;
        }

        /**
         * Decodes source after opening the URL up to twice: once with inJustDecodeBounds to read
         * the size, then again to decode with a power-of-two inSampleSize. A non-positive view
         * width or height skips sampling and decodes at full size in a single pass. A null,
         * unparsable or unreadable source gives null.
         */
        private Bitmap decodeSampledBitmap(String source, int viewWidth, int viewHeight) {
            if (source == null) {
                return null;
            }
            URL url;
            try {
                url = new URL(source);
            } catch (MalformedURLException e) {
                return null;
            }

            if (viewWidth <= 0 || viewHeight <= 0) {
                try (InputStream in = url.openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.d(TAG, "Can't load image: " + source);
                    return null;
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            //get the dimensions of the bitmap
            options.inJustDecodeBounds = true;

            try (InputStream in = url.openStream()) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                Log.d(TAG, "Can't get image stream: " + source);
                return null;
            }

            int rawHeight = options.outHeight;
            int rawWidth = options.outWidth;
            // Bounds below 1 mean the stream did not decode as an image.
            if (rawWidth < 1 || rawHeight < 1) {
                Log.d(TAG, "Can't get image data: " +  source);
                return null;
            }

            int inSampleSize = 1;

            // Only images larger than the view in some dimension are sampled; smaller ones decode
            // at full size.
            if (rawHeight > viewHeight || rawWidth > viewWidth) {
                //larger than our view visible resolution
                final int halfHeight = rawHeight / 2;
                // Example: a 2000x1000 image for a 300x300 view has halves of 1000x500. The
                // relaxed loop goes from 1 to 2 and stops, since 250 is not above 300, giving
                // about 1000x500. The strict loop continues to 4, where both 250 and 125 fit,
                // giving about 500x250.
                final int halfWidth = rawWidth / 2;

                // Double inSampleSize until one half side (in strict mode both half sides)
                // no longer exceeds the requested size.

                if (strictSampling) {
                    while (((halfHeight / inSampleSize) > viewHeight) || ((halfWidth / inSampleSize) > viewWidth)) {
                        inSampleSize *= 2;
                    }

                } else {
                    while (((halfHeight / inSampleSize) > viewHeight) && ((halfWidth / inSampleSize) > viewWidth)) {
                        inSampleSize *= 2;
                    }
                }
            }

            options.inSampleSize = inSampleSize;

            //decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            try (InputStream in = url.openStream()) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                Log.d(TAG, "Can't load image: " + source);
                return null;
            }
        }

        /**
         * Runs on the executor. With MEMORY_AND_DISK it resolves the cache file for url, and
         * File.length is 0 when the file is empty or absent. In that case an IMAGE_URL task
         * downloads the file; if the download fails, the entry is dropped and decoding falls back
         * to url itself. A non-empty file is looked up in the memory cache by url first, then
         * decoded from its file URL. With NO_CACHE an IMAGE_URL task always decodes from the
         * network.
         */
        @Override
        protected Bitmap doInBackground(Integer... params) {
            int viewWidth = params[0];
            int viewHeight = params[1];
            String source = null;
            Bitmap bitmap = null;

            if (cachePolicy == CachePolicy.MEMORY_AND_DISK) {
                String cachePath = UrlCache.cacheUrl(url, null);
                if (cachePath != null) {
                    source = AppUtils.toFileUrl(cachePath);
                    File cacheFile = new File(cachePath);

                    boolean needDownload = false;

                    if (cacheFile.length() == 0) {
                        needDownload = true;
                    } else {
                        bitmap = getBitmapFromMemory(url);
                    }

                    if (needDownload) {
                        switch (this.source) {
                            case IMAGE_URL:
                                if (!downloadToFile(url, cacheFile)) {
                                    source = null;
                                    UrlCache.removeByUrl(url);
                                }
                                break;
                        }
                    }
                }
            }

            if (bitmap == null) {
                if (source == null && this.source == ImageSource.IMAGE_URL) {
                    source = url;
                }

                if (source != null) {
                    bitmap = decodeSampledBitmap(source, viewWidth, viewHeight);
                }
            }

            // Applies only to bitmaps that are wider than tall and whose four corner pixels share
            // one non-transparent color. The image is centered vertically on a square canvas
            // filled with that color, and the source bitmap is recycled. For a 200x100 bitmap,
            // dest is 200x200 and offsetY is (200-100)/2 = 50.
            if (trimBorder && bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
                int color = bitmap.getPixel(0, 0);
                if (color != Color.TRANSPARENT) {
                    if (bitmap.getPixel(bitmap.getWidth() - 1, 0) == color &&
                            bitmap.getPixel(0, bitmap.getHeight() - 1) == color &&
                            bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1) == color) {
                        // all corners share one color
                        Bitmap dest = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(dest);
                        canvas.drawColor(color);
                        int offsetX = 0;
                        int offsetY = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        canvas.drawBitmap(bitmap, offsetX, offsetY, paint);
                        bitmap.recycle();
                        bitmap = dest;
                    }
                }
            }
            return bitmap;
        }

        /**
         * Runs on the main thread. The view's map entry is dropped before the callback. A decoded
         * bitmap is cached under the requested url string, not the cache file path, which is the
         * key both load methods look up.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                return;
            }
            tasks.remove(view);

            if (bitmap !=null) {
                listener.onImageLoaded(view, bitmap);
                if (cachePolicy != CachePolicy.NO_CACHE) {
                    putBitmapInMemory(url, bitmap);
                }
            } else {
                listener.onLoadFailed(view);
            }
        }

        /**
         * trimBorders is stored as trimBorder; both load methods pass false.
         */
        LoadTask(ImageSource source, String url, ImageView view, CachePolicy cachePolicy, boolean trimBorders, ImageLoadListener listener) {
            this.source = source;
            this.url = url;
            this.view = view;
            this.cachePolicy = cachePolicy;
            this.trimBorder = trimBorders;
            this.listener = listener;
        }
    }
}
