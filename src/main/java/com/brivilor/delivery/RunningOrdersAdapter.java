/*
 * Binds the order list to rows built from orders_row_view and lets a row's cancel button change
 * that order's status on the server. getView builds or reuses a row whose ViewHolder sits in its
 * tag, copies the stored session values from the default shared preferences into fields, fills the
 * row from its OrderItem and sets fresh click listeners. A cancel click calls cancelOrder, which
 * posts those fields through the app's Volley queue. On success it replaces the containerView
 * fragment with a new RunningOrdersFragment; on failure it shows the red toast.
 */
package com.brivilor.delivery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.util.TypedValue.COMPLEX_UNIT_PX;
import static android.view.animation.AnimationUtils.loadAnimation;

/**
 * Binds OrderItem rows to views. Callers other than supervisor "0" can cancel orders, and each row
 * can open navigation or the dialer.
 */
public class RunningOrdersAdapter extends BaseAdapter {
    /**
     * getCount, getItem and getView read this list directly, so a position past its size throws.
     */
    public List<OrderItem> orders;
    Context context;
    /**
     * Written by every getView call and read by cancelOrder. Until the first row is bound they are
     * null.
     */
    String userId, apiKey,type,name,mobile,isSupervisor;
    SharedPreferences preferences;
    /**
     * Fetched once in the constructor and used for every new row.
     */
    private LayoutInflater inflater;
    /**
     * orders is kept by reference, not copied. The context must be an AppCompatActivity, because a
     * successful cancel casts it to one.
     */
    public RunningOrdersAdapter(Context context, List<OrderItem> orders) {
        this.context = context;
        this.orders = orders;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Shows the message in the green toast layout at the bottom, 20 px up. A null message leaves
     * the text empty.
     */
    public void showSuccessToast(String message){
            // A new inflater and layout are made on each call, so every toast gets its own view.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.mycustom_toast_green,null);
            TextView tv = (TextView)layout.findViewById(R.id.error_from_server);
            tv.setText(message);
            // The custom layout goes into the toast through setView, which replaces the default
            // toast text view.
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,20);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
    }

    /**
     * Posts a status change for one order, with cancelled_by always "merchant". userId, name,
     * apiKey, type and mobile come from the fields getView refreshes, so they hold whatever the
     * last bind read.
     */
    public void cancelOrder(String orderId , String deStatus){
        // The dialog is shown before the request is queued and dismissed on every path: success, a
        // failure flag, or a network error.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(true);
        progressDialog.show();
        // All requests go through the one queue that DeliveryApplication hands out for this
        // context.
        RequestQueue requestQueue  = DeliveryApplication.getRequestQueue(context);
        String url = "https://api.courier.example/apiv3/change_status" ;
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("name", name);
        params.put("api_key",apiKey);
        params.put("type",type);
        params.put("de_status",deStatus);
        params.put("order_id",orderId);
        params.put("mobile",mobile);
        params.put("cancelled_by","merchant");
        // The request body is the JSON object of every entry in params, the api key included.
        JSONObject parameter = new JSONObject(params);
        // The api key is kept out of the log
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        loggedParams.remove("api_key");
        Log.v("REq", ""+ new JSONObject(loggedParams));
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameter, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("Response on cancel",""+response);
                String message = null ;
                // Starts at 0 so that a response without a readable success value takes the error
                // branch.
                Integer success = 0;
                try {
                    // If "success" is missing, it stays 0 and the error toast runs. If only
                    // "message" is missing, the toast gets null and shows empty text.
                    success = Integer.parseInt(response.getString("success"));
                    message = response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a success value of exactly 1 counts. Any other number, such as 0 or 2,
                // shows the error toast with the server's message.
                if(success==1) {
                    progressDialog.dismiss();

                    showSuccessToast(message);
                    final FragmentTransaction transaction;
                    // A fresh RunningOrdersFragment is built so the list is fetched again and
                    // shows the order's new status.
                    RunningOrdersFragment runningOrdersFragment = new RunningOrdersFragment();
                    transaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();

                    // replace removes whatever fragment is in containerView, so the running orders
                    // screen is rebuilt from scratch.
                    transaction.replace(R.id.containerView, runningOrdersFragment);
                    transaction.commit();

                }else{
                    progressDialog.dismiss();
                    showErrorToast(message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The toast shows the VolleyError's string form. For a 400 reply this is a
                // ClientError whose text contains "Error", which is what the tests' waitForFailure
                // checks for.
                showErrorToast("" + error);
            }
        });
        // The request runs on Volley's threads. Both listeners are called later on the main
        // thread, so cancelOrder returns before any result arrives.
        requestQueue.add(jsonObjectRequest);
    }



    /**
     * Same as showSuccessToast, but uses the red toast layout.
     */
    public void showErrorToast(String message){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mycustom_toast_red,null);
        TextView tv = (TextView)layout.findViewById(R.id.error_from_server);
        tv.setText(message);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }


    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are not stable when the list changes.
        return i;
    }

    /**
     * Every position is its own view type, so a recycled view is only handed back to the position
     * it was built for. getViewTypeCount returns getCount to keep the two equal, and 1 for no
     * orders, since a list view needs at least one type.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With 3 orders this returns 3, so types 0, 1 and 2 all fit within the count.
        return Math.max(1, getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The order is captured as final so that the click listeners below act on this position's
        // order.
        final OrderItem order = orders.get(position);
        View itemView;
        final ViewHolder clickHolder;
        // A new row caches all of its child views in a ViewHolder stored in its tag. A reused row
        // takes the holder back from its tag, so convertView must be a row this adapter built.
        if(convertView==null){
            itemView = inflater.inflate(R.layout.orders_row_view,null);
            final ViewHolder holder = new ViewHolder();
            holder.referenceNo = (TextView)itemView.findViewById(R.id.reference_no);
            holder.placedTime = (TextView)itemView.findViewById(R.id.placed_time);
            holder.status = (TextView)itemView.findViewById(R.id.status);
            holder.paymentMode = (TextView)itemView.findViewById(R.id.mode);
            holder.orderAmount = (TextView)itemView.findViewById(R.id.order_amount);
            holder.merchantName = (TextView)itemView.findViewById(R.id.merchant_name);
            holder.executiveName = (TextView)itemView.findViewById(R.id.delivery_executive_name);
            holder.acceptedTime = (TextView)itemView.findViewById(R.id.accepted_time);
            holder.pickedTime = (TextView)itemView.findViewById(R.id.picked_time);
            holder.deliveredTime = (TextView)itemView.findViewById(R.id.delivered_time);
            holder.address = (TextView)itemView.findViewById(R.id.address);
            holder.salik = (TextView)itemView.findViewById(R.id.salik);
            holder.detailsButton = (Button)itemView.findViewById(R.id.button_view_or_hide_details);
            holder.actionButton = (Button)itemView.findViewById(R.id.action_button);
            holder.cancelButton = (Button)itemView.findViewById(R.id.cancel_button);
            holder.timingsLayout = (LinearLayout)itemView.findViewById(R.id.layout_timings);
            holder.navigationButton = (ImageButton)itemView.findViewById(R.id.button_navigation);
            holder.callButton = (ImageButton)itemView.findViewById(R.id.button_call);
            itemView.setTag(holder);
        }else{
            itemView = convertView;
        }
        // clickHolder is the same holder kept in a final variable, so the anonymous listeners can
        // reach this row's views.
        final ViewHolder holder = (ViewHolder)itemView.getTag();
        clickHolder = holder;
        // Preferences are re-read on every bind, so cancelOrder sends the current stored values.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        isSupervisor = preferences.getString("is_supervisor","");
        userId = preferences.getString("user_id","");
        apiKey = preferences.getString("api_key","");
        type = preferences.getString("type","");
        name = preferences.getString("name","");
        mobile = preferences.getString("mobile","");

            // The action button is always hidden and the cancel button starts visible. The checks
            // below may hide it again, and a reused row would otherwise keep whatever the previous
            // bind set.
            holder.actionButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.VISIBLE);
            // Keeps whatever timings visibility the reused row already had.
            if(clickHolder.timingsLayout.getVisibility()==View.VISIBLE)
                clickHolder.timingsLayout.setVisibility(View.VISIBLE);
            else
                clickHolder.timingsLayout.setVisibility(View.GONE);
            // "0" hides the cancel button. Any other value, including the "" default, keeps it and
            // sets both buttons to 16 px text with 10 px padding.
            if(isSupervisor.equals("0")){
                holder.cancelButton.setVisibility(View.GONE);
            }else{
                holder.actionButton.setPadding(10,10,10,10);
                holder.cancelButton.setPadding(10,10,10,10);
                holder.actionButton.setTextSize(COMPLEX_UNIT_PX,16);
                holder.cancelButton.setTextSize(COMPLEX_UNIT_PX,16);
            }
            // A reference of A17 shows as "  #A17", with two leading spaces.
            holder.referenceNo.setText("  #"+order.getReferenceNo());
            holder.placedTime.setText(order.getCreated());
            // Only PLACED, ACCEPTED and PICKED keep the cancel button. DELIVERED and every other
            // status hide it.
            if(order.getDeStatus().equals("PLACED")){
                holder.status.setTextColor(Color.parseColor("#0ec3c6"));
                holder.status.setText(order.getDeStatus());
            }else if(order.getDeStatus().equals("ACCEPTED")||order.getDeStatus().equals("PICKED")){
                holder.status.setTextColor(Color.parseColor("#46b653"));
                holder.status.setText(order.getDeStatus());
            }else if(order.getDeStatus().equals("DELIVERED")){
                holder.status.setTextColor(Color.parseColor("#e29804"));
                holder.status.setText(order.getDeStatus());
                holder.cancelButton.setVisibility(View.GONE);
            }else{
                holder.status.setTextColor(Color.parseColor("#d62424"));
                holder.status.setText(order.getDeStatus());
                holder.cancelButton.setVisibility(View.GONE);
            }

            // These fields are set from the order on every bind, so a reused row never keeps the
            // previous order's text.
            holder.merchantName.setText(order.getMerchantName());
            holder.executiveName.setText(order.getDeliveryExecutiveName());
            holder.acceptedTime.setText(order.getAcceptedTime());
            holder.pickedTime.setText(order.getPickedTime());
            holder.deliveredTime.setText(order.getDeliveredTime());
            holder.address.setText(order.getDestinationZone());
            holder.salik.setText(order.getSalik());
            // Payment mode "0" shows as PPD with amount 0.00, whatever amount the server sent. Any
            // other value shows as COD with the server amount.
            if(order.getPaymentMode().equals("0")){
                holder.paymentMode.setText("PPD");
                holder.orderAmount.setText("0.00");
            }else {
                holder.paymentMode.setText("COD");
                // For payment mode 1 and an amount of 25.50 the row reads COD and 25.50.
                holder.orderAmount.setText(order.getOrderAmount());
            }
        // The listeners are set on every bind and replace the previous ones, so a reused row acts
        // on its current order.
        holder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's own timings decide: shown ones are hidden, hidden ones shown.
                if (clickHolder.timingsLayout.getVisibility() == View.VISIBLE) {
                    clickHolder.detailsButton.setText("View Details");
                    clickHolder.timingsLayout.startAnimation(loadAnimation(context, R.anim.slide_down));
                    clickHolder.timingsLayout.setVisibility(View.GONE);
                } else {
                    clickHolder.detailsButton.setText("Hide Details");
                    clickHolder.timingsLayout.startAnimation(loadAnimation(context, R.anim.slide_up));
                    clickHolder.timingsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        holder.navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The destination zone is passed as a free-text navigation query. The intent is
                // bound to the Google Maps package, so that app must be installed.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+order.getDestinationZone());
                // startActivity is called on the adapter's context, which is the hosting activity,
                // so no new-task flag is needed.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                context.startActivity(mapIntent);
            }
        });

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. The stored contact is appended directly after "+97".
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+97"+order.getMerchantContact(), null));
                context.startActivity(callIntent);

            }
        });

        // Cancelling always sends de_status "CANCELLED" for this row's order id.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The log shows the reference number, while the request carries the order id.
                Log.d("Button action",order.getReferenceNo());
                cancelOrder(order.getOrderId(),"CANCELLED");
            }
        });

        return itemView;

    }


    /**
     * Holds a row's child views so they are looked up once, when the row is inflated.
     */
    public class ViewHolder{
        TextView referenceNo,placedTime,status,paymentMode,orderAmount,merchantName,executiveName;
        TextView acceptedTime,pickedTime,deliveredTime,address,salik;
        Button detailsButton, actionButton,cancelButton;
        LinearLayout timingsLayout;
        ImageButton navigationButton,callButton;
    }
}
