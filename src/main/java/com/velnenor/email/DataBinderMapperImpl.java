/*
 * Maps a layout resource id and its inflated root view to a generated binding object. A static
 * SparseIntArray translates the layout resource into a local constant; only hint_view_content is
 * registered, and its root view's tag must equal the expected layout tag string before a
 * HintViewContentBindingImpl is built. collectDependencies adds the base adapters' mapper so
 * bindings from that library can be looked up as well.
 */
package com.velnenor.email;

import android.databinding.DataBinderMapper;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velnenor.email.databinding.HintViewContentBindingImpl;

import java.util.HashMap;

public class DataBinderMapperImpl extends android.databinding.DataBinderMapper {
  private static final int LAYOUT_HINTVIEWCONTENT = 1;
  private static final SparseIntArray layoutIds = new SparseIntArray(1);
  static {
    layoutIds.put(R.layout.hint_view_content, LAYOUT_HINTVIEWCONTENT);
  }
  @Override
  public ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent,
      android.view.View view, int layoutId) {
    // SparseIntArray.get returns 0 for an unknown key, and local ids start at 1, so the test below
    // rejects unregistered layouts and yields null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_HINTVIEWCONTENT: {
          // A missing tag throws a RuntimeException, and a tag other than this exact string throws
          // IllegalArgumentException.
          if ("layout/hint_view_content_0".equals(tag)) {
            return new HintViewContentBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for hint_view_content is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent,
      android.view.View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; it throws when that tag is missing and otherwise the
      // method falls through to null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public java.util.List<DataBinderMapper> collectDependencies() {
    java.util.List<DataBinderMapper> result = new java.util.ArrayList<DataBinderMapper>(1);
    // Registered as a dependency so lookups can also cover the base adapters library.
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

    /**
     * Keys 0 to 2 map to the names "_all", "data" and "callback".
     */
    private static class InnerBrLookup {
        static final SparseArray<String> brKeys = new SparseArray<String>(4);
        static {
            brKeys.put(0, "_all");
            brKeys.put(1, "data");
            brKeys.put(2, "callback");
        }
    }

    /**
     * Maps the tag string checked above back to its layout resource id.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> idLookup = new HashMap<String, Integer>(1);
        static {
            idLookup.put("layout/hint_view_content_0", R.layout.hint_view_content);
        }
    }
}
