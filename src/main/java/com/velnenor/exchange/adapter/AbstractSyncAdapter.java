package com.velnenor.exchange.adapter;

import android.content.ContentProviderOperation;

/**
 * Base of the sync adapters of the collections; holds the provider operation type that the sync
 * parsers queue and apply in batches.
 */
public abstract class AbstractSyncAdapter {

    /**
     * A provider operation to apply: either built already, or a builder that gets a back
     * reference (columnName to the result at offset) when the batch is built. A separator marks
     * where a too large batch may be split; it is not applied then.
     */
    public static class Operation {
        public final ContentProviderOperation operation;
        public final ContentProviderOperation.Builder builder;
        public final String columnName;
        public final int offset;
        public boolean separator;

        public Operation(ContentProviderOperation operation) {
            this.operation = operation;
            this.builder = null;
            this.columnName = null;
            this.offset = 0;
        }

        public Operation(ContentProviderOperation.Builder builder) {
            this(builder, null, 0);
        }

        public Operation(ContentProviderOperation.Builder builder, String columnName, int offset) {
            this.operation = null;
            this.builder = builder;
            this.columnName = columnName;
            this.offset = offset;
        }
    }
}
