package com.velnenor.email.attachment;

import android.content.Context;

import com.velnenor.email.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The places that downloaded attachments (the temporary files of an account) can be kept: the
 * internal directory always, the SD card while one is present. The user's choice is the key
 * stored by the storage selection dialog.
 */
public final class AttachmentStorage {

    private AttachmentStorage() {
    }

    private static List<StorageLocation> getLocations(Context context) {
        List<StorageLocation> locations = new ArrayList<>();
        locations.add(new InternalStorageLocation());
        SdCardLocation card = new SdCardLocation(context);
        if (card.isAvailable(context)) {
            locations.add(card);
        }
        return locations;
    }

    /** Keys of the available locations, in the order of getStorageLabels. */
    public static String[] getStorageValues(Context context) {
        List<StorageLocation> locations = getLocations(context);
        String[] values = new String[locations.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = locations.get(i).getStorageKey(context);
        }
        return values;
    }

    public static String[] getStorageLabels(Context context) {
        List<StorageLocation> locations = getLocations(context);
        String[] labels = new String[locations.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = locations.get(i).getDisplayName(context);
        }
        return labels;
    }

    /** The chosen location's directory for the account; internal when the choice is missing. */
    public static File getCacheDirectory(Context context, long accountId) {
        String key = Preferences.getInstance(context).getAttachmentTempFilesLocation(context);
        for (StorageLocation location : getLocations(context)) {
            if (location.getStorageKey(context).equals(key)) {
                return location.getAttachmentFile(context, accountId);
            }
        }
        return new InternalStorageLocation().getAttachmentFile(context, accountId);
    }

    public static void deleteTemporaryFiles(Context context, long accountId) {
        for (StorageLocation location : getLocations(context)) {
            File[] files = listFiles(location.getAttachmentFile(context, accountId));
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static long getTemporaryFilesSize(Context context, long accountId) {
        long sum = 0;
        for (StorageLocation location : getLocations(context)) {
            for (File file : listFiles(location.getAttachmentFile(context, accountId))) {
                sum += file.length();
            }
        }
        return sum;
    }

    private static File[] listFiles(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        return files != null ? files : new File[0];
    }
}
