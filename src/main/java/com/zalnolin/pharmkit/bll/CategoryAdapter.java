/*
 * Merges several child adapters into one sectioned list, where each section is a header row
 * followed by that adapter's rows. The headers ArrayAdapter and the LinkedHashMap are filled in
 * the same order, so header index i belongs to the i-th section. getItem, getItemViewType and
 * getView all walk the sections the same way: each section spans its count plus one, and that span
 * is subtracted from the position until the position falls inside a section.
 */
package com.zalnolin.pharmkit.bll;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.zalnolin.pharmkit.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class CategoryAdapter extends BaseAdapter {
  public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
  public final ArrayAdapter<String> headers;
  public final static int TYPE_SECTION_HEADER = 0;
  
  public CategoryAdapter(Context context) {
    headers = new ArrayAdapter<String>(context, R.layout.category_list_header);
  }

  public void addSection(String section, Adapter adapter) {
    headers.add(section);
    sections.put(section, adapter);
  }

  /**
   * With section A of 2 items and B of 3, position 4 passes A (span 3, position becomes 1) and
   * lands on B's item 0.
   */
  public Object getItem(int position) {
    for (Object section : this.sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount() + 1;

      // check if position inside this section
      if (position == 0) return section;
      if (position < size) return adapter.getItem(position - 1);

      // otherwise jump into next section
      position -= size;
    }
    return null;
  }

  /**
   * For the same A and B sections the total is 3 + 4 = 7 rows.
   */
  public int getCount() {
    // total together all sections, plus one for each section header
    int total = 0;
    for (Adapter adapter : this.sections.values())
      total += adapter.getCount() + 1;
    return total;
  }

  @Override
  public int getViewTypeCount() {
    // assume that headers count as one, then total all sections
	int total = 1;
    // One view type is reserved for headers, and each section then adds its own types.
    for (Adapter adapter : this.sections.values())
      total += adapter.getViewTypeCount();
    return total;
  }

  @Override
  public int getItemViewType(int position) {
    // Section view types are offset past the header type 0 and past earlier sections' types; if A
    // has 1 type and B has 2, A's rows get 1 and B's rows get 2 or 3. Out-of-range positions give
    // -1.
    int type = 1;
    for (Object section : this.sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount() + 1;

      // check if position inside this section
      if (position == 0) return TYPE_SECTION_HEADER;
      if (position < size) return type + adapter.getItemViewType(position - 1);

      // otherwise jump into next section
      position -= size;
      type += adapter.getViewTypeCount();
    }
    return -1;
  }

  public boolean areAllItemsSelectable() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    // Header rows are disabled, so the list does not treat them as clickable.
    return (getItemViewType(position) != TYPE_SECTION_HEADER);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int sectionnum = 0;
    for (Object section : this.sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount() + 1;

      // check if position inside this section
      if (position == 0) return headers.getView(sectionnum, convertView, parent);
      if (position < size) return adapter.getView(position - 1, convertView, parent);

      // otherwise jump into next section
      position -= size;
      sectionnum++;
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

}
