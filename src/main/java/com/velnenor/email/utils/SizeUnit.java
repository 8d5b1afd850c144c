package com.velnenor.email.utils;

/**
 * Size unit definitions which loosely resemble {@link java.util.concurrent.TimeUnit}.
 */
public enum SizeUnit {
    BYTES {
        @Override
        public long toBytes(long size) {
            return size / 1;
        }

        /** Conversion does not care about remainders, if one occurs it will be discarded. */
        @Override
        public long fromBytes(long size) {
            // Despite the name, this and every fromBytes give megabytes from a size in this unit.
            // For example, 3,000,000 bytes gives 2, and the remainder is dropped.
            return size / (SizeUnit.MEGABYTES.toBytes(1) / SizeUnit.BYTES.toBytes(1));
        }
    },
    KILOBYTES {
        @Override
        public long toBytes(long size) {
            return size * 1024;
        }

        /** Conversion does not care about remainders, if one occurs it will be discarded. */
        @Override
        public long fromBytes(long size) {
            // Divides by 1,048,576 / 1,024 = 1,024, so 2,048 KB gives 2.
            return size / (SizeUnit.MEGABYTES.toBytes(1) / SizeUnit.KILOBYTES.toBytes(1));
        }
    },
    MEGABYTES {
        @Override
        public long toBytes(long size) {
            // size is long, so the product is a long; 1024*1024 is computed in int and fits.
            return size * (1024 * 1024);
        }

        /** Conversion does not care about remainders, if one occurs it will be discarded. */
        @Override
        public long fromBytes(long size) {
            return size / (SizeUnit.MEGABYTES.toBytes(1) / SizeUnit.MEGABYTES.toBytes(1));
        }
    },
    GIGABYTES {
        @Override
        public long toBytes(long size) {
            // 1024*1024*1024 = 2^30 still fits in int before widening. Going one factor higher
            // would overflow.
            return size * (1024 * 1024 * 1024);
        }

        @Override
        public long fromBytes(long size) {
            // Multiplies, since one gigabyte is 1,024 megabytes: 3 gives 3,072.
            return size * (SizeUnit.GIGABYTES.toBytes(1) / SizeUnit.MEGABYTES.toBytes(1));
        }
    };

    /**
     * Convert given size to number of bytes.
     *
     * @param size size to convert to bytes.
     * @return number of bytes represented by {@param size}.
     */
    public abstract long toBytes(long size);

    /**
     * Convert given size in this unit to number of megabytes.
     *
     * @param size size in this unit to convert.
     * @return number of megabytes represented by {@param size}.
     */
    public abstract long fromBytes(long size);
}
