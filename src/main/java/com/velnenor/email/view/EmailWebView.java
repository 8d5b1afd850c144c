package com.velnenor.email.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.velnenor.email.AttachmentInfo;
import com.velnenor.email.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link WebView} customized for Email.
 */
public class EmailWebView extends WebView implements MenuItem.OnMenuItemClickListener,
        MessageScrollView.Touchable {

    private OnImageAction mOnImageAction;
    private OnHyperlinkLongPressAction mOnHyperlinkLongPressAction;
    private ActionMode mContextualAction;
    private boolean mTouched;

    private final Map<String, AttachmentInfo> mInlineAttachments =
            new HashMap<String, AttachmentInfo>();

    /**
     * Custom OnLongClickListener interface for images in the Email application.
     */
    public interface OnImageAction {

        /**
         * Called when the picture should be saved.
         *
         * @param info The AttachmentInfo representing the picture.
         */
        void onSaveImage(AttachmentInfo info);

        /**
         * Called when the picture should be saved.
         *
         * @param url The URL of the picture.
         */
        void onSaveImage(URL url);

        /**
         * Called if the picture should be viewed.
         *
         * @param info The AttachmentInfo representing the picture.
         */
        void onViewImage(AttachmentInfo info);

        /**
         * Called if the picture should be viewed.
         *
         * @param url The URL of the picture.
         */
        void onViewImage(URL url);
    }

    /**
     * Custom OnLongClickListener interface for hyperlinks in the Email application.
     */
    public interface OnHyperlinkLongPressAction {

        /**
         * Called when the hyperlink should be shared.
         *
         * @param link The hyperlink to share.
         */
        void onShareEmail(String link);

        /**
         * Called when the hyperlink should be copied to the clipboard.
         *
         * @param link The hyperlink to copy.
         */
        void onCopyHyperlinkToClipboard(String link);

        /**
         * Called when the hyperlink should be opened.
         *
         * @param link The hyperlink to open.
         */
        void onOpenLink(String link);
    }

    /**
     * Menu item id for context menu: Save image.
     */
    public static final int ID_SAVE_IMAGE = 0;

    /**
     * Menu item id for context menu: View image.
     */
    public static final int ID_VIEW_IMAGE = 1;

    /**
     * Menu item id for context menu: Share email.
     */
    public static final int ID_EMAIL_SEND = 2;

    /**
     * Menu item id for context menu: Copy hyperlink to clipboard.
     */
    public static final int ID_HYPERLINK_COPY = 3;

    /**
     * Menu item id for context menu: Open link.
     */
    public static final int ID_URL_OPEN = 4;

    /**
     * Constructor.
     * @param context The Context that this WebView is running in.
     */
    public EmailWebView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context The Context the view is running in, through which it can access the current
     * theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public EmailWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context The Context the view is running in, through which it can access the current
     * theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style
     * resource that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public EmailWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds a menu that depends on what was hit. Images get Save and View, email addresses get
     * Send and Copy, and links get Open and Copy. Any other hit type leaves the menu empty.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        MenuItem item = null;
        HitTestResult result = getHitTestResult();
        if (result != null
                && (result.getType() == HitTestResult.IMAGE_TYPE
                || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            // An image counts as an inline attachment only when the hit extra equals a content id
            // registered with addAttachmentInfo. Otherwise it is treated as a URL.
            AttachmentInfo info = getInfo();
            URL url = getHitUrl();
            String header = null;
            boolean isSaveImageDisabled = false;
            if (info != null) {
                header = info.fileName;
                isSaveImageDisabled = info.isSaveDisabled();
            } else {
                if (url != null) {
                    // URL.getFile keeps the query string, so only the part before the first '?' is
                    // used. For example, "/img/a.png?w=10" becomes "/img/a.png". The '?' is
                    // escaped because split takes a regex.
                    header = url.getFile().split("\\?")[0];
                }
            }
            // An image that has no matching attachment and whose extra does not parse as a URL
            // gets no menu at all.
            if (header == null) {
                // cannot build menu with null header
                return;
            }
            menu.setHeaderTitle(header);
            item = menu.add(0, ID_SAVE_IMAGE, 0, R.string.message_view_attachment_save_action);
            item.setOnMenuItemClickListener(this);
            // Save stays in the menu but is greyed out when the attachment disallows saving.
            item.setEnabled(!isSaveImageDisabled);
            item = menu.add(0, ID_VIEW_IMAGE, 1, R.string.message_view_attachment_view_action);
        } else if (result != null) {
            switch (result.getType()) {
                case HitTestResult.EMAIL_TYPE:
                    String email = result.getExtra();
                    if (email == null) {
                        // cannot build menu without target
                        return;
                    }
                    menu.setHeaderTitle(email);
                    item = menu.add(0, ID_EMAIL_SEND, 0,
                            R.string.message_view_email_send_action);
                    item.setOnMenuItemClickListener(this);
                    item = menu.add(0, ID_HYPERLINK_COPY, 1,
                            R.string.message_view_hyperlink_copy_action);
                    break;
                case HitTestResult.SRC_ANCHOR_TYPE:
                    String url = result.getExtra();
                    if (url == null) {
                        // cannot build menu without target
                        return;
                    }
                    menu.setHeaderTitle(url);
                    item = menu.add(0, ID_URL_OPEN, 0, R.string.message_view_link_open_action);
                    item.setOnMenuItemClickListener(this);
                    item = menu.add(0, ID_HYPERLINK_COPY, 1,
                            R.string.message_view_hyperlink_copy_action);
                    break;
                default:
                    // Do nothing (void compiler warnings)
                    break;
            }
        }
        // The last item added in each branch is still without a listener at this point. Items
        // added earlier set their own listener when they are added.
        if (item != null) {
            item.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Sets a custom OnImageAction.
     *
     * @param action OnImageAction
     */
    public void setOnImageAction(OnImageAction action) {
        mOnImageAction = action;
    }

    /**
     * Sets a custom OnHyperlinkLongPressAction.
     *
     * @param action OnHyperlinkLongPressAction
     */
    public void setOnHyperlinkLongPressAction(OnHyperlinkLongPressAction action) {
        mOnHyperlinkLongPressAction = action;
    }

    /**
     * @return a custom OnHyperlinkLongPressAction.
     */
    public OnHyperlinkLongPressAction getOnEmailLongPressAction() {
        return mOnHyperlinkLongPressAction;
    }

    /**
     * @return a custom OnImageAction. Can be {@code null}.
     */
    public OnImageAction getOnImageAction() {
        return mOnImageAction;
    }

    /**
     * The hit test is read again at click time, so it reflects the current hit rather than the one
     * used to build the menu. The matching action listener must be set before its menu can be
     * clicked, because it is called without a null check.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AttachmentInfo info = getInfo();
        String text = getHitTestResult().getExtra();
        URL url = getHitUrl();
        switch (item.getItemId()) {
            case ID_VIEW_IMAGE:
                if (info != null) {
                    mOnImageAction.onViewImage(info);
                } else {
                    mOnImageAction.onViewImage(url);
                }
                return true;
            case ID_SAVE_IMAGE:
                if (info != null) {
                    mOnImageAction.onSaveImage(info);
                } else {
                    mOnImageAction.onSaveImage(url);
                }
                return true;
            case ID_EMAIL_SEND:
                // A null or empty target is skipped, but the click is still reported as handled.
                if (!TextUtils.isEmpty(text)) {
                    mOnHyperlinkLongPressAction.onShareEmail(text);
                }
                return true;
            case ID_HYPERLINK_COPY:
                if (!TextUtils.isEmpty(text)) {
                    mOnHyperlinkLongPressAction.onCopyHyperlinkToClipboard(text);
                }
                return true;
            case ID_URL_OPEN:
                if (!TextUtils.isEmpty(text)) {
                    mOnHyperlinkLongPressAction.onOpenLink(text);
                }
                return true;
            default:
                // Unknown ids return false so that other handlers still get the click.
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag stays set until clearTouched, so wasTouched reports any touch seen since the
        // last reset.
        mTouched = true;
        return super.onTouchEvent(event);
    }

    /**
     * Ignores generic motion events from pointer sources so they are not handled by this view.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Returning false leaves pointer-class events such as mouse or trackpad motion to the
        // parent views.
        if (event != null && (event.getSource()
                & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            return false;
        }

        return super.onGenericMotionEvent(event);
    }

    public void addAttachmentInfo(AttachmentInfo info) {
        // Entries are keyed by content id, so a second attachment with the same id replaces the
        // first.
        mInlineAttachments.put(info.contentId, info);
    }

    public void clearAttachmentInfo(){
        mInlineAttachments.clear();
    }

    private AttachmentInfo getInfo() {
        HitTestResult result = getHitTestResult();
        // Returns null when the hit extra matches no registered content id.
        return mInlineAttachments.get(result.getExtra());
    }

    private URL getHitUrl() {
        try {
            HitTestResult result = getHitTestResult();
            // An extra that cannot be parsed as an absolute URL yields null instead of an
            // exception.
            return new URL(result.getExtra());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public void clearTouched() {
        mTouched = false;
    }

    @Override
    public boolean wasTouched() {
        return mTouched;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // Only the most recent mode is kept, so closeContextualActionBar finishes that one alone.
        // The value can be null if the super call starts no mode.
        mContextualAction = super.startActionMode(callback, type);
        return mContextualAction;
    }

    /**
     * Closes the contexual action bar.
     */
    public void closeContextualActionBar() {
        if (mContextualAction != null) {
            mContextualAction.finish();
        }
    }
}
