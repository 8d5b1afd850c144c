/*
 * Answers the share sheet's request for direct-share targets. Candidates come from the
 * address-cache strategy, and each becomes a target that opens MessageCompose with the candidate's
 * address preset. The componentName and filter arguments are not read, so every request gets the
 * same list.
 */
package com.velnenor.email.directshare;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import com.velnenor.email.activity.ContactStatusLoader;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.mail.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides direct share targets to send e-mails quickly.
 *
 * @see ChooserTargetService
 */
public class EmailChooserTargetService extends ChooserTargetService {

    private DirectShareStrategy strategy = new AddressCacheStrategy();
    private ComponentName targetComponent;

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName componentName, IntentFilter filter) {
        List<ChooserTarget> targets = new ArrayList<>(8);
        // Set before the loop because createChooserTarget reads this field for every target.
        targetComponent = new ComponentName(getPackageName(), MessageCompose.class.getCanonicalName());
        for (DirectShareCandidate candidate : strategy.getCandidates(getBaseContext())) {
            targets.add(createChooserTarget(candidate));
        }
        return targets;
    }

    private ChooserTarget createChooserTarget(DirectShareCandidate candidate) {
        Bundle bundle = new Bundle();
        // EXTRA_EMAIL takes an array of recipients; here it holds only the candidate's address.
        bundle.putStringArray(Intent.EXTRA_EMAIL, new String[] { candidate.getAddress() });
        ContactStatusLoader.Result contactResult = ContactStatusLoader
                .getContactResult(this, candidate.getAddress(), candidate.getDisplayName());
        // The chooser score is the normalized weight from the strategy, and the icon is the
        // contact avatar cropped to a circle.
        return new ChooserTarget(candidate.getDisplayName(),
                Icon.createWithBitmap(BitmapUtil.toCircularBitmap(contactResult.avatar)),
                candidate.getWeight(), targetComponent, bundle);
    }
}
