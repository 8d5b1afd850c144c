package com.velnenor.email.attachment.resize;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class manages the lifespan of resized images by deleting them per resize request id
 */
public class ResizeCacheManager {

    private final Map<Long, List<String>> pendingFiles = new HashMap<>();
    private static ResizeCacheManager sInstance;

    private ResizeCacheManager() { }

    /**
     * Created lazily on first use. Synchronization ensures concurrent first calls share one
     * instance.
     */
    public static synchronized ResizeCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new ResizeCacheManager();
        }

        return sInstance;
    }

    /**
     * Delete all files that were added for a resize request id
     * @param requestId id of the resize request
     */
    public void deleteFilesFor(long requestId) {
        // The entry is removed before deleting, so a second call for the same id does nothing, and
        // failed deletes are not retried.
        List<String> files = pendingFiles.remove(requestId);
        if (files != null) {
            for (String file : files) {
                new File(file).delete();
            }
        }
    }

    /**
     * Add a file whose lifespan is bound to the provided resize request id
     * @param requestId id of the resize request
     * @param file path of the file
     */
    public void addFile(long requestId, String file) {
        // Each id's list is created on its first file. Adding the same path twice stores it twice;
        // the second delete of that path has no effect.
        List<String> files = pendingFiles.get(requestId);
        if (files == null) {
            files = new ArrayList<>();
            pendingFiles.put(requestId, files);
        }
        files.add(file);
    }
}
