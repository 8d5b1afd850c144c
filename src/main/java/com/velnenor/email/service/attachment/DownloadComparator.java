package com.velnenor.email.service.attachment;

import java.util.Comparator;

class DownloadComparator implements Comparator {
    public int compareRequests(DownloadRequest req1, DownloadRequest req2) {
        // Requests with a numerically higher priority sort after lower ones;
        // with equal priority, the later request sorts first.
        if (req1.priority != req2.priority) {
            // Priority 0 sorts before priority 1. At equal priority, requestTime 200 sorts before
            // 100.
            if (req1.priority > req2.priority) {
                return 1;
            } else {
                return -1;
            }
        } else if (req1.requestTime == req2.requestTime) {
            return 0;
        } else if (req1.requestTime > req2.requestTime) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override

    public int compare(Object obj1, Object obj2) {
        // Arguments that are not DownloadRequest throw ClassCastException.
        return compareRequests((DownloadRequest) obj1, (DownloadRequest) obj2);
    }
}
