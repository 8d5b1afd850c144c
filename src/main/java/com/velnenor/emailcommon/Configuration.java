/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package com.velnenor.emailcommon;

public class Configuration {
}
