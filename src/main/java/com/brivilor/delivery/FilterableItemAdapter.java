/*
 * Backs a dropdown of SpinnerItem names with case-insensitive prefix filtering. The constructor
 * keeps two private copies of the input. allItems is the fixed source that every filter pass
 * searches, and items is the visible subset that getCount, getItem and getView read. The Filter
 * builds its match list in performFiltering, and publishResults rewrites items and notifies the
 * view, so the visible list changes only through that method.
 */
package com.brivilor.delivery;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FilterableItemAdapter extends ArrayAdapter<SpinnerItem> {

    private final Context context;
    private final int layoutResId;
    private final List<SpinnerItem> allItems;
    /**
     * The visible subset is cleared and refilled on each publish, so positions shift after every
     * filter pass.
     */
    private final List<SpinnerItem> items;

    public FilterableItemAdapter(Context context, int layoutResId, List<SpinnerItem> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        // Separate copies keep both lists independent of the caller's list and of the one handed
        // to super.
        this.items = new ArrayList<SpinnerItem>(items);
        this.allItems = new ArrayList<SpinnerItem>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                // Supplies the name as the text placed in the input when a suggestion is chosen.
                return ((SpinnerItem) resultValue).getName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns an empty result with count 0, which publishResults
                // treats as a request to show everything. An empty string matches every name,
                // because every string starts with it. For example, "ab" keeps "Abdul" but not
                // "Cab".
                if (constraint != null) {
                    List<SpinnerItem> filteredItems = new ArrayList<SpinnerItem>();
                    for (SpinnerItem item : allItems) {
                        if (item.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredItems;
                    filterResults.count = filteredItems.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                items.clear();
                // A non-null constraint with no matches leaves the list empty; only a null
                // constraint restores the full list.
                if (results != null && results.count > 0) {

                    for (Object object : (List<?>) results.values) {
                        if (object instanceof SpinnerItem) {
                            items.add((SpinnerItem) object);
                        }
                    }
                } else if (contraint == null) {

                    items.addAll(allItems);
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public SpinnerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {


        try{
            if (view == null) {
                // Requires the context to be an Activity and the layout to contain the spinner
                // TextView. Any failure here is caught and logged, and the view is returned as it
                // stands, which may be null.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);
            }
            SpinnerItem item = getItem(position);
            ((TextView) view.findViewById(R.id.spinner)).setText(item.getName());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return view;
    }

}
