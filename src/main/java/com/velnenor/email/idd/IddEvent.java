package com.velnenor.email.idd;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * An event to report: a non-null type plus parameters that are merged into the JSON.
 */
public interface IddEvent {

    /**
     * Gets the type of the event.
     *
     * @return the type.
     */
    @NonNull
    String getType();

    /**
     * Gets additional parameters to the event.
     *
     * @return the parameters.
     */
    @NonNull
    Map<String, Object> getParameters();
}
