package com.velnenor.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.email.R;

/**
 * Shows the client certificate alias chosen for a server and a button that asks the host to
 * pick one (through the certificate requestor) or removes the chosen one.
 */
public class CertificateSelector extends LinearLayout implements View.OnClickListener {

    /** The screen that can start the certificate picker. */
    public interface HostCallback {
        void onCertificateRequested();
    }

    private final TextView mAliasView;
    private final Button mButton;
    private HostCallback mHost;
    private String mAlias;

    public CertificateSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mAliasView = new TextView(context);
        addView(mAliasView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mButton = new Button(context);
        mButton.setOnClickListener(this);
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setCertificate(null);
    }

    public void setHostActivity(HostCallback host) {
        mHost = host;
    }

    public void setCertificate(String alias) {
        mAlias = alias;
        mAliasView.setText(alias != null ? alias
                : getContext().getString(R.string.certificate_selector_none));
        mButton.setText(alias != null ? R.string.certificate_selector_remove
                : R.string.certificate_selector_select);
    }

    public String getCertificate() {
        return mAlias;
    }

    @Override
    public void onClick(View v) {
        if (mAlias != null) {
            setCertificate(null);
        } else if (mHost != null) {
            mHost.onCertificateRequested();
        }
    }
}
