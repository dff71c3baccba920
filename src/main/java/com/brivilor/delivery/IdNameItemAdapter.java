/*
 * Adapts a list of IdNameItem entries for a filterable list whose rows show only the name. Two
 * copies of the constructor's list are kept: allItems is the unchanging pool that each filter pass
 * searches, and items is the subset that getCount, getItem and getView expose. The filter collects
 * case-insensitive prefix matches in performFiltering, which Filter runs off the main thread.
 * publishResults then replaces items and calls notifyDataSetChanged.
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

public class IdNameItemAdapter extends ArrayAdapter<IdNameItem> {
    private final Context context;
    private final int itemLayout;
    /**
     * The currently shown subset, rewritten on each published filter result.
     */
    private final List<IdNameItem> items;
    /**
     * The full set, fixed at construction; every query is matched against it, not against the
     * previous result.
     */
    private final List<IdNameItem> allItems;

    public IdNameItemAdapter(Context context, int itemLayout, List<IdNameItem> items) {
        super(context, itemLayout, items);
        this.context = context;
        this.itemLayout = itemLayout;
        // getCount, getItem and getView use these copies, not the list handed to super.
        this.items = new ArrayList<>(items);
        this.allItems = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }


    public Filter getFilter() {
        return new Filter() {
            public String convertResultToString(Object resultValue) {
                // Makes the selected entry's name the string result of the filter.
                return ((IdNameItem) resultValue).getName();
            }

            protected FilterResults performFiltering(CharSequence charSeq) {
                if (charSeq != null) {
                    final List<IdNameItem> matchedItems = new ArrayList<>();
                    for (final IdNameItem item : allItems) {
                        // A case-insensitive prefix test: with the query "sa", "Sami" matches and
                        // "Hassan" does not. Names must be non-null.
                        if (item.getName().toLowerCase().startsWith(charSeq.toString().toLowerCase())) {
                            matchedItems.add(item);
                        }
                    }
                    final FilterResults filterResults = new FilterResults();
                    // Each pass hands over a list of its own, which a later pass leaves alone.
                    filterResults.values = matchedItems;
                    filterResults.count = matchedItems.size();
                    return filterResults;
                } else {
                    // A null query yields count 0, and publishResults then restores the whole
                    // pool.
                    return new FilterResults();
                }
            }

            protected void publishResults(CharSequence contraint, final FilterResults results) {
                items.clear();
                // A non-null query with no matches leaves items empty and the list blank.
                if (results != null && results.count > 0) {
                    final List<?> resultList = (List<?>) results.values;
                    for (final Object object : resultList) {
                        if (object instanceof IdNameItem) {
                            items.add((IdNameItem) object);
                        }
                    }
                } else if (contraint == null) {
                    items.addAll(allItems);
                }
                notifyDataSetChanged();
            }
        };
    }

    public IdNameItem getItem(final int positon) {
        return items.get(positon);
    }

    /**
     * Positions double as ids, so an item's id changes when filtering moves it.
     */
    public long getItemId(final int position) {
        return position;
    }

    public View getView(final int position, View view, final ViewGroup parent) {
        try {

            if (view == null) {
                // The context must be an Activity to reach its inflater. Any exception is logged,
                // and the view, which may still be null, is returned.
                view = ((Activity) context).getLayoutInflater().inflate(itemLayout, parent, false);
            }
            final IdNameItem currentItem = getItem(position);
            ((TextView) view.findViewById(R.id.spinner)).setText(currentItem.getName());
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }
}
