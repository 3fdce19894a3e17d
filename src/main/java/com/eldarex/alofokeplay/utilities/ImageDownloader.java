/*
 * Loads bitmaps for ImageViews on a shared pool of three threads, checking the memory cache first
 * when enabled, then the database image store, then the network. Fresh downloads are written back
 * to the database with the requested persist level. download records which url each view awaits,
 * then either delivers a memory hit at once or queues loadBitmap. deliver moves to the main thread
 * before touching the view, sets the image only if the view still awaits that url, then notifies
 * the listener. The cache and executor are static, so every instance shares them.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into views off the main thread. Images are kept in memory and in the database's
 * image cache with the persist level they were asked for.
 */
public class ImageDownloader {

    private static final int MAX_REDIRECTS = 5;

    /**
     * The budget is an eighth of the maximum heap in bytes, capped to int range, and sizeOf counts
     * bitmap bytes; a 256 MB heap limit gives 32 MB of bitmaps before least-recently-used entries
     * are evicted.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Read once per delivery, so it hears every result of this instance, including null bitmaps
     * and urls whose view has moved on.
     */
    public EldaRexExecutionListener eldaRexExecutionListener;

    private final Context context;
    private final boolean useMemoryCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The url each view waits for; a view reused for another url drops the older result.
    private final Map<ImageView, String> pendingViews = new WeakHashMap<>();

    public ImageDownloader(Context context, boolean useMemoryCache) {
        this.context = context.getApplicationContext();
        this.useMemoryCache = useMemoryCache;
    }

    static void clearMemoryCache() {
        memoryCache.evictAll();
    }

    public void download(final String url, final ImageView imageView, final int cachePersist) {
        // The map is locked because download may run on any thread while deliver reads it on the
        // main thread; a null or empty url drops the view's entry so an older request can no
        // longer set its image.
        synchronized (pendingViews) {
            if (url == null || url.length() == 0) {
                pendingViews.remove(imageView);
                return;
            }
            pendingViews.put(imageView, url);
        }

        // A memory hit is delivered on the calling thread before any work is queued.
        Bitmap cached = useMemoryCache ? memoryCache.get(url) : null;
        if (cached != null) {
            deliver(url, imageView, cached);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(url, imageView, loadBitmap(url, cachePersist));
            }
        });
    }

    /**
     * Blocks the calling thread for database and network work and bypasses view tracking and the
     * listener.
     */
    public Bitmap downloadBitmapSync(String url) {
        return loadBitmap(url, Utility.CACHE_PERSIST_NORMAL);
    }

    private void deliver(final String url, final ImageView imageView, final Bitmap bitmap) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(url, imageView, bitmap);
                }
            });
            return;
        }

        boolean current;
        synchronized (pendingViews) {
            // current is false when the view was cleared or reused for another url; the listener
            // still runs below.
            current = url.equals(pendingViews.get(imageView));
            if (current) {
                pendingViews.remove(imageView);
            }
        }
        if (current && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        EldaRexExecutionListener listener = eldaRexExecutionListener;
        if (listener != null) {
            listener.OnExecutionComplete(url, url, bitmap);
        }
    }

    private Bitmap loadBitmap(String url, int cachePersist) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Bitmap bitmap = useMemoryCache ? memoryCache.get(url) : null;
        if (bitmap != null) {
            return bitmap;
        }
        try {
            DataBaseManager dataBase = Utility.getDataBaseInstance(context);
            byte[] data = dataBase.getImage(url);
            if (data != null) {
                // Stored bytes that fail to decode leave bitmap null, so the image is fetched
                // again.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            if (bitmap == null) {
                data = downloadBytes(url);
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        // Only bytes that decode are stored; if this insert throws, the decoded
                        // bitmap is still cached and returned.
                        dataBase.insertImage(url, data, cachePersist);
                    }
                }
            }
        } catch (Exception e) {
            Utility.LogException("ImageDownloader", e);
        }
        if (bitmap != null && useMemoryCache) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * Follows redirects, also from http to https (HttpURLConnection does not).
     */
    private byte[] downloadBytes(String url) throws Exception {
        String location = url;
        // At most six requests: the first plus five redirects; one more redirect exits the loop
        // with null.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                    // A relative Location is resolved against the current url.
                    location = new URL(new URL(location), connection.getHeaderField("Location")).toString();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8 * 1024];
                int count;
                // read returns -1 at end of stream, which ends the loop.
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                input.close();
                return output.toByteArray();
            } finally {
                connection.disconnect();
            }
        }
        return null;
    }
}
