/*
 * Shows the delivery executive's current orders. onCreateView reads the user id, API key, type and
 * cluster id from default shared preferences. loadOrders posts them as JSON and converts each
 * entry of the response's data array into an OrderItem for an OrdersAdapter, showing empty name
 * and time fields as Waiting. A progress dialog covers the request until either callback closes
 * it. A window-focus listener hides the list behind an error text when focus returns while offline
 * or with GPS off. The listener is stored so onDestroyView can remove it, and registering it
 * requires rootView to be set first.
 */
package com.brivilor.delivery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryOrdersFragment extends Fragment {

    /**
     * Holds the last data array from a response. It is null when the key is absent, and unchanged
     * when reading success throws first.
     */
    JSONArray orders;
    OrdersAdapter orderAdapter;
    SharedPreferences preferences;
    boolean gpsEnabled, internetConnected;
    NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    ListView ordersList;
    String userId, apiKey, type, clusterId;
    OrderItem currentOrder;
    /**
     * A reused list: it is cleared only when a non-empty array arrives, and each new OrdersAdapter
     * wraps it.
     */
    List<OrderItem> orderList = new ArrayList<>();
    TextView errorText, emptyText;
    Context context;
    View rootView;
    /** Sits on the window's observer, which outlives this view, until onDestroyView. */
    ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The local variable shadows the field; the field assignment below is what the listener
        // methods use.
        View rootView = inflater.inflate(R.layout.fragments_my_orders, container, false);
        context = getActivity();
        this.rootView = rootView;
        errorText = (TextView) rootView.findViewById(R.id.error);
        emptyText = (TextView) rootView.findViewById(R.id.none);
        // The initial GPS state; the focus listener re-reads it on every focus change.
        gpsEnabled = networkReceiver.checkGpsEnabled(getContext());

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        userId = preferences.getString("user_id", "");
        // A missing preference defaults to an empty string and goes into the request unchanged.
        apiKey = preferences.getString("api_key", "");
        type = preferences.getString("type", "");
        clusterId = preferences.getString("cluster_id", "");

        ordersList = (ListView) rootView.findViewById(R.id.listView_myorders);
        // The request is asynchronous, so this returns the view before any rows exist; the
        // callback fills the list later.
        loadOrders();
        registerFocusListener();
        return rootView;
    }

    private void loadOrders() {


        // Dismissed by every answer and by a network error.
        final ProgressDialog pd = new ProgressDialog(context, R.style.ProgressDialogTheme);
        pd.setMessage("Wait ! Prcessing Orders");
        pd.setCancelable(true);
        pd.show();
        String url = "https://backend.example/apiv3/de_order_list";

        RequestQueue queue;
        queue = DeliveryApplication.getRequestQueue(context);

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("api_key", apiKey);
        params.put("type", type);
        params.put("cluster_id", clusterId);

        // Builds the body as a flat JSON object of the four string values.
        JSONObject obj = new JSONObject(params);

        JsonObjectRequest request = new
                JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Remains 0 when "success" is absent, which routes the response to the
                        // non-success path.
                        Integer success = 0;
                        try {
                            // Only the parsed value 1 counts as success. A JSON string "1" and a
                            // JSON number 1 both arrive here as "1" through getString.
                            success = Integer.parseInt(response.getString("success"));
                            // "data" is optional. Without it, orders is null.
                            orders = response.optJSONArray("data");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Logs a stack trace when the response has no message; the value read
                            // here is not kept.
                            response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A non-success response leaves the list and the empty text unchanged.
                        if (success == 1) {
                            pd.dismiss();
                            try {
                                // Null or an empty array shows the empty text.
                                if (orders != null && orders.length() > 0) {
                                    emptyText.setVisibility(View.GONE);
                                    orderList.clear();
                                    for (int i = 0; i < orders.length(); i++) {
                                        // Each entry must carry all fourteen keys read below. One
                                        // missing key throws, the outer catch logs it, and
                                        // setAdapter is skipped with orderList only partly
                                        // refilled.
                                        JSONObject currentItem = orders.getJSONObject(i);
                                        currentOrder = new OrderItem();
                                        currentOrder.setOrderId(currentItem.getString("order_id"));
                                        currentOrder.setReferenceNo(currentItem.getString("reference_no"));
                                        currentOrder.setCreated(currentItem.getString("created"));
                                        currentOrder.setDeStatus(currentItem.getString("de_status"));
                                        currentOrder.setMerchantName(currentItem.getString("merchant_name"));
                                        // An empty string becomes the word Waiting, here and for
                                        // the three timestamps below, so a blank field reads
                                        // Waiting in the list.
                                        if (currentItem.getString("delivery_executive_name").equals(""))
                                            currentOrder.setDeliveryExecutiveName("Waiting");
                                        else
                                            currentOrder.setDeliveryExecutiveName(currentItem.getString("delivery_executive_name"));

                                        if (currentItem.getString("order_accepted_time").equals(""))
                                            currentOrder.setAcceptedTime("Waiting");
                                        else
                                            currentOrder.setAcceptedTime(currentItem.getString("order_accepted_time"));

                                        if (currentItem.getString("picked_time").equals(""))
                                            currentOrder.setPickedTime("Waiting");
                                        else
                                            currentOrder.setPickedTime(currentItem.getString("picked_time"));

                                        if (currentItem.getString("delivered_time").equals(""))
                                            currentOrder.setDeliveredTime("Waiting");
                                        else
                                            currentOrder.setDeliveredTime(currentItem.getString("delivered_time"));

                                        // The remaining fields are copied as strings without any
                                        // check of their content.
                                        currentOrder.setDestinationZone(currentItem.getString("destination_zone"));
                                        currentOrder.setSalik(currentItem.getString("salik"));
                                        currentOrder.setPaymentMode(currentItem.getString("payment_mode"));
                                        currentOrder.setOrderAmount(currentItem.getString("order_amount"));
                                        currentOrder.setMerchantContact(currentItem.getString("merchant_contact"));
                                        orderList.add(currentOrder);
                                    }
                                    // A fresh adapter is made on each successful load rather than
                                    // notifying an existing one.
                                    orderAdapter = new OrdersAdapter(context, orderList);
                                    ordersList.setAdapter(orderAdapter);
                                } else {
                                    // This branch leaves orderList and the current adapter as they
                                    // were, so rows from an earlier load on this fragment stay in
                                    // the list.
                                    emptyText.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.v("Response--->My orders", "" + response);

                        } else {
                            pd.dismiss();
                            // optString returns an empty string when message is missing, which
                            // gives a blank toast.
                            Toast.makeText(context, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                // Shows the error's string form in a short toast.
                Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
            }
        }
        );

        queue.add(request);
    }

    public void registerFocusListener() {
        // Uses the stored rootView, so onCreateView has to assign the field before calling this.
        final ViewTreeObserver observer = rootView.getViewTreeObserver();

        // Replaces the list with an error message while offline or without GPS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Saving the listener lets onDestroyView remove this exact instance; below API level
            // 18 nothing is added.
            observer.addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Both checks run on focus loss too, but only gaining focus changes the views.
                    // The internet check comes first, so when both are off the internet message
                    // replaces the GPS one.
                    internetConnected = networkReceiver.isNetworkConnected(context);
                    gpsEnabled = networkReceiver.checkGpsEnabled(context);
                    if (hasFocus) {
                        errorText.setVisibility(View.GONE);
                        if (internetConnected) {
                            if (gpsEnabled) {
                                errorText.setVisibility(View.GONE);
                                ordersList.setVisibility(View.VISIBLE);
                            } else {
                                ordersList.setVisibility(View.GONE);
                                errorText.setText("No GPS Signal Found");
                                errorText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            ordersList.setVisibility(View.GONE);
                            errorText.setText("Please Connect to the Internet");
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the stored listener, so focus changes after the view is destroyed stop reaching
        // these views.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
}
