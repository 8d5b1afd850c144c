package com.velnenor.email.provider;

import android.content.ContentValues;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.velnenor.emailcommon.provider.EmailContent;

import java.util.List;

/**
 * A bitwise operation to change the value of a flags column
 * for one or more rows in a specified table.
 * This operation can add new bits without changing the remaining bits,
 * and remove bits without changing the remaining bits.
 */
public final class BitwiseOperation {
    private static final String uriTemplate = EmailContent.BASE_URI + "/%s/%s/%s/%s/%s";

    private static final ContentValues placeholderValues = new ContentValues();

    static {
        placeholderValues.put("dummy", "value");
    }

    private final String operation;
    private final long flags;
    private final String table;
    private final String column;
    private final String encodedWhere;

    @VisibleForTesting
    BitwiseOperation(String operation, long flags,
            String table, String column, String encodedWhere) {
        this.operation = operation;
        this.flags = flags;
        this.table = table;
        this.column = column;
        this.encodedWhere = Uri.encode(encodedWhere);
    }

    /**
     * Creates a Builder for creating instances of {@code BitwiseOperation}.
     * @param flags The flags used in the operation.
     * @return A Builder for a {@code BitwiseOperation} which that adds values
     *         to an existing flags.
     */
    public static Builder addFlags(long flags) {
        return new Builder("addFlags", flags);
    }

    /**
     * Creates a Builder for creating instances of {@code BitwiseOperation}.
     * @param flags The flags used in the operation.
     * @return A Builder for a {@code BitwiseOperation} which that removes
     *         values from an existing flags.
     */
    public static Builder removeFlags(long flags) {
        return new Builder("removeFlags", flags);
    }

    public Uri toUri() {
        return Uri.parse(String.format(uriTemplate, operation, table, column, flags, encodedWhere));
    }

    /**
     * Parses a Uri created by {@link #toUri()} back into the SQL statement
     * to execute, together with its table and where clause.
     */
    static BitwiseProviderOperation fromUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        final String expression;
        switch (pathSegments.get(0)) {
            case "addFlags":
                expression = "UPDATE %1$s SET %2$s=(%2$s|%3$s) WHERE %4$s";
                break;
            case "removeFlags":
                expression = "UPDATE %1$s SET %2$s=(%2$s&(~%3$s)) WHERE %4$s";
                break;
            default:
                throw new IllegalArgumentException("Uri doesn't contain necessary path. " +
                        "Either addFlags or removeFlags. Uri was: " + uri);
        }

        final String table = pathSegments.get(1);
        final String column = pathSegments.get(2);
        final long flags = Long.parseLong(pathSegments.get(3));
        final String whereClause = pathSegments.get(4);

        final String sql = String.format(expression, table, column, flags, whereClause);

        return new BitwiseProviderOperation(sql, table, whereClause);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BitwiseOperation that = (BitwiseOperation) o;

        if (flags != that.flags) return false;
        if (!operation.equals(that.operation)) return false;
        if (!table.equals(that.table)) return false;
        if (!column.equals(that.column)) return false;
        return encodedWhere.equals(that.encodedWhere);

    }

    @Override
    public int hashCode() {
        int result = operation.hashCode();
        result = 31 * result + (int) (flags ^ (flags >>> 32));
        result = 31 * result + table.hashCode();
        result = 31 * result + column.hashCode();
        result = 31 * result + encodedWhere.hashCode();
        return result;
    }

    public static final class Builder {
        final String operation;
        final long flags;
        private String table;
        private String column;
        private String whereClause;

        @VisibleForTesting
        Builder(@NonNull String operation, long flags) {
            this.operation = Preconditions.checkNotNull(operation);
            this.flags = flags;
        }

        public Uri buildUri() {
            return build().toUri();
        }

        public Builder column(@NonNull String column) {
            this.column = Preconditions.checkNotNull(column);
            return this;
        }

        public Builder table(@NonNull String table) {
            this.table = Preconditions.checkNotNull(table);
            return this;
        }

        @VisibleForTesting
        BitwiseOperation build() {
            return new BitwiseOperation(operation, flags, table, column, whereClause);
        }

        public Builder whereClause(@NonNull String whereClause) {
            this.whereClause = Preconditions.checkNotNull(whereClause);
            return this;
        }
    }

    static class BitwiseProviderOperation {
        String uri;
        String table;
        String whereClause;

        public BitwiseProviderOperation(String uri, String table, String whereClause) {
            this.uri = uri;
            this.table = table;
            this.whereClause = whereClause;
        }
    }
}
