/*
 * Column names of the header table, used by HeaderUtils selections and inserts.
 */
package com.velnenor.emailcommon.provider;

public interface HeaderColumns {
    public static final String MESSAGE_KEY = "messageKey";
    public static final String NAME = "name";
    public static final String VALUE = "value";
}
