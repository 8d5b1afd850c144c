package com.velnenor.emailcommon;

/**
 * An empty placeholder class.
 */
public class TasksProviderStub {
}
