package com.velnenor.emailcommon.service;

/**
 * Interruption controller for operations that nobody can cancel: it ignores both calls.
 */
public class NullInterruptionController extends IInterruptionController.Stub {

    public static final NullInterruptionController INSTANCE = new NullInterruptionController();

    private NullInterruptionController() {
    }

    @Override
    public void allowInterruption() {
    }

    @Override
    public void preventInterruption() {
    }
}
