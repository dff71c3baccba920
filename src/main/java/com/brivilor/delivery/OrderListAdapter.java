/*
 * Renders each order as a row showing status, payment and timings, with buttons that open
 * directions, start a dial, toggle a details panel or advance the order one step. Advancing calls
 * changeOrderStatus, which posts the new status with the user's credentials and, on success,
 * replaces the container with a fresh MyOrdersFragment so the list reloads. The credential fields
 * are read from default shared preferences inside getView, and noSalik is set from the clicked
 * order just before the call, so changeOrderStatus depends on getView having run first.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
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

public class OrderListAdapter extends BaseAdapter {

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    public class OrderViewHolder {
        TextView referenceNo;
        TextView placedTime;
        TextView status;
        TextView paymentMode;
        TextView orderAmount;
        TextView merchantName;
        TextView acceptedTime;
        TextView pickedTime;
        TextView deliveredTime;
        TextView deliveryAddress;
        Button detailsButton;
        Button actionButton;
        LinearLayout timingsLayout;
        ImageButton navigationButton;
        ImageButton callButton;
    }
    /**
     * Must be an AppCompatActivity, because it inflates the toasts, starts the intents and
     * supplies the fragment manager for the refresh.
     */
    Context context;
    public List<Order> orders;
    private LayoutInflater inflater;
    /**
     * Holds the salik value of the order that was bound or clicked most recently, and is sent as
     * no_salik.
     */
    String noSalik;
    /**
     * Filled from preferences on every getView call and then posted by changeOrderStatus; until
     * some row is bound they are null.
     */
    String type, userId, apiKey;
    String mobile, isSupervisor;
    String userName;
    SharedPreferences preferences;

    public OrderListAdapter(Context context, List<Order> orders) {
        this.context = context;
        this.orders = orders;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates the green layout without a parent and shows it at the bottom center, offset 20
     * pixels, for the short duration.
     */
    public void showSuccessToast(String msg){


        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mycustom_toast_green,null);

        // set a message
        TextView text = (TextView) layout.findViewById(R.id.error_from_server);
        text.setText(msg);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();

    }

    /**
     * Posts every credential together with orderId and the target status as one JSON object;
     * cancelled_by is added only when the status is CANCELLED.
     */
    public void changeOrderStatus(final String orderId, final String status){

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(true);
        progressDialog.show();

        RequestQueue queue = DeliveryApplication.getRequestQueue(context);

        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("name", userName);
        params.put("api_key", apiKey);
        params.put("type", type);
        params.put("status", status);
        params.put("order_id", orderId);
        params.put("mobile", mobile);
        params.put("no_salik", noSalik);
        if(status.equals("CANCELLED")){
            params.put("cancelled_by", "merchant");
        }

        JSONObject jsonObject = new JSONObject(params);
        String url = "https://old.courier-service.example/apiv4/change_order_status";
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Starts at 0, so a reply whose success field cannot be read takes the failure
                // path. success is read before message, so a reply that has success but no message
                // still succeeds, with a null message.
                Integer success = 0;
                String message = null;

                Log.v("Response--->New Orders",""+response);

                try {

                    success = Integer.parseInt(response.getString("success"));
                    message = response.getString("message");


                }
                catch (JSONException e) {

                    e.printStackTrace();
                }
                Log.v("Change Status-->",""+response);

                // The Integer is unboxed for the comparison, so only the value 1 takes the success
                // path.
                if(success == 1){

                    progressDialog.dismiss();
                    showSuccessToast(message);
                    // The list refreshes by replacing the container with a new fragment; this
                    // adapter is never notified of the change itself.
                    Fragment mf = new MyOrdersFragment();
                    FragmentTransaction transaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.containerView,mf);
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
                // Network and server errors show their text in the red toast after the dialog
                // closes.
                showErrorToast("" + error);
            }
        });

        queue.add(request_json);



    }

    /**
     * Same as showSuccessToast, but inflates the red layout.
     */
    public void showErrorToast(String msg){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mycustom_toast_red,null);

        // set a message
        TextView text = (TextView) layout.findViewById(R.id.error_from_server);
        text.setText(msg);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 20);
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
        return i;
    }

    @Override
    public int getItemViewType (int position) {
        return position;
    }

    @Override
    public int getViewTypeCount () {
        // A list view needs at least one type, even for no orders.
        return Math.max(1, getCount());
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        OrderViewHolder viewHolder = null;
        final Order order = orders.get(i);

        if(view == null) {
            // Inflated without a parent, so layout parameters on the row's root are ignored.
            view = inflater.inflate(R.layout.ctc_order_row, null);
            viewHolder = new OrderViewHolder();
            viewHolder.referenceNo = (TextView) view.findViewById(R.id.reference_no);
            viewHolder.placedTime = (TextView) view.findViewById(R.id.placed_time);
            viewHolder.status = (TextView) view.findViewById(R.id.status);
            viewHolder.paymentMode = (TextView) view.findViewById(R.id.mode);
            viewHolder.orderAmount = (TextView) view.findViewById(R.id.order_amount);
            viewHolder.merchantName = (TextView) view.findViewById(R.id.merchant_name);
            viewHolder.acceptedTime = (TextView) view.findViewById(R.id.accepted_time);
            viewHolder.pickedTime = (TextView) view.findViewById(R.id.picked_time);
            viewHolder.deliveredTime = (TextView) view.findViewById(R.id.delivered_time);
            TextView pickupAddress = (TextView) view.findViewById(R.id.pickupAddress);
            viewHolder.deliveryAddress = (TextView) view.findViewById(R.id.deliveryAddress);
            viewHolder.detailsButton = (Button) view.findViewById(R.id.button_view_or_hide_details);
            viewHolder.actionButton = (Button) view.findViewById(R.id.action_button);
            viewHolder.timingsLayout = (LinearLayout) view.findViewById(R.id.layout_timings);
            viewHolder.navigationButton = (ImageButton) view.findViewById(R.id.button_navigation);
            viewHolder.callButton = (ImageButton) view.findViewById(R.id.button_call);
            view.setTag(viewHolder);

        }

        else {
            viewHolder = (OrderViewHolder) view.getTag();
        }
        // Preferences are reread on every bind, so the credential fields match the current user
        // when an action is clicked later. Missing keys become empty strings.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        isSupervisor = preferences.getString("is_supervisor", "");
        userId = preferences.getString("user_id", "");
        apiKey = preferences.getString("api_key", "");
        type = preferences.getString("type", "");
        userName = preferences.getString("name", "");
        mobile = preferences.getString("mobile", "");

        // Reset to visible on every bind, because a recycled row may have been hidden for a final
        // status.
        viewHolder.actionButton.setVisibility(View.VISIBLE);

        if(viewHolder.timingsLayout.getVisibility() == View.VISIBLE){
            viewHolder.timingsLayout.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.timingsLayout.setVisibility(View.GONE);
        }

        // Any value other than "0", including the empty default, shrinks the padding and sets an
        // 18 px text size.
        if(!isSupervisor.equals("0")) {
            viewHolder.actionButton.setPadding(10,10,10,10);
            viewHolder.actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
        }

        viewHolder.referenceNo.setText("  #" + order.getReferenceNo());
        viewHolder.placedTime.setText(order.getPlacedTime());
        // Overwritten by every row that is bound; the click handler sets it again from its own
        // order before posting.
        noSalik = order.getSalik();
        // For example, type "0" shows PPD with 0.00 whatever orderAmount holds, while "1" shows
        // COD with the stored amount.
        if(order.getPaymentType().equals("0")){
            viewHolder.paymentMode.setText("PPD");
            viewHolder.orderAmount.setText("0.00");
        }
        else {
            viewHolder.paymentMode.setText("COD");
            viewHolder.orderAmount.setText(order.getOrderAmount());
        }


        // The status picks both the colour and the next-step label: PLACED leads to Accept,
        // ACCEPTED to Pick and PICKED to Deliver.
        if(order.getStatus().equals("PLACED")){
            viewHolder.status.setTextColor(Color.parseColor("#0ec3c6"));
            viewHolder.status.setText(order.getStatus());
            viewHolder.actionButton.setText("Accept");
        }

        else if(order.getStatus().equals("ACCEPTED")){
            viewHolder.status.setTextColor(Color.parseColor("#46b653"));
            viewHolder.status.setText(order.getStatus());
            viewHolder.actionButton.setText("Pick");
        }

        else if(order.getStatus().equals("PICKED")){
            viewHolder.status.setTextColor(Color.parseColor("#46b653"));
            viewHolder.status.setText(order.getStatus());
            viewHolder.actionButton.setText("Deliver");
        }
        else {
            // DELIVERED and every other status, such as CANCELLED, get only a colour and no action
            // button.
            if(order.getStatus().equals("DELIVERED")){
                viewHolder.status.setTextColor(Color.parseColor("#e29804"));
            }else{
                viewHolder.status.setTextColor(Color.parseColor("#d62424"));

            }

            viewHolder.status.setText(order.getStatus());
            viewHolder.actionButton.setVisibility(View.GONE);


        }

        if(order.getMerchantName() == null){
            viewHolder.merchantName.setText("NA");
        }else{
            viewHolder.merchantName.setText(order.getMerchantName());
        }

        viewHolder.acceptedTime.setText(order.getAcceptedTime());
        viewHolder.pickedTime.setText(order.getPickedTime());
        viewHolder.deliveredTime.setText(order.getDeliveredTime());
        viewHolder.deliveryAddress.setText(order.getDeliveryAddress());

        // A final copy lets the click listeners reach the holder of this particular row.
        final OrderViewHolder clickHolder = viewHolder;
        // Toggles the timings panel with a slide animation and switches the button label between
        // View Details and Hide Details.
        viewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(clickHolder.timingsLayout.getVisibility() == View.VISIBLE){
                    clickHolder.detailsButton.setText("View Details");
                    clickHolder.timingsLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down));
                    clickHolder.timingsLayout.setVisibility(View.GONE);
                }

                else{
                    clickHolder.detailsButton.setText("Hide Details");
                    clickHolder.timingsLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up));
                    clickHolder.timingsLayout.setVisibility(View.VISIBLE);

                }
            }
        });

        viewHolder.navigationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Passes the raw delivery address as the navigation query and restricts the intent
                // to the maps package; if that app is not installed, startActivity throws
                // ActivityNotFoundException.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + order.getDeliveryAddress());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                context.startActivity(mapIntent);

            }
        });

        viewHolder.callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the dialer with the fixed prefix prepended to the stored mobile.
                // ACTION_DIAL only pre-fills the number, so the user still places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+97"+order.getMobile(), null));
                context.startActivity(intent);

            }
        });

        // The listeners are replaced on every bind, so a recycled row always acts on the order it
        // now shows.
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Refreshed from this order, because the field may hold another row's value from a
                // later bind.
                noSalik = order.getSalik();
                if(order.getStatus().equals("PLACED")){
                    changeOrderStatus(order.getOrderId(), "ACCEPTED");
                }

                else if(order.getStatus().equals("ACCEPTED")){
                    changeOrderStatus(order.getOrderId(), "PICKED");
                }

                else {
                    // Sends DELIVERED; in practice this branch is reached from PICKED, since the
                    // button is hidden for the other statuses.
                    changeOrderStatus(order.getOrderId(), "DELIVERED");
                }
            }
        });

        return view;

    }


}
