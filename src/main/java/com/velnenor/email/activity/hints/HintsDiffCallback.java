/*
 * Diff callback for hint lists in which both the item check and the content check end in
 * HintItemModel.equals through crossed helper pairs, so equal items are always reported as having
 * the same content.
 */
package com.velnenor.email.activity.hints;

import com.velnenor.email.utils.ListDiffCallback;

import java.util.List;

class HintsDiffCallback extends ListDiffCallback {
    HintsDiffCallback(List oldList, List newList) {
        super(oldList, newList);
    }

    protected boolean isSameHint(Hints.HintItemModel item1, Hints.HintItemModel item2) {
        return item1.equals(item2);
    }

    @Override
    protected boolean compareItems(Object item1, Object item2) {
        return isSameContent((Hints.HintItemModel) item1, (Hints.HintItemModel) item2);
    }

    protected boolean isSameContent(Hints.HintItemModel item1, Hints.HintItemModel item2) {
        return item1.equals(item2);
    }

    @Override
    protected boolean compareContents(Object item1, Object item2) {
        return isSameHint((Hints.HintItemModel) item1, (Hints.HintItemModel) item2);
    }
}
