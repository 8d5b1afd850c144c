/*
 * Shows a name, an avatar and contact actions for one email address. start packs the address,
 * account id and display name into the intent. onCreate reads them, inflates the content view
 * without attaching it, and then either restores previously loaded data from saved state or asks
 * AddressMetaInfoFetcher to look up the phonebook and GAL. The fetcher reports back through
 * onMetaInfoResult, and only the GAL result marks loading as complete, binds the views and swaps
 * the progress indicator for the content. Every contact action, and a tap on the container,
 * finishes the activity.
 */
package com.velnenor.email;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.email.activity.AddressMetaInfoFetcher;
import com.velnenor.email.activity.ContactStatusLoader;
import com.velnenor.email.activity.GalContactLookupTask;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.view.CircularImageView;
import com.velnenor.emailcommon.mail.Address;

/**
 * Email address info screen
 */
public class EmailAddressMetaInfoActivity extends ThemedAppCompatActivity
        implements AddressMetaInfoFetcher.MetaInfoCallback {

    /**
     * Taken from the intent. Its bare address is what gets looked up, and it is what addToContacts
     * uses.
     */
    private Address address;
    private String displayName;

    private ViewGroup progressContainer;
    private ViewGroup metaInfoContainer;
    private ViewGroup contentView;

    private AddressMetaInfoFetcher metaInfoFetcher;
    private Handler handler;

    /**
     * True only after a GAL lookup returned a non-null bundle. It decides which contact actions
     * bindContactActions offers.
     */
    private boolean hasGalInfo;

    /**
     * The phonebook lookup result. It must be set before populateViews, because bindAvatar and
     * bindContactActions read it without a null check.
     */
    private ContactStatusLoader.Result contactStatus;

    private Bundle galBundle;

    /**
     * Set when the GAL result arrives, or restored from saved state. Only when it is true is state
     * saved, and only then does onCreate skip the fetch.
     */
    private boolean fullyLoaded;

    public static void start(Activity callingActivity, Address address, long accountId,
                             String displayName) {
        // A null caller is ignored and nothing is started.
        if (callingActivity == null) {
            return;
        }

        // These extra keys must match the ones read back in onCreate.
        Intent intent = new Intent(callingActivity, EmailAddressMetaInfoActivity.class);
        intent.putExtra("emailaddress", address);
        intent.putExtra("accountId", accountId);
        intent.putExtra("displayName", displayName);
        callingActivity.startActivity(intent);
    }

    private void populateViews(ViewGroup container) {
        bindName(container);
        bindContactActions(container);
    }

    private void addToContacts(Address address) {
        // A mailto URI for the bare address lets the contacts app find an existing contact or
        // offer to create one.
        final Uri mailUri = Uri.fromParts("mailto", address.getAddress(), null);
        final Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, mailUri);
        intent.putExtra(ContactsContract.Intents.EXTRA_CREATE_DESCRIPTION,
                address.toString());
        final String displayName = address.getPersonal();
        // The personal name is added as the new contact's name only when it is non-empty.
        if (!TextUtils.isEmpty(displayName)) {
            intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, displayName);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
    }

    private void showContent(boolean async) {
        // The async path posts to the handler created in onCreate, so the view changes run on the
        // thread that created that handler, whatever thread the callback arrived on.
        if (async) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressContainer.setVisibility(View.GONE);
                    // contentView was inflated with attachToRoot false, so it appears on screen
                    // only after this addView.
                    metaInfoContainer.addView(contentView);
                }
            });
        } else {
            progressContainer.setVisibility(View.GONE);
            metaInfoContainer.addView(contentView);
        }
    }

    private boolean restoreState(Bundle savedInstanceState) {
        // A missing key reads as false, which makes onCreate fetch everything again.
        final boolean fullyLoaded = savedInstanceState.getBoolean("fullyLoaded");
        if (fullyLoaded) {
            final Bitmap pbAvatar = savedInstanceState.getParcelable("pbAvatar");
            final int pbPresence = savedInstanceState.getInt("pbPresence");
            final Uri pbUri = savedInstanceState.getParcelable("pbUri");
            contactStatus = new ContactStatusLoader.Result(pbAvatar, pbPresence, pbUri);

            // hasGalInfo is saved only when true. If it is absent it reads back as false, and
            // galBundle stays null.
            hasGalInfo = savedInstanceState.getBoolean("hasGalInfo");
            if (hasGalInfo) {
                galBundle = savedInstanceState.getBundle("gal_bundle");
            }
        }
        return fullyLoaded;
    }

    private void bindAvatar(ViewGroup container) {
        final CircularImageView avatarView = (CircularImageView) container.findViewById(R.id.meta_avatar);
        // Keeps the layout's default image when no avatar was found.
        if (contactStatus.avatar != null) {
            avatarView.setImageBitmap(contactStatus.avatar);
        }
    }

    private void bindName(ViewGroup container) {
        bindAvatar(container);

        final TextView nameView = (TextView) container.findViewById(R.id.meta_name);
        nameView.setText(displayName);
    }

    private void bindContactActions(ViewGroup container) {
        final ViewGroup showInContactsLayout =
                (ViewGroup) container.findViewById(R.id.show_in_contacts_layout);
        final ViewGroup addToContactsLayout =
                (ViewGroup) container.findViewById(R.id.add_to_contacts_layout);

        // There are three outcomes. A phonebook contact shows only the show-in-contacts action.
        // Otherwise GAL data shows both actions, backed by the GAL bundle. With neither, only
        // add-to-contacts is shown, and it builds its own insert intent.
        if (contactStatus.contactLookupUri != null) {
            showInContactsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start the quick contact after a short delay and block further clicks
                    // while this activity finishes.
                    showInContactsLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 500 ms after the tap, on the view's message queue, with
                            // showInContactsLayout as the anchor for the quick contact window.
                            ContactsContract.QuickContact.showQuickContact(EmailAddressMetaInfoActivity.this, showInContactsLayout, contactStatus.contactLookupUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
                        }
                    }, 500);
                    showInContactsLayout.setEnabled(false);
                    finish();
                }
            });
            showInContactsLayout.setVisibility(View.VISIBLE);
        } else {
            View.OnClickListener listener;
            if (hasGalInfo) {
                showInContactsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show the GAL contact after a short delay and block further clicks
                        showInContactsLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The URI is read from the GAL bundle under bundle_gal_contact_uri
                                // when the delayed task runs, not when the listener is set.
                                Uri contactUri = galBundle.getParcelable("bundle_gal_contact_uri");
                                ContactsContract.QuickContact.showQuickContact(EmailAddressMetaInfoActivity.this, showInContactsLayout, contactUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
                            }
                        }, 500);
                        showInContactsLayout.setEnabled(false);
                        finish();
                    }
                });
                showInContactsLayout.setVisibility(View.VISIBLE);

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Start the add contact activity after a short delay and block further clicks
                        addToContactsLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The insert intent is built from galBundle by
                                // GalContactLookupTask at click time.
                                final Intent intent = GalContactLookupTask.buildInsertContactIntent(galBundle);
                                startActivity(intent);
                            }
                        }, 500);

                        addToContactsLayout.setEnabled(false);
                        finish();
                    }
                };
            } else {
                // Without phonebook or GAL data, the add action goes straight to addToContacts and
                // finishes, with no delay and no disabling of the view.
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToContacts(address);
                        finish();
                    }
                };
            }
            addToContactsLayout.setOnClickListener(listener);
            addToContactsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMetaInfoResult(AddressMetaInfoFetcher.MetaInfoCallback.Type type, Object result) {
        // The code expects PHONEBOOK before GAL, because the GAL branch binds views that read
        // contactStatus.
        switch (type) {
            case PHONEBOOK:
                contactStatus = (ContactStatusLoader.Result) result;
                break;
            case GAL:
                // A null result means nothing was found in GAL.
                if (result != null) {
                    galBundle = (Bundle) result;
                    hasGalInfo = true;
                }
                // Loading counts as complete even when GAL found nothing, so the screen then shows
                // phonebook data alone.
                fullyLoaded = true;
                populateViews(contentView);
                // Uses the posted path, so the visibility change and addView go through the
                // handler.
                showContent(true);
                break;
        }
    }

    @Override
    public ThemedAppCompatActivity.ThemeStyle getThemeStyle() {
        // A transparent theme with no animation. The container tap set up in onCreate dismisses
        // the screen.
        return ThemedAppCompatActivity.ThemeStyle.TRANSPARENT_NO_ANIM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoaderManager.enableDebugLogging(true);

        setContentView(R.layout.address_meta_info);

        final Intent intent = getIntent();
        address = intent.getParcelableExtra("emailaddress");
        displayName = intent.getStringExtra("displayName");
        // Reads as -1 when the extra is absent, and is passed to the fetcher unchanged.
        final long accountId = intent.getLongExtra("accountId", -1);

        metaInfoContainer = (ViewGroup) findViewById(R.id.meta_info_container);
        // Tapping the container area dismisses the screen.
        metaInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressContainer = (ViewGroup) findViewById(R.id.address_meta_progress_container);
        // Inflated against metaInfoContainer for its layout parameters but not attached;
        // showContent attaches it later.
        contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.address_meta_info_content, metaInfoContainer, false);

        metaInfoFetcher = new AddressMetaInfoFetcher(this);

        handler = new Handler();

        // if there is something in the savedInstanceState
        // and all data was got before the config change
        // that data should be populated on the layout
        if (savedInstanceState != null) {
            // restoreState returns false when the data was not fully loaded before the activity
            // was recreated.
            fullyLoaded = restoreState(savedInstanceState);
        }
        // Restored data is shown at once, without posting. Otherwise the lookup starts again from
        // scratch.
        if (fullyLoaded) {
            populateViews(contentView);
            showContent(false);
        }
        else {
            metaInfoFetcher.fetch(this, getSupportLoaderManager(), address.getAddress(),
                    accountId, displayName);
        }
    }

    @Override
    protected void onDestroy() {
        // The fetcher is released on every destroy, including configuration changes. A recreated
        // activity either restores from saved state or fetches again.
        metaInfoFetcher.release();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving only after the GAL result means that a rotation during loading discards partial
        // results and fetches again.
        if (fullyLoaded) {
            outState.putBoolean("fullyLoaded", fullyLoaded);
            outState.putParcelable("pbAvatar", contactStatus.avatar);
            outState.putInt("pbPresence", contactStatus.presenceIconResId);
            outState.putParcelable("pbUri", contactStatus.contactLookupUri);

            if (hasGalInfo) {
                outState.putBoolean("hasGalInfo", hasGalInfo);
                outState.putBundle("gal_bundle", galBundle);
            }
        }

        super.onSaveInstanceState(outState);
    }
}
