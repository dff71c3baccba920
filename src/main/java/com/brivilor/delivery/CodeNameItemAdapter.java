/*
 * Shows a filterable list of CodeNameItem entries whose rows display only the name. The
 * constructor copies the given list twice: allItems stays fixed as the pool every filter pass
 * searches, while items is the visible subset that getCount, getItem and getView read. The filter
 * collects case-insensitive prefix matches in performFiltering, which Filter runs off the main
 * thread. publishResults then rewrites items and calls notifyDataSetChanged.
 */
package com.brivilor.delivery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CodeNameItemAdapter extends ArrayAdapter<CodeNameItem> {
    private final Context context;
    private final int itemLayout;
    /**
     * The visible subset, cleared and refilled by publishResults.
     */
    private final List<CodeNameItem> items;
    /**
     * Never changed after construction, so every query is matched against the full set, not
     * against the previous result.
     */
    private final List<CodeNameItem> allItems;

    public CodeNameItemAdapter(Context context, int itemLayout, List<CodeNameItem> items) {
        super(context, itemLayout, items);
        this.context = context;
        this.itemLayout = itemLayout;
        // getCount, getItem and getView read only these copies, not the list passed to super.
        this.items = new ArrayList<>(items);
        this.allItems = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }


    public Filter getFilter() {
        return new Filter() {
            // Turns a picked item into its name, so the name, not the object's toString, is the
            // filter's string result.
            public String convertResultToString(Object resultValue) {
                return ((CodeNameItem) resultValue).getName();
            }

            protected FilterResults performFiltering(CharSequence charSeq) {
                if (charSeq != null) {
                    final List<CodeNameItem> matchedItems = new ArrayList<>();
                    for (final CodeNameItem item : allItems) {
                        // This is a prefix match that ignores case, so typing "ab" keeps "Abu" but
                        // not "Kabul". Each item's name must be non-null here.
                        if (item.getName().toLowerCase().startsWith(charSeq.toString().toLowerCase())) {
                            matchedItems.add(item);
                        }
                    }
                    final FilterResults filterResults = new FilterResults();
                    // Each pass publishes a list of its own, which a later pass leaves alone.
                    filterResults.values = matchedItems;
                    filterResults.count = matchedItems.size();
                    return filterResults;
                } else {
                    // A null query returns empty results with count 0, which publishResults turns
                    // back into the full list.
                    return new FilterResults();
                }
            }

            protected void publishResults(CharSequence contraint, final FilterResults results) {
                items.clear();
                // A non-null query that matches nothing leaves items empty, because only a null
                // constraint refills the list below.
                if (results != null && results.count > 0) {
                    final List<?> resultList = (List<?>) results.values;
                    for (final Object object : resultList) {
                        if (object instanceof CodeNameItem) {
                            items.add((CodeNameItem) object);
                        }
                    }
                } else if (contraint == null) {
                    // Restores every entry, so filtering with null shows the whole pool again.
                    items.addAll(allItems);
                }
                notifyDataSetChanged();
            }
        };
    }

    public CodeNameItem getItem(final int positon) {
        return items.get(positon);
    }

    /**
     * The id is just the position, so it shifts whenever the filtered subset changes.
     */
    public long getItemId(final int position) {
        return position;
    }

    public View getView(final int position, View view, final ViewGroup parent) {
        try {

            if (view == null) {
                // The cast requires the context to be an Activity. Any failure here, including a
                // missing spinner view, is caught and logged, and the possibly null view is
                // returned.
                view = ((Activity) context).getLayoutInflater().inflate(itemLayout, parent, false);
            }
            final CodeNameItem currentItem = getItem(position);
            ((TextView) view.findViewById(R.id.spinner)).setText(currentItem.getName());
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }
}
