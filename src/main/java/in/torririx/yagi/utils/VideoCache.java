/*
 * Builds one SimpleCache for the whole process on the first get and hands back that same instance
 * on every later call. The method is synchronized so that two first calls running together cannot
 * both build a cache on the same folder.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The disk cache that video ads play through, one for the whole process: ExoPlayer allows only one
 * SimpleCache on a folder at a time, and every player gets this one. It keeps up to 100 MB under
 * cacheDir/video and drops the least recently used media first.
 */
public class VideoCache {

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, the limit given to the least-recently-used evictor.
     */
    private static final long MAX_BYTES = 100L * 1024 * 1024;

    private static SimpleCache cache;

    public static synchronized SimpleCache get(Context context) {
        if (cache == null) {
            // Only the application context is kept, so the static cache never holds on to the
            // Activity a caller passed in.
            Context app = context.getApplicationContext();
            cache = new SimpleCache(new File(app.getCacheDir(), "video"),
                    new LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    new ExoDatabaseProvider(app));
        }
        return cache;
    }
}
