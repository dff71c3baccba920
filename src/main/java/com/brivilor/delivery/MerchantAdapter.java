/*
 * Adapts a list of Merchant objects to spinner rows that show each name, recycling row views
 * through a holder stored as the view's tag.
 */
package com.brivilor.delivery;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class MerchantAdapter extends BaseAdapter {

    public class MerchantViewHolder {
        TextView nameView;
    }
    /**
     * Held by reference, not copied, so edits to the caller's list appear the next time the list
     * view asks for the count or a row.
     */
    public List<Merchant> merchants;
    private LayoutInflater inflater;

    MerchantAdapter(Context context, List<Merchant> merchants) {
        this.merchants = merchants;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return merchants.size();
    }

    @Override
    public Object getItem(int i) {
        return merchants.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MerchantViewHolder viewHolder;
        final Merchant merchant = merchants.get(i);

        // A new row caches its TextView in the holder, and a recycled row reads it back from the
        // tag, so every row must have been built by this branch.
        if(view == null) {
            // Inflated without a parent, so layout parameters on the row's root are not applied.
            view = inflater.inflate(R.layout.layout_spinner, null);
            viewHolder = new MerchantViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.spinner);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (MerchantViewHolder) view.getTag();
        }

        Log.v("Merchant Name","----"+merchant.getName());
        viewHolder.nameView.setText(merchant.getName());
        return view;
    }
}
