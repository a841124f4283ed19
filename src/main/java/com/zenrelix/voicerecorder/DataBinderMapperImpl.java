/*
 * Maps data binding ids and layout tags for the app module, and lists two library mappers as its
 * dependencies. Its binding id table has four fixed entries and both layout tables are empty. As a
 * result, getLayoutId returns 0 for every tag, and both getDataBinder overloads return null
 * without creating a binding.
 */
package com.zenrelix.voicerecorder;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.calldorado.android.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for unknown ids: localId 3 yields onClickClass, while 4 yields
    // null.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * SparseIntArray.get returns 0 for an absent key and the table is empty, so the tag check below
   * is skipped and null comes back for any layoutId.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Trying to find the correct layout based on tag.
    if(INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
      if(view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    Integer layoutId = null;
    if (tag == null) {
      return 0;
    }
    layoutId = InnerLayoutIdLookup.sKeys.get(tag);
    // A null tag and an unknown tag both map to 0, and the Integer is unboxed only after this
    // check, so no NullPointerException arises.
    if (layoutId == null) {
      return 0;
    }
    return layoutId;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // Trying to find the correct layout based on tag.
    if(views == null || views.length == 0) {
      return null;
    }
    if(INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * A nested holder, so the table is filled on the first use of convertBrIdToString rather than
   * when the mapper class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
          sKeys.put(0, "_all");
          sKeys.put(1, "includingz");
          sKeys.put(2, "includus");
          sKeys.put(3, "onClickClass");
    }
  }

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
