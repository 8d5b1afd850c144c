package com.velnenor.email.directshare;

import android.content.Context;

import java.util.List;

/**
 * Base interface to provide candidates to direct share.
 *
 */
public interface DirectShareStrategy {

    /**
     * Returns the candidates to offer. The list may be empty.
     */
    List<DirectShareCandidate> getCandidates(Context context);

}
