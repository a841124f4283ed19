/*
 * Fills each PowerMenu row from a CustomItem, writing its count and formatted amount into
 * speed_list_item before the base adapter finishes the row.
 */
package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.skydoves.powermenu.MenuBaseAdapter;
import com.zenrelix.voicerecorder.R;

public class CustomAdapter extends MenuBaseAdapter<CustomItem> {

  @Override public View getView(int index, View view, ViewGroup viewGroup) {
    Context context = viewGroup.getContext();
    // A recycled row is reused as it is; only a null view is inflated, and it is not attached to
    // the parent.
    if (view == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(R.layout.speed_list_item, viewGroup, false);
    }

    CustomItem item = (CustomItem) getItem(index);
    TextView items = view.findViewById(R.id.item_count);
    items.setText("" + item.count);
    TextView amountView = view.findViewById(R.id.item_speed);
    // Zero-padded to width five with two decimals, so 1.5 becomes "01.50"; the default locale
    // picks the decimal mark.
    amountView.setText(String.format("%05.2f", item.amount));

    return super.getView(index, view, viewGroup);
  }
}
