package com.velnenor.email.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnenor.email.R;
import com.velnenor.mail.log.Elog;

/**
 * This is the email activity which shows a critical incident screen
 */
public class CriticalIncidentNotifier extends ThemedAppCompatActivity {

    /**
     * This static method will start the critical incident activity
     * @param context Entry point, this could be the Application context.
     */
    public static void start(final Context context) {
        Intent intent = new Intent(context, CriticalIncidentNotifier.class);
        // Allows starting from a non-activity context
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Finishing this activity keeps Back from returning to the error screen.
     */
    private void onDoneClicked(final View button) {
        Intent newActivity = new Intent(this, Welcome.class);
        startActivity(newActivity);
        finish();
    }

    private void initViews() {
        setTitle(getString(R.string.database_corrupted_dlg_title));
        Button doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(button -> CriticalIncidentNotifier.this.onDoneClicked(button));
    }

    @Override
    public ThemeStyle getThemeStyle() {
        // Shown in dialog style rather than as a full screen.
        return ThemeStyle.DIALOG;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Elog.error(CriticalIncidentNotifier.class, "Show critical incident error message!");
        setContentView(R.layout.critical_error_layout);
        // Must follow setContentView, or findViewById finds no done button.
        initViews();
    }
}
