package com.velnenor.email.idd.events;

import android.support.annotation.NonNull;

import com.google.common.collect.ImmutableMap;
import com.velnenor.email.idd.IddEvent;

import java.util.Map;

/**
 * Use as base class for different events, extend and override addParameters to provide parameters.
 */
public abstract class AbstractIddEvent implements IddEvent {
    private final IddEvents eventType;

    public AbstractIddEvent(IddEvents eventType) {
        this.eventType = eventType;
    }

    @Override
    @NonNull
    public String getType() {
        return eventType.getType();
    }

    /**
     * Extend to add parameters, use builder to add them.
     */
    protected void addParameters(@NonNull ImmutableMap.Builder<String, Object> builder) {
        // No parameters, ignore
    }

    /**
     * Returns the parameters; the json version is added automatically.
     */
    @Override
    @NonNull
    public final Map<String, Object> getParameters() {
        ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<>();
        // Added before subclass parameters. A subclass putting json_version again makes build
        // throw IllegalArgumentException.
        builder.put("json_version", eventType.getJsonVersion());
        // The builder throws NullPointerException on null values, so subclass parameters must be
        // non-null.
        addParameters(builder);
        return builder.build();
    }
}
