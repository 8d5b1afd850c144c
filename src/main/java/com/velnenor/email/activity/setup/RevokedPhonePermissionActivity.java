/*
 * Shows a permission screen whose single button opens this app's details page in system settings,
 * or the general applications settings list when no activity handles that intent. In onStart the
 * header height and item margins are taken from one of two dimension sets, chosen by whether the
 * activity is in multi-window mode. A later change of that mode recreates the activity, so onStart
 * runs again and applies the matching set.
 */
package com.velnenor.email.activity.setup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.UiUtilities;

/**
 * Recoverable error by enabling phone permission.
 */
public class RevokedPhonePermissionActivity extends ThemedAppCompatActivity
        implements View.OnClickListener {

    /**
     * Mode seen in the last onStart, compared against each mode-change callback.
     */
    private boolean isMultiWindow;

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NO_ACTION_BAR;
    }

    @Override
    public void onClick(View v) {
        try {
            // If no activity can open the details page, the broader applications settings list is
            // opened instead.
            startActivity(Utilities.createAppDetailsIntent(getPackageName()));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        ((Button) findViewById(R.id.button)).setOnClickListener(this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Recreating re-runs onStart, which reapplies the sizes for the new mode; when the mode is
        // unchanged, nothing is rebuilt.
        if (isInMultiWindowMode != isMultiWindow) {
            recreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isMultiWindow = UiUtilities.isInMultiWindow(this);

        int marginStart;
        int marginEnd;
        int headerHeight;

        Resources resources = getResources();
        // The _mw dimensions are the multi-window set.
        if (!isMultiWindow) {
            marginStart = (int) resources.getDimension(R.dimen.permission_item_margin_start);
            marginEnd = (int) resources.getDimension(R.dimen.permission_item_margin_end);
            headerHeight = (int) resources.getDimension(R.dimen.revoke_phone_permission_header_height);
        } else {
            marginStart = (int) resources.getDimension(R.dimen.permission_item_margin_start_mw);
            marginEnd = (int) resources.getDimension(R.dimen.permission_item_margin_end_mw);
            headerHeight = (int) resources.getDimension(R.dimen.revoke_phone_permission_header_height_mw);
        }

        ViewGroup headerContainer = (ViewGroup) findViewById(R.id.permission_header_container);
        ViewGroup.LayoutParams headerContainerParams = headerContainer.getLayoutParams();
        headerContainerParams.height = headerHeight;
        // The changed params are set back on the view so the new height takes effect.
        headerContainer.setLayoutParams(headerContainerParams);

        LinearLayout permissionItem = (LinearLayout)findViewById(R.id.permission_item);
        LinearLayout.LayoutParams permissionItemParams =
                (LinearLayout.LayoutParams) permissionItem.getLayoutParams();
        permissionItemParams.setMarginStart(marginStart);
        permissionItemParams.setMarginEnd(marginEnd);
        permissionItem.setLayoutParams(permissionItemParams);
    }
}
