/*
 * Binds a list of OrderItem records to list view rows and turns row button taps into order status
 * changes. getView inflates each row once, caches its widgets in a ViewHolder, and fills them from
 * the order. It also refreshes the adapter's credential fields from default shared preferences,
 * and changeStatus reads those fields later, so a row must have been drawn before any tap sends a
 * request. Accept, pick and cancel taps post a JSON body through the app's shared Volley queue. On
 * success, the activity's containerView is replaced with a fragment chosen from the server's
 * message, while other taps open the delivered screen, maps navigation or the dialer.
 */
package com.brivilor.delivery;

import android.annotation.SuppressLint;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

public class OrdersAdapter extends BaseAdapter {
    /**
     * prefs and the string fields down to isSupervisor are shared by every row. getView overwrites
     * them on each call, and changeStatus reads userId to salik when a tap fires. They therefore
     * hold the last drawn row's values, except salik, which each button resets first.
     */
    SharedPreferences prefs;
    String userId;
    String apiKey;
    String type;
    String name;
    String mobile;
    String salik;
    String isSupervisor;
    Context context;
    /**
     * Backing list read directly by getCount, getItem and getView. The adapter keeps the caller's
     * reference, so edits to that list reach the screen when the list view next asks for rows.
     */
    public List<OrderItem> orders;
    private LayoutInflater inflater;

    public OrdersAdapter(Context context, List<OrderItem> orders) {
        this.context = context;
        this.orders = orders;
        // Kept for getView; the two toast helpers fetch their own inflater.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Builds a short toast from the green custom layout, putting the message into its
     * error_from_server text view, and shows it near the bottom of the screen.
     */
    public void showSuccessToast(String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent is given because the view belongs to the toast, not to any list row.
        View layout = inflater.inflate(R.layout.mycustom_toast_green, null);

        TextView messageView = (TextView) layout.findViewById(R.id.error_from_server);
        messageView.setText(message);

        Toast toast = new Toast(context);

        // Centred horizontally on the bottom edge and lifted 20 pixels from it.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * The credential fields are read when this runs, so it sends whatever values the most recent
     * getView call stored. salik is the tapped row's, set by its button.
     */
    public void changeStatus(String orderId, String deStatus) {
        // The dialog is cancelable, so the user can close it while the request keeps running. The
        // success, failure and error paths each dismiss it as well.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(true);
        progressDialog.show();
        final RequestQueue requestQueue;
        requestQueue = DeliveryApplication.getRequestQueue(context);
        // Every value is sent as a string. Preferences that were never saved arrive as empty
        // strings, because getView reads them with an empty default.
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("name", name);
        params.put("api_key", apiKey);
        params.put("type", type);
        params.put("de_status", deStatus);
        params.put("order_id", orderId);
        params.put("mobile", mobile);
        params.put("no_salik", salik);
        // Only cancellations carry cancelled_by; accept and pick requests send the same keys
        // without it.
        if (deStatus.equals("CANCELLED")) {
            params.put("cancelled_by", "merchant");
        }
        final JSONObject parameter = new JSONObject(params);
        // The request body holds the api key, so only the order and status are logged
        Log.v("REq", "order_id=" + orderId + ", de_status=" + deStatus);

        // Volley delivers both listeners on the main thread, which is why they can touch the
        // dialog, toasts and fragment manager directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://old.orders.example/apiv3/change_status", parameter, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Defaults for a reply without a success key: the JSONException is only printed,
                // success stays 0 and the error branch runs.
                Integer success = 0;
                String message = null;
                Log.v("Response--->New Orders", "" + response);
                try {
                    // getString returns a number as text, so a reply with success 1 or "1" both
                    // parse to 1.
                    success = Integer.parseInt(response.getString("success"));
                    message = response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.v("Change Status-->", "" + response);
                // The Integer is unboxed here, so this is a numeric comparison rather than a
                // reference check.
                if (success == 1) {
                    progressDialog.dismiss();
                    showSuccessToast(message);
                    Fragment frag;
                    // The message text picks the next screen. "Order cancelled" opens the new
                    // orders list, while "Order Accepted" and any other message, such as the reply
                    // to a pick, open the delivery orders list.
                    if (message.equals("Order Accepted")) {
                        frag = new DeliveryOrdersFragment();
                    } else if (message.equals("Order cancelled")) {
                        frag = new NewOrdersFragment();
                    } else {
                        frag = new DeliveryOrdersFragment();
                    }
                    // The context must be an AppCompatActivity or this cast throws. The fragment
                    // replaces whatever containerView holds.
                    FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.containerView, frag);
                    transaction.commit();
                } else {
                    progressDialog.dismiss();
                    showErrorToast(message);

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, timeouts and non-success HTTP codes land here, and the error's
                // string form is shown as the message.
                progressDialog.dismiss();
                showErrorToast("" + error);
            }
        });
        // The request starts only once queued. The method returns at once, and the dialog stays up
        // until one of the callbacks dismisses it.
        requestQueue.add(request);
    }

    /**
     * Same as showSuccessToast but uses the red layout. It is called for error callbacks and for
     * server replies whose success is not 1.
     */
    public void showErrorToast(String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.mycustom_toast_red, null);

        TextView messageView = (TextView) layout.findViewById(R.id.error_from_server);
        messageView.setText(message);

        Toast toast = new Toast(context);

        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Holds one row's widgets so findViewById runs only when the row is first inflated; it travels
     * as the row view's tag.
     */
    public class ViewHolder {
        TextView referenceNo, placedTime, status, deliveryExecutiveName, acceptedTime, pickedTime, deliveredTime, address, merchantName, salik, mode, order_amount;
        Button viewOrHideDetailsButton, actionButton, cancelButton;
        LinearLayout timeLayout;
        ImageButton navigationButton, callButton;
    }

    @Override
    public int getCount() {
        // One row per order; an empty list gives zero rows.
        return orders.size();
    }

    @Override
    public Object getItem(int location) {

        return orders.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the order if the
        // list is reordered.
        return position;
    }

    /**
     * Each position is its own view type, so a recycled convertView only ever comes from the same
     * position. A row's timings visibility therefore carries over when it is redrawn. A list view
     * needs at least one type, even for no orders.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay below getViewTypeCount. Positions run from 0 to getCount() minus 1, so they
        // do.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final so the click listeners below capture this row's own order, not whatever the shared
        // fields hold when the tap comes.
        final OrderItem orderItem = orders.get(position);
        final ViewHolder h;

        // A view is built only the first time this position is drawn; after that, the holder comes
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.orders_row_view, null);
            h = new ViewHolder();
            h.referenceNo = (TextView) convertView.findViewById(R.id.reference_no);
            h.placedTime = (TextView) convertView.findViewById(R.id.placed_time);
            h.status = (TextView) convertView.findViewById(R.id.status);
            h.mode = (TextView) convertView.findViewById(R.id.mode);
            h.order_amount = (TextView) convertView.findViewById(R.id.order_amount);
            h.merchantName = (TextView) convertView.findViewById(R.id.merchant_name);
            h.deliveryExecutiveName = (TextView) convertView.findViewById(R.id.delivery_executive_name);
            h.acceptedTime = (TextView) convertView.findViewById(R.id.accepted_time);
            h.pickedTime = (TextView) convertView.findViewById(R.id.picked_time);
            h.deliveredTime = (TextView) convertView.findViewById(R.id.delivered_time);
            h.address = (TextView) convertView.findViewById(R.id.address);
            h.salik = (TextView) convertView.findViewById(R.id.salik);
            h.viewOrHideDetailsButton = (Button) convertView.findViewById(R.id.button_view_or_hide_details);
            h.actionButton = (Button) convertView.findViewById(R.id.action_button);
            h.cancelButton = (Button) convertView.findViewById(R.id.cancel_button);
            h.timeLayout = (LinearLayout) convertView.findViewById(R.id.layout_timings);
            h.navigationButton = (ImageButton) convertView.findViewById(R.id.button_navigation);
            h.callButton = (ImageButton) convertView.findViewById(R.id.button_call);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        // Preferences are reread on every bind, so changed login values take effect at the next
        // redraw.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        isSupervisor = prefs.getString("is_supervisor", "");
        userId = prefs.getString("user_id", "");
        apiKey = prefs.getString("api_key", "");
        type = prefs.getString("type", "");
        name = prefs.getString("name", "");
        mobile = prefs.getString("mobile", "");

        // Both buttons are made visible first because a recycled row may have hidden them for a
        // delivered or other final status.
        h.actionButton.setVisibility(View.VISIBLE);
        h.cancelButton.setVisibility(View.VISIBLE);
        // Keeps the timings panel as the row last left it. Visible stays visible, and anything
        // else, including INVISIBLE, becomes GONE. A freshly inflated row starts from the layout
        // file's own visibility.
        if (h.timeLayout.getVisibility() == View.VISIBLE)
            h.timeLayout.setVisibility(View.VISIBLE);
        else
            h.timeLayout.setVisibility(View.GONE);

        // An is_supervisor value of "0" hides the cancel button. Any other value, including an
        // empty string when the key is absent, keeps it and sets both buttons to 10 px padding and
        // 18 px text.
        if (isSupervisor.equals("0")) {
            h.cancelButton.setVisibility(View.GONE);
        } else {
            h.actionButton.setPadding(10, 10, 10, 10);
            h.cancelButton.setPadding(10, 10, 10, 10);
            h.actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
            h.cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
        }

        // Two leading spaces and a hash are added, so reference 1042 shows as "  #1042".
        h.referenceNo.setText("  #" + orderItem.getReferenceNo());
        h.placedTime.setText(orderItem.getCreated());
        // Set here as well, but any later bind overwrites it, which is why each tap handler resets
        // it before calling changeStatus.
        salik = orderItem.getSalik();
        // Payment mode "0" shows PPD with an amount of 0.00. Any other mode shows COD with the
        // order's amount text as given.
        if (orderItem.getPaymentMode().equals("0")) {
            h.mode.setText("PPD");
            h.order_amount.setText("0.00");
        } else {
            h.mode.setText("COD");
            h.order_amount.setText(orderItem.getOrderAmount());
        }
        // Status sets the action label: PLACED shows Accept, ACCEPTED shows Pick, and PICKED shows
        // Deliver. DELIVERED and any other status, such as CANCELLED, hide both buttons.
        if (orderItem.getDeStatus().equals("PLACED")) {
            h.status.setTextColor(Color.parseColor("#0ec3c6"));
            h.status.setText(orderItem.getDeStatus());
            h.actionButton.setText("Accept");
        } else if (orderItem.getDeStatus().equals("ACCEPTED")) {
            h.status.setTextColor(Color.parseColor("#46b653"));
            h.status.setText(orderItem.getDeStatus());
            h.actionButton.setText("Pick");
        } else if (orderItem.getDeStatus().equals("PICKED")) {
            h.status.setTextColor(Color.parseColor("#46b653"));
            h.status.setText(orderItem.getDeStatus());
            h.actionButton.setText("Deliver");
        } else if (orderItem.getDeStatus().equals("DELIVERED")) {
            h.status.setTextColor(Color.parseColor("#e29804"));
            h.status.setText(orderItem.getDeStatus());
            h.actionButton.setVisibility(View.GONE);
            h.cancelButton.setVisibility(View.GONE);
        } else {
            h.status.setTextColor(Color.parseColor("#d62424"));
            h.status.setText(orderItem.getDeStatus());
            h.actionButton.setVisibility(View.GONE);
            h.cancelButton.setVisibility(View.GONE);
        }
        h.merchantName.setText(orderItem.getMerchantName());
        h.deliveryExecutiveName.setText(orderItem.getDeliveryExecutiveName());
        h.acceptedTime.setText(orderItem.getAcceptedTime());
        h.pickedTime.setText(orderItem.getPickedTime());
        h.deliveredTime.setText(orderItem.getDeliveredTime());
        h.address.setText(orderItem.getDestinationZone());
        // This is the same value that the tap handlers send as no_salik.
        h.salik.setText(orderItem.getSalik());
        // Listeners are set again on every bind, and setOnClickListener replaces the previous one,
        // so a row never holds two.
        h.viewOrHideDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's own timings decide: shown ones are hidden, hidden ones shown.
                if (h.timeLayout.getVisibility() == View.VISIBLE) {
                    h.viewOrHideDetailsButton.setText("View Details");
                    Animation aniSlide = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                    h.timeLayout.startAnimation(aniSlide);
                    h.timeLayout.setVisibility(View.GONE);
                } else {
                    h.viewOrHideDetailsButton.setText("Hide Details");
                    Animation aniSlide = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                    h.timeLayout.startAnimation(aniSlide);
                    h.timeLayout.setVisibility(View.VISIBLE);

                }
            }
        });


        h.navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination zone text becomes the navigation query. The intent is pinned to
                // the Google Maps package, so startActivity throws ActivityNotFoundException when
                // no such app is installed.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + orderItem.getDestinationZone());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                context.startActivity(mapIntent);
            }
        });
        h.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in. The merchant
                // contact is appended right after +97, exactly as stored.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                        "tel", "+97" + orderItem.getMerchantContact(), null));
                context.startActivity(intent);
            }
        });
        h.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset from this row because another row's bind may have replaced the shared
                // field since this row was drawn.
                salik = orderItem.getSalik();
                // PLACED and ACCEPTED orders advance on the server directly. PICKED is the only
                // other status that leaves this button visible, and it opens DeliveredActivity
                // with the order's details instead.
                if (orderItem.getDeStatus().equals("PLACED"))
                    changeStatus(orderItem.getOrderId(), "ACCEPTED");
                else if (orderItem.getDeStatus().equals("ACCEPTED"))
                    changeStatus(orderItem.getOrderId(), "PICKED");
                else {
                    Intent intent = new Intent(context, DeliveredActivity.class);
                    intent.putExtra("ordernumber", orderItem.getOrderId());
                    intent.putExtra("referencenumber", orderItem.getReferenceNo());
                    intent.putExtra("order_status", orderItem.getDeStatus());
                    intent.putExtra("salik", orderItem.getSalik());
                    intent.putExtra("payment_mode", orderItem.getPaymentMode());
                    intent.putExtra("order_amount", orderItem.getOrderAmount());
                    // Suppresses the window transition when the delivered screen opens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                }
            }
        });
        // Sends CANCELLED, which adds cancelled_by to the body. A successful reply reading "Order
        // cancelled" swaps in the new orders list.
        h.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Button action", orderItem.getReferenceNo());
                salik = orderItem.getSalik();
                changeStatus(orderItem.getOrderId(), "CANCELLED");
            }
        });
        // The same view is returned whether new or recycled, and the list view keeps it for reuse
        // at this position's type.
        return convertView;
    }

}
