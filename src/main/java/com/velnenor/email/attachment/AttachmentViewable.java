package com.velnenor.email.attachment;

/**
 * A screen that shows attachments. Opening one starts a viewer on top, so the screen counts as
 * stopped from then on.
 */
public interface AttachmentViewable {

    void setStopped();

    default void onAttachmentOpened() {
        setStopped();
    }
}
