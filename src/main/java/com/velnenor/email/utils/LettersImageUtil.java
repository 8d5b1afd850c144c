package com.velnenor.email.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.AnyThread;
import android.util.LruCache;

import com.velnenor.email.R;
import com.velnenor.generativeartwork.GenerativeArtWork;
import com.velnenor.generativeartwork.helper.OutputSymbols;
import com.velnenor.generativeartwork.helper.SymbolsUtils;
import com.velnenor.generativeartwork.layers.ArtisticLayer;
import com.velnenor.generativeartwork.layers.BackgroundLayer;
import com.velnenor.generativeartwork.layers.LayerType;
import com.velnenor.generativeartwork.settings.LetterBadgeSetup;

/**
 * Util class that generates letter images for sender and contact names.
 */
@AnyThread
public class LettersImageUtil {

    /**
     * Cache budget is 1 MiB = 1,048,576 bytes, counted by BitmapCache in allocated bytes. For
     * example, a 100x100 ARGB_8888 badge takes 40,000 bytes, so about 26 such badges fit.
     */
    private static final int CACHE_SIZE = (int) SizeUnit.MEGABYTES.toBytes(1);

    private LettersImageUtil(Context context) {
        badgeSize = context.getResources()
                .getDimensionPixelSize(R.dimen.message_view_header_badge_size);
        artWork = new GenerativeArtWork();
        artWork.init(context, 8, 8, 8, 8, 0, 0, badgeSize, badgeSize);
        BackgroundLayer backgroundLayer = (BackgroundLayer) artWork.getLayer(LayerType.BACKGROUND);
        artisticLayer = (ArtisticLayer) artWork.getLayer(LayerType.ARTISTIC);
        artisticLayer.addColorChangeListener(backgroundLayer);
        artWork.applySetup(new LetterBadgeSetup(context));
    }

    private static LettersImageUtil instance = null;

    private final LruCache<String, Bitmap> bitmapCache = new BitmapCache<>(CACHE_SIZE);
    private final int badgeSize;
    private final GenerativeArtWork artWork;
    private final ArtisticLayer artisticLayer;

    /**
     * Get the singleton instance of {@link LettersImageUtil}.
     *
     * @param context for providing resources.
     * @return instance, will not be null.
     */
    public static synchronized LettersImageUtil getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an activity.
            instance = new LettersImageUtil(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Get a letters bitmap based on sender name or email address.
     *
     * @param displayName The name to get letters from.
     * @param email The email address used if displayName is not suitable.
     * @return Finished bitmap.
     */
    public synchronized Bitmap getLetterBitmap(String displayName, String email) {
        // Name to get letters from.
        String name = displayName != null && displayName.length() >= 2 ? displayName : email;

        // The cache key is displayName when it has at least 2 characters, otherwise email. Lookups
        // are therefore shared by everyone with the same name, even across different addresses.
        Bitmap bitmap = bitmapCache.get(name);
        if (bitmap == null) {
            // Nothing cached, create new badge.
            OutputSymbols symbols = SymbolsUtils.getSymbols(displayName, null, email);

            // Each badge gets its own bitmap because the cached bitmap is returned to callers and
            // must not be drawn over later.
            bitmap = Bitmap.createBitmap(badgeSize, badgeSize, Bitmap.Config.ARGB_8888);
            // setSymbols and render change shared artWork state, which is why this method is
            // synchronized.
            artisticLayer.setSymbols(symbols);
            artWork.render(bitmap);

            bitmapCache.put(name, bitmap);
        }
        return bitmap;
    }
}
