// Stand-in for the data-binding runtime class android.databinding.ViewDataBinding (not served by
// any registry here). Written from the generated bindings of this app, with the member names they
// call: it maps the tagged views of a layout, keeps the binding observable and re-runs the
// binding's pending work on the main thread when a setter asks for it.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ViewDataBinding implements Observable {
    /** Tag prefix of the views a binding holds: "binding_N" goes to slot N. */
    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final View mRoot;
    protected final DataBindingComponent mBindingComponent;
    private final CopyOnWriteArrayList<OnPropertyChangedCallback> mCallbacks =
            new CopyOnWriteArrayList<>();
    private boolean mRebindPending;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mRebindPending = false;
            }
            if (f()) {
                d();
            }
        }
    };

    /** The included layouts of a binding; none of this app's layouts include others. */
    public static class IncludedLayouts {
    }

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root,
            int localFieldCount) {
        mBindingComponent = bindingComponent;
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    /** Marks every binding dirty and asks for a rebind. */
    public abstract void e();

    /** True while changes wait to be applied to the views. */
    public abstract boolean f();

    /** Called when an observed field changes; true if that needs a rebind. */
    protected abstract boolean a(int localFieldId, Object object, int fieldId);

    /** Applies the pending changes to the views. */
    protected abstract void d();

    /** Asks for the pending changes to be applied on the main thread, once per batch. */
    protected void h() {
        synchronized (this) {
            if (mRebindPending) {
                return;
            }
            mRebindPending = true;
        }
        sMainHandler.post(mRebindRunnable);
    }

    /** Marks the root view as bound by this binding. */
    protected void a(View root) {
        root.setTag(this);
    }

    /** Tells the property-changed callbacks that the property with this id changed. */
    public void a(int fieldId) {
        for (OnPropertyChangedCallback callback : mCallbacks) {
            callback.onPropertyChanged(this, fieldId);
        }
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mCallbacks.addIfAbsent(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Finds the views of a bound layout: the root in slot 0 and each view tagged "binding_N" in
     * slot N.
     */
    protected static Object[] a(DataBindingComponent bindingComponent, View root,
            int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        mapTaggedViews(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapTaggedViews(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith(BINDING_TAG_PREFIX)) {
            int index = Integer.parseInt(((String) tag).substring(BINDING_TAG_PREFIX.length()));
            if (index < bindings.length) {
                bindings[index] = view;
            }
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0 && index < bindings.length) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapTaggedViews(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }
}
