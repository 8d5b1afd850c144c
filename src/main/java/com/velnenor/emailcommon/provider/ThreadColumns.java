/*
 * Declares an empty interface with no constants or methods to implement.
 */
package com.velnenor.emailcommon.provider;

public interface ThreadColumns {
}
