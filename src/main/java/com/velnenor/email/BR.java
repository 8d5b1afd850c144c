/*
 * Declares an empty public class BR with no members.
 */
package com.velnenor.email;

public class BR {
}
