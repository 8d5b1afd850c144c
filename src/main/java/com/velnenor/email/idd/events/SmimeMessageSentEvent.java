/*
 * Usage event for a sent S/MIME message, recording whether it was signed, encrypted or both. The
 * enum's toString supplies the text sent as smime_message_type, so renaming a constant does not
 * change the reported value.
 */
package com.velnenor.email.idd.events;

import android.support.annotation.NonNull;

import com.google.common.collect.ImmutableMap;

public class SmimeMessageSentEvent extends AbstractIddEvent {
    private final SmimeMessageType messageType;

    public enum SmimeMessageType {
        SIGNED("Signed"),
        ENCRYPTED("Encrypted"),
        SIGNED_ENCRYPTED("Signed_Encrypted");

        private final String mode;

        SmimeMessageType(String mode) {
            this.mode = mode;
        }

        @Override
        public String toString() {
            return mode;
        }
    }

    public SmimeMessageSentEvent(SmimeMessageType messageType) {
        super(IddEvents.SMIME_MESSAGE_SENT);
        this.messageType = messageType;
    }

    @Override
    protected void addParameters(@NonNull ImmutableMap.Builder<String, Object> builder) {
        // A null message type throws NullPointerException here when the parameters are built.
        builder.put("smime_message_type", this.messageType.toString());
    }
}
