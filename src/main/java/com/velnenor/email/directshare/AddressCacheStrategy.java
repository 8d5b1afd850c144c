/*
 * Asks the address cache for at most eight rows by descending weight and turns them into
 * direct-share candidates. Each weight is divided by the first row's weight, so the top candidate
 * scores 1.0. A null or empty cursor yields an empty list.
 */
package com.velnenor.email.directshare;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.email.provider.AddressCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides direct share candidates based on the address cache.
 *
 */
public class AddressCacheStrategy implements DirectShareStrategy {
    /**
     * This column order fixes the cursor indexes used below: 0 is the name, 1 the address and 2
     * the weight.
     */
    private static final String[] PROJECTION = { "displayName", "address",
                                                "weight" };

    private float maxWeight = -1;

    @Override
    public List<DirectShareCandidate> getCandidates(Context context) {
        List<DirectShareCandidate> candidates = new ArrayList<DirectShareCandidate>(8);
        try (Cursor cursor = context.getContentResolver().query(AddressCache.CONTENT_URI, PROJECTION,
                null, null, "weight DESC LIMIT 8")) {
            if (cursor != null && cursor.moveToFirst()) {
                // Rows are sorted by weight descending, so the first row holds the maximum. If
                // that value is 0, maxWeight keeps its earlier value, which starts at -1.
                int maxWeightValue = cursor.getInt(2);
                if (maxWeightValue != 0) {
                    maxWeight = maxWeightValue;
                }
                do {
                    DirectShareCandidate candidate = new DirectShareCandidate(cursor.getString(0),
                            cursor.getString(1), normalizeWeight(cursor.getInt(2)));
                    candidates.add(candidate);
                } while (cursor.moveToNext());
            }
        }
        return candidates;
    }

    /**
     * Example: with a top weight of 40, weights 40 and 10 become 1.0 and 0.25.
     */
    private float normalizeWeight(int weight) {
        return weight / maxWeight;
    }
}
