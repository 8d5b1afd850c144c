/*
 * Lists each usage event type with its reported name and JSON version. AbstractIddEvent subclasses
 * read both from one entry here. Each entry is itself an IddEvent whose only parameter is
 * json_version, so an event with no extra data can be reported directly.
 */
package com.velnenor.email.idd.events;

import android.support.annotation.NonNull;

import com.google.common.collect.ImmutableMap;
import com.velnenor.email.idd.IddEvent;

import java.util.Map;

public enum IddEvents implements IddEvent {

    ACCOUNT_SELECTED ("account_selected", "1.0"),
    ACCOUNT_CREATED("account_created", "1.0"),
    SMIME_SETUP("smime_setup", "1.0"),
    SMIME_MESSAGE_SENT("smime_message_sent", "1.0"),
    DIRECT_REPLY_SENT("direct_reply_sent", "1.0"),
    TIPS_AND_TRICKS_STARTED("tips_and_tricks_started", "1.0"),
    MAIL_SCHEDULED("mail_scheduled", "1.0"),
    MAIL_UNSCHEDULED("mail_unscheduled", "1.0");

    private final String mType;
    private final String mJsonVersion;

    IddEvents(String type, String jsonVersion) {
        this.mType = type;
        this.mJsonVersion = jsonVersion;
    }

    @NonNull
    @Override
    public String getType() {
        return mType;
    }

    @NonNull
    @Override
    public Map getParameters() {
        return buildParameters();
    }

    @NonNull
    public ImmutableMap<String, Object> buildParameters() {
        return new ImmutableMap.Builder<String, Object>()
            .put("json_version", mJsonVersion)
            .build();
    }

    public String getJsonVersion() {
        return mJsonVersion;
    }

}
