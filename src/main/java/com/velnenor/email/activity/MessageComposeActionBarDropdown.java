package com.velnenor.email.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.email.R;

/**
 * A specialized version of ListPopupWindow that is shown from an anchor view in the compose
 * action bar. The anchor view is assumed to contain a TextView id'd with
 * R.id.message_compose_drop_down_text.
 */
@SuppressLint("ViewConstructor")
public class MessageComposeActionBarDropdown
        extends ListPopupWindow
        implements View.OnClickListener
{
    private OnDropDownListener listener;
    private Context context;
    private View anchorView;
    private TextView dropDownText;

    public static interface OnDropDownListener
    {
        /**
         * Notification that an item of the list has been chosen.
         */
        void onItemSelected(int position);
    }

    /**
     * Creates a PopupWindow which is anchored to the given view.
     * @param anchorView The view used for anchoring. It is assumed that this view has a TextView
     *                   id'd with R.id.message_compose_drop_down_text
     */
    public MessageComposeActionBarDropdown(Context context, View anchorView,
            OnDropDownListener listener)
    {
        // The anchor must contain the drop-down text view; it is looked up once here and reused by
        // setDropDownText.
        super(context);
        this.anchorView = anchorView;
        this.dropDownText = (TextView) UiUtilities.findRequiredChildView(this.anchorView,
                R.id.message_compose_drop_down_text);

        this.context = context;
        this.listener = listener;
        setAnchorView(this.anchorView);
        // Modal, so a touch outside closes the popup instead of reaching the views below.
        setModal(true);
        setPromptPosition(POSITION_PROMPT_ABOVE);

        // The listener is told about the choice before the popup closes; with a null listener the
        // popup just closes.
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (MessageComposeActionBarDropdown.this.listener != null) {
                    MessageComposeActionBarDropdown.this.listener.onItemSelected(position);
                }
                dismiss();
            }
        });
    }

    /**
     * Start listening for clicks on the view passed in through the constructor and show the
     * drop down popup when clicked.
     */
    public void enableAnchorClick() {
        // Focusable so the anchor can also be reached and activated without touch.
        anchorView.setFocusable(true);
        anchorView.setOnClickListener(this);
    }

    /**
     * Sets the text for the main text view in the message action bar.
     */
    public void setDropDownText(String text1) {
        dropDownText.setText(text1);
        dropDownText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Show the popup
        show();
    }


    /*
     * This implementation forces the width of the popup to the dropdown width, rather than
     * the width of the anchor view.
     */
    @Override
    public void show()
    {
        // Width and input mode must be set before super.show(), which applies them when the popup
        // opens.
        setWidth(
                context.getResources().getDimensionPixelSize(R.dimen.account_dropdown_dropdownwidth)
                );
        setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        super.show();

        // Make the list view support single selection of chosen entry
        final ListView lv = getListView();
        // The list view exists only after super.show(), so the choice mode is set afterwards.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
}
