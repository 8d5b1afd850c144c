package com.velnenor.email;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.SparseIntArray;

/**
 * The ResourceHelper class provides the account colors defined in
 * the application's resources.
 * This class holds a singleton instance.
 */
public class ResourceHelper {

    /** Single instance of the class */
    private static ResourceHelper instance;

    /**
     * Keyed by the color's resource id; SparseIntArray keeps keys in ascending order, so
     * valueAt(i) follows resource-id order.
     */
    private final SparseIntArray colors;
    private final SparseIntArray lightColors;
    private final Paint[] paints;

    /**
     * Constructs a new instance.
     * @param context The context used to get the resources.
     */
    private ResourceHelper(final Context context) {
        Resources resources = context.getResources();

        TypedArray colorRes = resources
                .obtainTypedArray(R.array.combined_view_account_colors);
        TypedArray lightColorRes = resources
                .obtainTypedArray(R.array.combined_view_account_colors_light);
        colors = new SparseIntArray(colorRes.length());
        lightColors = new SparseIntArray(lightColorRes.length());
        // Indexed in resource-array order, one Paint per entry, so getPaint can hand out a shared
        // object without allocating.
        paints = new Paint[colorRes.length()];
        for (int i = 0; i < colorRes.length(); ++i) {
            int color = colorRes.getColor(i, -1);
            // Duplicate resource ids collapse into one entry, so colors.size() can be smaller than
            // colorRes.length().
            colors.put(colorRes.getResourceId(i, -1), color);
            Paint paint = new Paint();
            paint.setColor(color);
            paints[i] = paint;
        }
        for (int i = 0; i < lightColorRes.length(); ++i) {
            int lightColor = lightColorRes.getColor(i, -1);
            lightColors.put(lightColorRes.getResourceId(i, -1), lightColor);
        }
        // Both arrays are recycled only after every value has been copied out.
        colorRes.recycle();
        lightColorRes.recycle();
    }

    /**
     * Retrieves an instance of the ResourceHelper.
     * @param context The application context used to get related resources.
     * @return ResourceHelper instance.
     */
    public static synchronized ResourceHelper getInstance(final Context context) {
        // The first caller's context builds the instance; later contexts are ignored, and no
        // context is kept.
        if (instance == null) {
            instance = new ResourceHelper(context);
        }
        return instance;
    }

    /**
     * Returns which of the list of color value to use for an account.
     * @param accountId - the account id
     * @return array index in range [0, colors.length[
     */
    private int getColorIndex(final long accountId) {
        // Maps ids cyclically, e.g. with 8 colors: id 1 gives 0, id 9 gives 0, id 10 gives 1, id 0
        // gives abs(-1) = 1. An empty color array makes the modulo throw ArithmeticException.
        return Math.abs((int) ((accountId - 1) % colors.size()));
    }
    private int getLightColorIndex(final long accountId) {
        return Math.abs((int) ((accountId - 1) % lightColors.size()));
    }

    /**
     * Gets the dynamically assigned light color for an account Id.
     * @param accountId The account id
     * @return account color resource id
     */
    public int getLightColor(final long accountId) {
        // Returns the key, i.e. the resource id, not the color value.
        return lightColors.keyAt(getLightColorIndex(accountId));
    }
    /**
     * Gets the dynamically assigned color for an account Id.
     * @param accountId The account id
     * @param context   The application context used to get related resources.
     * @return account color value
     */
    public int getAccountColor(final long accountId,final Context context) {
        int color;
        Preferences prefs = Preferences.getInstance(context);
        // The preference is read on every call, so a change takes effect without rebuilding the
        // singleton.
        if (!prefs.useLightAccountColors()) {
            color = colors.valueAt(getColorIndex(accountId));
        } else {
            color = lightColors.valueAt(getLightColorIndex(accountId));
        }
        return color;
    }

    /**
     * Gets the dynamically assigned color Paint for an account Id.
     * @param accountId The account id
     * @return account color Paint
     */
    public Paint getPaint(final long accountId) {
        return paints[getColorIndex(accountId)];
    }
}
