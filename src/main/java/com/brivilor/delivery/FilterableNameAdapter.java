/*
 * Backs a dropdown of ApiResponse entries, shown and filtered by getMessage with case-insensitive
 * prefix matching. allItems is a fixed private copy that every filter pass searches. items is a
 * second copy holding the visible subset that getCount, getItem and getView read. The Filter
 * computes matches in performFiltering, and publishResults replaces the contents of items and
 * notifies the view.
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

public class FilterableNameAdapter extends ArrayAdapter<ApiResponse> {

    private final Context context;
    private final int layoutResId;
    private final List<ApiResponse> allItems;
    /**
     * The visible subset is cleared and refilled on every publish, so a position only means
     * something until the next filter pass.
     */
    private final List<ApiResponse> items;

    public FilterableNameAdapter(Context context, int layoutResId, List<ApiResponse> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        // Both lists are copies, so later edits to the caller's list are not seen here.
        this.items = new ArrayList<ApiResponse>(items);
        this.allItems = new ArrayList<ApiResponse>(items);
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
                // Supplies the message as the text placed in the input when an entry is picked.
                return ((ApiResponse) resultValue).getMessage();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint gives count 0, and publishResults then restores every entry.
                // Otherwise an entry is kept when its message, lowercased, starts with the
                // lowercased constraint. For example, "Ok" keeps "okay" but not "not ok".
                if (constraint != null) {
                    List<ApiResponse> filteredItems = new ArrayList<ApiResponse>();
                    for (ApiResponse item : allItems) {
                        if (item.getMessage().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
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
                // If nothing matches a non-null constraint, the list stays empty rather than
                // falling back to all entries.
                if (results != null && results.count > 0) {

                    for (Object object : (List<?>) results.values) {
                        if (object instanceof ApiResponse) {
                            items.add((ApiResponse) object);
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
    public ApiResponse getItem(int position) {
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
                // Casts the context to Activity; that cast, and a layout without the spinner
                // TextView, can throw inside the try, which logs the error and returns the view
                // unchanged.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);
            }
            ApiResponse item = getItem(position);
            ((TextView) view.findViewById(R.id.spinner)).setText(item.getMessage());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return view;
    }

}
