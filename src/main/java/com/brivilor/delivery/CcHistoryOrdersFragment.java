/*
 * Shows the user's order history in a list. It reads the user id, API key, type and cluster id
 * from default shared preferences, posts them as a JSON body to the history endpoint, and turns
 * each entry of the response's data array into an Order for an OrderListAdapter. A progress dialog
 * covers the request, and the response or error callback closes it. Separately, a window-focus
 * listener hides the list behind an error text when the window regains focus while offline or with
 * GPS off. onCreateView must store rootView before registerFocusListener runs, and onDestroyView
 * removes that same listener.
 */
package com.brivilor.delivery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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

public class CcHistoryOrdersFragment extends Fragment {

    /**
     * Holds the last data array taken from a response. It keeps its old value when reading success
     * throws, because the assignment after that read is skipped.
     */
    JSONArray orders;
    OrderListAdapter orderAdapter;
    SharedPreferences preferences;
    boolean gpsEnabled, internetConnected;
    NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    ListView ordersList;
    String userId, apiKey, type, clusterId;
    Order currentOrder;
    /**
     * One list instance for the fragment's life: each successful load clears and refills it, and
     * every adapter built in loadOrders wraps this same instance.
     */
    List<Order> orderList = new ArrayList<>();
    TextView errorText, emptyText;
    Context context;
    View rootView;
    /** Sits on the window's observer, which outlives this view, until onDestroyView. */
    ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The local rootView shadows the field; registerFocusListener and onDestroyView read the
        // field copy.
        View rootView = inflater.inflate(R.layout.fragments_ctc_orders, container, false);
        // The host activity serves as the context for the dialog, the request queue, the toasts
        // and the adapter.
        context = getActivity();
        this.rootView = rootView;
        errorText = (TextView) rootView.findViewById(R.id.error);
        emptyText = (TextView) rootView.findViewById(R.id.none);
        gpsEnabled = networkReceiver.checkGpsEnabled(getContext());

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference defaults to an empty string, and that empty string is sent in the
        // request body unchanged.
        userId = preferences.getString("user_id", "");
        apiKey = preferences.getString("api_key", "");
        type = preferences.getString("type", "");
        clusterId = preferences.getString("cluster_id", "");

        ordersList = (ListView) rootView.findViewById(R.id.listView_myorders);
        // The request runs asynchronously, so the view is returned before any order arrives; the
        // response callback fills the list later.
        loadOrders();
        registerFocusListener();
        return rootView;
    }

    private void loadOrders() {


        // The dialog is dismissed by every answer and by a network error.
        final ProgressDialog pd = new ProgressDialog(context, R.style.ProgressDialogTheme);
        pd.setMessage("Wait ! Prcessing Orders");
        pd.setCancelable(true);
        pd.show();
        String url = "https://backend.example/apiv4/cc_history_orders";

        RequestQueue queue;
        queue = DeliveryApplication.getRequestQueue(context);

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("api_key", apiKey);
        params.put("type", type);
        params.put("cluster_id", clusterId);

        // The map becomes a flat JSON object whose four keys carry the preference strings as the
        // POST body.
        JSONObject obj = new JSONObject(params);

        JsonObjectRequest request = new
                JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Stays 0 if success is missing, so the toast branch runs. Only the exact
                        // value 1 counts as success, so "0" or "2" both show the server message.
                        Integer success = 0;
                        try {
                            success = Integer.parseInt(response.getString("success"));
                            // Without "data", orders is null, which shows the empty text.
                            orders = response.optJSONArray("data");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (success == 1) {
                            pd.dismiss();
                            try {
                                // Only null shows the empty text. An empty array hides it and
                                // installs an adapter over an empty list.
                                if (orders != null) {
                                    emptyText.setVisibility(View.GONE);
                                    orderList.clear();
                                    for (int i = 0; i < orders.length(); i++) {
                                        // Each item must carry every key read below. A missing one
                                        // throws, the catch logs it, and setAdapter is skipped, so
                                        // the list view keeps its earlier adapter while orderList
                                        // is only partly refilled.
                                        JSONObject currentItem = orders.getJSONObject(i);
                                        currentOrder = new Order();
                                        currentOrder.setOrderId(currentItem.getString("order_id"));
                                        currentOrder.setReferenceNo(currentItem.getString("reference_no"));
                                        currentOrder.setPlacedTime(currentItem.getString("created"));
                                        currentOrder.setStatus(currentItem.getString("de_status"));
                                        currentOrder.setMerchantName(currentItem.getString("customer_name"));
                                        // An empty timestamp becomes the word Waiting, and the
                                        // picked and delivered times below follow the same rule.
                                        if (TextUtils.isEmpty(currentItem.getString("accepted_time")))
                                            currentOrder.setAcceptedTime("Waiting");
                                        else
                                            currentOrder.setAcceptedTime(currentItem.getString("accepted_time"));

                                        if (currentItem.getString("picked_time").equals(""))
                                            currentOrder.setPickedTime("Waiting");
                                        else
                                            currentOrder.setPickedTime(currentItem.getString("picked_time"));

                                        if (currentItem.getString("delivered_time").equals(""))
                                            currentOrder.setDeliveredTime("Waiting");
                                        else
                                            currentOrder.setDeliveredTime(currentItem.getString("delivered_time"));

                                        currentOrder.ignorePickupAddress(currentItem.getString("pickup_address"));
                                        currentOrder.setDeliveryAddress(currentItem.getString("drop_address"));
                                        // Salik and payment type are set to fixed values here
                                        // rather than read from the item.
                                        currentOrder.setSalik("0");
                                        currentOrder.setPaymentType("1");
                                        currentOrder.setOrderAmount(currentItem.getString("amount"));
                                        currentOrder.setMobile(currentItem.getString("customer_name"));
                                        orderList.add(currentOrder);
                                    }
                                    // A new adapter is built on every successful load instead of
                                    // notifying the old one.
                                    orderAdapter = new OrderListAdapter(context, orderList);
                                    ordersList.setAdapter(orderAdapter);
                                } else {
                                    emptyText.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.v("Response--->My orders", "" + response);

                        } else {
                            pd.dismiss();
                            // optString yields an empty string when the response has no message,
                            // which gives a blank toast.
                            Toast.makeText(context, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                // String concatenation uses the error's toString, which is its class name followed
                // by any message.
                Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
            }
        }
        );

        queue.add(request);
    }

    public void registerFocusListener() {
        // Reads the observer from the stored rootView, so onCreateView must assign that field
        // first.
        final ViewTreeObserver observer = rootView.getViewTreeObserver();

        // Replaces the list with an error message while offline or without GPS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The listener is kept in focusListener so onDestroyView can remove the same instance.
            // Below API level 18 nothing is added and the field stays null.
            observer.addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Both checks run on every focus change, whether focus is gained or lost, but
                    // the views change only when focus is gained.
                    internetConnected = networkReceiver.isNetworkConnected(context);
                    gpsEnabled = networkReceiver.checkGpsEnabled(context);
                    if (hasFocus) {
                        errorText.setVisibility(View.GONE);
                        // Connectivity is tested before GPS, so when both are off the internet
                        // message is the one shown.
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
        // Later focus changes would otherwise still reach errorText and ordersList of this
        // destroyed layout.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
}
