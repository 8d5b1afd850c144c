/*
 * Fragment that shows hint cards as children of a ViewAnimator and keeps them in step with Hints.
 * The view is inflated in onCreateView, then onActivityCreated starts a loader that runs
 * Hints.getHints in the background and reloads whenever its registered hints listener fires. Each
 * result is diffed against the previous list and the inserts and removals are applied to the
 * animator at matching positions. Clicking a card runs the handler for its class and then
 * onContinue, dismissing runs onSkip; both record a dismissal so a later load leaves that hint out
 * and its card is removed.
 */
package com.velnenor.email.activity.hints;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.velnenor.email.R;
import com.velnenor.email.activity.PromotionActivity;
import com.velnenor.email.databinding.HintViewContentBinding;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.email.utils.VoidFunction;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.mail.ui.MailAsyncTaskLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HintsUiController extends Fragment implements
        LoaderManager.LoaderCallbacks<List<Hints.HintItemModel>>, HintClickListener {

    /**
     * Starts empty, so the first result is diffed as all inserts.
     */
    private List<Hints.HintItemModel> hints = Collections.emptyList();
    private ListUpdateCallback updateCallback;
    private ViewAnimator animator;
    private final Map<Class<? extends Hints.HintItemModel>, VoidFunction<Hints.HintItemModel>>
            modelHandlers = new HashMap<>();

    /**
     * Every HintItemModel subclass needs an entry, because onHintClicked looks up its handler by
     * the model's exact class.
     */
    public HintsUiController() {
        modelHandlers.put(Hints.TipsAndTricksHint.class,
                (VoidFunction<Hints.HintItemModel>) this::openPromotion);
        modelHandlers.put(Hints.PendingManagedAccountHint.class,
                (VoidFunction<Hints.HintItemModel>) this::openManagedConfiguration);
    }

    public static HintsUiController newInstance() {
        return new HintsUiController();
    }

    private void updateHints(List<Hints.HintItemModel> newHints) {
        List<Hints.HintItemModel> oldHints = this.hints;
        // The field must hold the new list before dispatching, because onInserted reads the
        // inserted models from it by position. Example: old [tips] and new [pending, tips] give
        // one insert at 0, which binds hints.get(0), the pending hint.
        this.hints = newHints;
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new HintsDiffCallback(oldHints, hints));
        diff.dispatchUpdatesTo(updateCallback);
    }

    private void openPromotion(Hints.HintItemModel model) {
        PromotionActivity.start(getActivity());
    }

    private void openManagedConfiguration(Hints.HintItemModel model) {
        ManagedConfiguration.startSetup(getActivity());
    }

    @Override
    public Loader<List<Hints.HintItemModel>> onCreateLoader(int id, Bundle args) {
        return new HintsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Hints.HintItemModel>> loader,
            List<Hints.HintItemModel> data) {
        updateHints(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Hints.HintItemModel>> loader) {
    }

    @Override
    public void onHintClicked(Hints.HintItemModel model) {
        // The handler opens the matching screen first, then onContinue records the hint as done. A
        // model class missing from modelHandlers yields null here.
        modelHandlers.get(model.getClass()).call(model);
        model.onContinue();
    }

    @Override
    public void onHintDismissed(Hints.HintItemModel model) {
        // onSkip records the dismissal, so the next load leaves this hint out and the diff removes
        // its card.
        model.onSkip();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so updateCallback and the animator exist before any result
        // arrives; initLoader reuses an existing loader with id 16.
        getLoaderManager().initLoader(16, null, this);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        updateCallback = new UpdateCallback(getContext());
        animator = (ViewAnimator) inflater.inflate(R.layout.hints_view, container, false);
        return animator;
    }

    @Override
    public void onDestroyView() {
        animator = null;
        super.onDestroyView();
    }

    @SuppressLint("NewApi")
    @Override
    public void onStart() {
        super.onStart();
        // Hides all hints in multi-window mode; onStart follows onCreateView, so animator is set
        // here.
        if (ApiHelper.isApiAvailable()) {
            boolean isInMultiWindowMode = getActivity().isInMultiWindowMode();
            animator.setVisibility(isInMultiWindowMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Keeps animator children in the same order as the hints list: child i shows hints.get(i).
     */
    class UpdateCallback implements ListUpdateCallback {

        private final LayoutInflater inflater;

        UpdateCallback(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void onInserted(int position, int count) {
            // Adds the cards one by one at consecutive indexes, so they keep list order.
            for (int i = 0; i < count; ++i) {
                HintViewContentBinding binding = HintViewContentBinding.inflate(inflater, animator,
                        false);
                binding.setHintItem(hints.get(position + i));
                binding.setClickListener(HintsUiController.this);
                animator.addView(binding.getRoot(), position + i);
            }
            // Each insert returns the display to the first card, which is the first hint in the
            // list.
            if (animator.getDisplayedChild() != 0) {
                // do not flip if already on first view
                animator.setDisplayedChild(0);
            }
        }

        @Override
        public void onRemoved(int position, int count) {
            for (int i = 0; i < count; ++i) {
                // Removes at the same index each time because every removal shifts later children
                // down; the null check skips the step when fewer children exist than the count.
                if (animator.getChildAt(position) != null) {
                    animator.removeViewAt(position);
                }
            }
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            // Reaching either method throws; the diff reports neither, since content equality is
            // the same equals as identity and getHints builds hints in a fixed order.
            throw new AssertionError();
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            throw new AssertionError();
        }

    }

    /**
     * Loader returning the hint list; it stays subscribed to hint changes between start and reset.
     */
    public static class HintsLoader extends MailAsyncTaskLoader<List<Hints.HintItemModel>> {

        private HintListener listener;

        HintsLoader(Context context) {
            super(context);
        }

        protected void deliverHints(List<Hints.HintItemModel> hints) {
        }

        @Override
        public List<Hints.HintItemModel> loadInBackground() {
            return loadHints();
        }

        /**
         * Passes discarded results to deliverHints, which does nothing here.
         */
        @Override
        protected void releaseResources(List<Hints.HintItemModel> data) {
            deliverHints(data);
        }

        public List<Hints.HintItemModel> loadHints() {
            return Hints.getHints(getContext());
        }

        @Override
        protected void onStartLoading() {
            // Flags a content change before starting, so every start runs a fresh load instead of
            // reusing the last list.
            onContentChanged();
            super.onStartLoading();
            // Registers only once, so repeated starts do not add listeners; the registration lasts
            // until onReset.
            if (listener == null) {
                listener = new HintListener();
                Hints.registerHintsListener(getContext(), listener);
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Unregisters and clears the field so a later start registers again.
            if (listener != null) {
                Hints.unregisterHintsListener(getContext(), listener);
                listener = null;
            }
        }

        private class HintListener implements Hints.HintsPrefListener {

            @Override
            public void onHintsChanged() {
                // A load starts at once while the loader is started; otherwise the change is
                // remembered for the next start.
                HintsLoader.this.onContentChanged();
            }
        }
    }
}
