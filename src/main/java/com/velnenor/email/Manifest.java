/*
 * Holds an empty permission class that declares no constants.
 */
package com.velnenor.email;

public final class Manifest {

    public static final class permission {
    }
}
