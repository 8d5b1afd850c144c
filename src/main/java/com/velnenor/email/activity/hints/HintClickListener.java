/*
 * Receives a hint's model when its view is clicked or dismissed.
 */
package com.velnenor.email.activity.hints;

public interface HintClickListener {
    void onHintClicked(Hints.HintItemModel item);

    void onHintDismissed(Hints.HintItemModel item);
}
