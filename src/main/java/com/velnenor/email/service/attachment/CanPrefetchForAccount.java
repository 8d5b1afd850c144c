package com.velnenor.email.service.attachment;

import android.util.LongSparseArray;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.mail.log.Elog;

import java.io.File;

public class CanPrefetchForAccount {
    final LongSparseArray<Long> cacheSizes = new LongSparseArray<>(2);
    private final AttachmentDownloadService.AccountManagerStub accountManagerStub;

    CanPrefetchForAccount(AttachmentDownloadService.AccountManagerStub manager) {
        this.accountManagerStub = manager;
    }

    /**
     * Returns whether prefetch is allowed for the specified account.
     * Should be called from a background thread as it accesses the file system.
     *
     * @param account account
     * @param cache   cache dir
     * @return {@code true} if the prefetch is allowed; {@code false} otherwise
     */
    public boolean canPrefetch(Account account, File cache) {
        // A null account is refused. Otherwise bit 0x100 of account.flags must be set.
        if (account == null) {
            return false;
        } else if ((account.flags & 0x100) == 0) {
            return false;
        } else {
            // Auto download is enabled
            // Check file system usage
            long totalSpace = cache.getTotalSpace();
            long freeSpace = cache.getUsableSpace();
            // With a 64 GB volume the threshold is 16 GB, so 10 GB usable refuses prefetch. With 2
            // accounts, each is limited to 8 GB of cache.
            float twentyFivePercentOfTotal = totalSpace * 0.25f;
            if (freeSpace < (long) twentyFivePercentOfTotal) {
                // File system is over 75% utilized
                return false;
            } else {
                // File system is below 75% utilized
                // Prefetch only if within limit
                long free =
                        (long) (twentyFivePercentOfTotal / accountManagerStub.getAccountCount());
                // A cached size at or below the limit is reused without rescanning. Only a missing
                // or over-limit entry triggers a new scan.
                Long used = cacheSizes.get(account.id);
                if (used == null || used > free) {
                    used = 0L;
                    // Sums only the files listed directly in cache. A null listing counts as 0
                    // bytes.
                    File[] files = cache.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            used += file.length();
                        }
                    }
                    cacheSizes.put(account.id, used);
                }
                if (used < free) {
                    return true;
                }
                Elog.verbose(AttachmentDownloadService.class, ">> Prefetch not allowed for account " + account.id + ";"
                        + "used " + used + ","
                        + "limit " + free);
                return false;
            }
        }
    }
}
