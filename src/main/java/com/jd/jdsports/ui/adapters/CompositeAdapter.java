/*
 * Joins several list adapters into one list, in the order their sections were added. getItem and
 * getView walk the sections in insertion order, subtracting each section's count from the position
 * until the position falls inside one, then ask that section's adapter. getCount and
 * getViewTypeCount add up the values of all sections. addSection records the section name in
 * headerAdapter as well as in the map.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.jd.jdsports.womens.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompositeAdapter extends BaseAdapter {

  /**
   * LinkedHashMap keeps insertion order, which the position walk depends on. Adding an existing
   * name again replaces its adapter but adds the name to headerAdapter a second time.
   */
  public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
  public final ArrayAdapter<String> headerAdapter;

  public CompositeAdapter(Context context) {
    headerAdapter = new ArrayAdapter<String>(context, R.layout.list_header);
  }

  public void addSection(String section, Adapter adapter) {
    headerAdapter.add(section);
    sections.put(section, adapter);
  }

  @Override
  public Object getItem(int position) {
    for (Object section : sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount();

      // Example: with sections of sizes 3 and 5, position 4 is not below 3, so it becomes 1 and
      // item 1 of the second section is returned. A position of 8 or more passes every section and
      // returns null.
      if (position < size) return adapter.getItem(position);

      position -= size;
    }
    return null;
  }

  @Override
  public int getCount() {
    int total = 0;
    for (Adapter adapter : sections.values())
      total += adapter.getCount();
    return total;
  }

  @Override
  public int getViewTypeCount() {
    int total = 0;
    for (Adapter adapter : sections.values())
      total += adapter.getViewTypeCount();
    return total;
  }

  @Override
  public int getItemViewType(int position) {
    return -1;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    for (Object section : sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount();

      if (position < size) return adapter.getView(position, convertView, parent);

      position -= size;
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
}
