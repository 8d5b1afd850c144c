// Stand-in for the data-binding runtime class android.databinding.DataBindingUtil (not served by
// any registry here), with the member names the generated bindings of this app call: inflating a
// layout and binding it through the app-level mapper.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();
    private static DataBindingComponent sDefaultComponent = null;

    /** The component used when a caller passes none; null unless one is set. */
    public static DataBindingComponent a() {
        return sDefaultComponent;
    }

    /** Inflates the layout and returns its binding, or null if no mapper knows the layout. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T a(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        final boolean useChild = parent != null && attachToParent;
        final int startChildren = useChild ? parent.getChildCount() : 0;
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChild) {
            final int childrenAdded = parent.getChildCount() - startChildren;
            if (childrenAdded == 1) {
                return (T) sMapper.getDataBinder(bindingComponent,
                        parent.getChildAt(parent.getChildCount() - 1), layoutId);
            }
            View[] children = new View[childrenAdded];
            for (int i = 0; i < childrenAdded; i++) {
                children[i] = parent.getChildAt(startChildren + i);
            }
            return (T) sMapper.getDataBinder(bindingComponent, children, layoutId);
        }
        return (T) sMapper.getDataBinder(bindingComponent, view, layoutId);
    }
}
