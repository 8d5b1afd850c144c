package com.velnenor.email.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.helper.CalendarPermissionHelper;
import com.velnenor.email.promotion.Promotion;
import com.velnenor.email.promotion.PromotionActions;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.emailcommon.Logging;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Renders one promotion step: title, body, question, illustrations and action buttons, each looked
 * up by resource name from the Promotion at this fragment's index. Button clicks run the step's
 * operation through PromotionActions and, when it reports success, ask the Callback to move to the
 * next step; a calendar permission result can also advance the flow or, when denied, switch the
 * button styling. position and promotionCount are filled in onCreateView before any click or
 * permission result uses them, and the styling survives recreation through the saved
 * "highlightedButton" flag.
 */
public class PromotionFragment extends Fragment {
    /**
     * True once highlightButtons() has run; saved with the instance state so the styling persists
     * and is not re-applied after a second denial.
     */
    private boolean highlightedButton;
    /**
     * Set in onAttach(), preferring the target fragment over the activity.
     */
    private Callback callback;
    private int position;
    private int promotionCount;

    /**
     * Return PromotionFragment for the selected promotion.
     *
     * @param position position Index of the promotion in the pager.
     * @return a new PromotionFragment with the selected Promotion.
     * @param promotions Promotions to be presented in this flow.
     */
    public static PromotionFragment newInstance(int position, List<Promotion> promotions) {
        PromotionFragment fragment = new PromotionFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        // The list is copied into an ArrayList because the Bundle stores only ArrayLists of
        // Parcelable elements; every page gets the same full list.
        args.putParcelableArrayList("promotions", new ArrayList<>(promotions));

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Apply button styling to first action and a text button to the second for highlighting the
     * latter choice of the two.
     * @param layout Layout holding the buttons to be styled
     */
    private void highlightButtons(View layout) {
        // The positive button is made flat with a transparent background and white text, while the
        // negative button gets the rounded ripple background and the theme accent colour.
        Button negative = UiUtilities.findRequiredChildView(layout, R.id.negative);
        Button positive = UiUtilities.findRequiredChildView(layout, R.id.positive);
        styleFlatButton(positive);
        applyRippleStyle(negative);
        highlightedButton = true;
    }

    private void styleFlatButton(Button button) {
        button.setBackground(null);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(Color.WHITE);
    }

    private void performOperation(PromotionActions actions, Promotion.Operation operation, View v) {
        // The flow advances only when handleOperation returns true; on position 1 of 4, success
        // calls onStepChanged(2, 4).
        if (actions.handleOperation(operation, getActivity(), this)) {
            callback.onStepChanged(position + 1, promotionCount);
        }
    }

    private void applyRippleStyle(Button button) {
        button.setBackgroundResource(R.drawable.rounded_rectangle_ripple);
        button.setTextColor(EmailThemes.getThemeColor(getContext(),
                EmailThemes.ThemeResource.COLOR_ACCENT));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Logging.PROTOCOL_LOGGING) {
            String target = String.valueOf(PromotionFragment.this);
            Elog.verbose(PromotionFragment.class, target + " onAttach");
        }
        // If neither the target fragment nor the activity implements Callback, attaching fails
        // with IllegalArgumentException.
        if (this.getTargetFragment() instanceof Callback) {
            callback = (Callback) this.getTargetFragment();
        } else if (this.getActivity() instanceof Callback) {
            callback = (Callback) this.getActivity();
        } else {
            throw new IllegalArgumentException("Fragment user must implement Callback interface.");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() == null) {
            throw new IllegalArgumentException("Missing fragment arguments.");
        }
        FragmentActivity activity = getActivity();
        View layout = inflater.inflate(R.layout.promotion_template, container, false);

        position = getArguments().getInt("position");
        final List<Promotion> promotions = getArguments().getParcelableArrayList("promotions");
        // A missing list raises NullPointerException here and an index beyond the list raises
        // IndexOutOfBoundsException.
        Promotion promotion  = Objects.requireNonNull(promotions).get(position);

        TextView titleView = UiUtilities.findRequiredChildView(layout, R.id.title);
        TextView bodyView = UiUtilities.findRequiredChildView(layout, R.id.body);
        TextView questionView = UiUtilities.findRequiredChildView(layout, R.id.question);

        // Missing string resources are logged.
        try {
            // All three texts share one try block, so a missing title string leaves body and
            // question unset too; the error is only logged.
            titleView.setText(
                    UiUtilities.getStringResId(activity, promotion.title));
            bodyView.setText(
                    UiUtilities.getStringResId(activity, promotion.body));
            questionView.setText(
                    UiUtilities.getStringResId(activity, promotion.question));
        } catch (Resources.NotFoundException e) {
            String target = String.valueOf(PromotionFragment.this);
            String message = e.getMessage();
            Elog.error(PromotionFragment.class, target + message);
        }

        // Reset first so a new view keeps default styling unless the saved state records that the
        // highlight was applied.
        highlightedButton = false;
        if (savedInstanceState != null && savedInstanceState.getBoolean("highlightedButton")) {
            // Restore state
            highlightButtons(layout);
        }

        promotionCount = promotions.size();
        for (Promotion.Illustration illustration : promotion.illustrations) {
            // The view id is resolved from the illustration's name; a missing drawable is logged
            // and leaves the view as inflated.
            ImageView illustrationView = UiUtilities.findRequiredChildView(layout,
                    UiUtilities.getIdResourceId(activity, illustration.id));
            if (illustrationView != null) {
                // If resource file exists use it, else fall back to no image.
                try {
                    illustrationView.setImageResource(
                            UiUtilities.getDrawableResId(activity, illustration.url));
                } catch (Resources.NotFoundException e) {
                    String target = String.valueOf(PromotionFragment.this);
                    String message = e.getMessage();
                    Elog.error(PromotionFragment.class, target + message);
                }
            }
        }

        PromotionActions actions = new PromotionActions(getActivity());
        for (Promotion.Operation operation : promotion.operations) {
            Button button = UiUtilities.findRequiredChildView(layout,
                    UiUtilities.getIdResourceId(activity, operation.id));
            // Each operation's button is labelled, wired to performOperation and made visible; a
            // failed label lookup is logged but the button is still wired and shown.
            if (button != null) {
                try {
                    button.setText(UiUtilities.getStringResId(activity, operation.name));
                } catch (Resources.NotFoundException e) {
                    String target = String.valueOf(PromotionFragment.this);
                    String message = e.getMessage();
                    Elog.error(PromotionFragment.class, target + message);
                }
                button.setOnClickListener(v -> performOperation(actions, operation, v));
                button.setVisibility(View.VISIBLE);
            }
        }

        TextView navigationTextView = layout.findViewById(R.id.navigation);
        // The displayed step number comes from promotion.position in the data, not from this
        // fragment's pager index.
        navigationTextView.setText(getString(R.string.promotion_step, String.valueOf(promotion.position), String.valueOf(promotionCount)));

        return layout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Calendar permission request
        if (requestCode == 1) {
            // The current permission state is queried rather than grantResults. When granted, the
            // preference is stored and the flow advances; when denied, the buttons are highlighted
            // at most once and the rationale state is saved.
            if (CalendarPermissionHelper.hasCalendarPermission(getContext())) {
                Preferences.getPreferences(getContext()).setCalendarPermissionGranted(true);
                callback.onStepChanged(position + 1, promotionCount);
            } else {
                if (!highlightedButton) {
                    highlightButtons(getView());
                }
                CalendarPermissionHelper.saveCalendarRationaleState((Activity) getActivity());
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Lets onCreateView re-apply the highlight after recreation.
        savedInstanceState.putBoolean("highlightedButton", highlightedButton);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Interface for fragments giving promotion fragments callbacks.
     */
    public interface Callback {
        /**
         * Callback called when the user traverses promotion steps.
         *
         * @param newPosition New position in the flow.
         * @param max Total number of promotions
         */
        void onStepChanged(int newPosition, int max);
    }
}
