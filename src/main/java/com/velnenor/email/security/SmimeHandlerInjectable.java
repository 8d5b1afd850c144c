package com.velnenor.email.security;

/**
 * This class is a way to inject smime handler.
 */
public class SmimeHandlerInjectable extends SmimeHandler {
    /**
     * All three collaborators are passed as null. The protected constructor means only subclasses
     * can create instances.
     */
    protected SmimeHandlerInjectable() {
        super(null, null, null);
    }
}
