package com.velnenor.emailcommon.mail;

import java.util.ArrayList;

/**
 * A body made of several parts, such as multipart/mixed or multipart/signed.
 */
public abstract class Multipart implements Body {
    protected final ArrayList<BodyPart> mParts = new ArrayList<BodyPart>();

    public void addBodyPart(BodyPart part) {
        mParts.add(part);
    }

    public BodyPart getBodyPart(int index) {
        return mParts.get(index);
    }

    public int getCount() {
        return mParts.size();
    }
}
