/*
 * Lists the signed-in user's delivered orders page by page and swaps the list for an error message
 * when the network or GPS is unavailable. onCreateView reads user id, API key, type and cluster id
 * from default shared preferences, registers a window-focus listener, requests the first page and
 * adds a spinner and a "Load More..." button as list footers. Each reply is parsed into OrderItem
 * objects in deliveredOrders, and the id of the last order on a page is kept in lastOrderId as the
 * cursor for the next request. After every page a new OrdersAdapter over the whole accumulated
 * list is set on the list view.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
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

public class DeliveredOrdersFragment extends Fragment {
    /**
     * The "data" array from the latest reply, shared by both loaders; null when the reply has no
     * "data" key.
     */
    JSONArray orders;
    OrderItem  currentOrder;
    Context context;
    /**
     * Every page parsed so far: the first load clears it, and loadMoreOrders appends to it.
     */
    List<OrderItem> deliveredOrders = new ArrayList<OrderItem>();
    /**
     * lastOrderId starts null and is set to the final order id of each non-empty page;
     * loadMoreOrders sends it as "order_id".
     */
    String userId, apiKey, type, clusterId, lastOrderId = null;
    ProgressBar progressBar;
    ListView listView;
    OrdersAdapter adapter;
    TextView errorView,noneView;
    NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    boolean gpsEnabled, internetConnected;
    SharedPreferences  preferences;
    View rootView;
    /** Sits on the window's observer, which outlives this view, until onDestroyView. */
    ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    /**
     * Index of the last row before a load-more tap, restored with setSelection once the new page
     * is shown.
     */
    int scrollPosition;
    public DeliveredOrdersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This local shadows the field; it is copied into the field on the next lines so that
        // registerFocusListener and onDestroyView can reach it.
        View rootView = inflater.inflate(R.layout.fragment_delivered_orders, container, false);
        this.context = this.getActivity();
        this.rootView = rootView;
        errorView = (TextView) rootView.findViewById(R.id.error);
        noneView = (TextView) rootView.findViewById(R.id.none);
        gpsEnabled = networkReceiver.checkGpsEnabled(this.getContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        userId  = preferences.getString("user_id","");
        apiKey  = preferences.getString("api_key","");
        type    = preferences.getString("type","");
        clusterId = preferences.getString("cluster_id","");
        listView = (ListView)rootView.findViewById(R.id.listView_deliveredorders);
        // Must follow the rootView assignment, because it reads that view's tree observer.
        this.registerFocusListener();
        // The reply is delivered later on the main thread, so the footers added below are in place
        // before any callback calls setAdapter.
        loadDeliveredOrders();

        // The spinner footer stays hidden until the button is tapped, and each load-more outcome
        // hides it again.
        progressBar = new ProgressBar(context);
        Button btn = new Button(context);
        btn.setText("Load More...");
        listView.addFooterView(progressBar);
        progressBar.setVisibility(View.GONE);
        listView.addFooterView(btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // With an adapter count of 20, this stores 19, and the list is moved back to that
                // row after the next page arrives.
                scrollPosition = adapter.getCount()-1;
                loadMoreOrders();
            }
        });
        return rootView;

    }
    /**
     * Fetches the first page, always sending "0" as the order cursor, behind a cancelable dialog.
     * The dialog is dismissed on every outcome, and a failed or unsuccessful reply changes nothing
     * else on screen.
     */
    private void loadDeliveredOrders() {
        final ProgressDialog progress = new ProgressDialog(context,R.style.ProgressDialogTheme);
        progress.setMessage("Wait ! Prcessing Orders");
        progress.setCancelable(true);
        progress.show();
        final RequestQueue queue = DeliveryApplication.getRequestQueue(context);
        final String url = "https://old.courier.example/apiv3/de_history_orders2";
        Map<String,String> params = new HashMap<String, String>();
        params.put("user_id",userId);
        params.put("api_key",apiKey);
        params.put("type",type);
        params.put("cluster_id",clusterId);
        params.put("order_id","0");
        JSONObject jsonObject = new JSONObject(params);
        // Log the request without the API key
        Map<String,String> logParams = new HashMap<String, String>(params);
        logParams.remove("api_key");
        Log.v("Delivered Orders", "" + new JSONObject(logParams));
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If "success" is missing, the exception is only logged, success stays 0, and
                // orders keeps its value from an earlier reply.
                Integer success = 0;
                try {
                    success = Integer.parseInt(response.getString("success"));
                    // A reply without "data" sets orders to null, which the success branch shows
                    // as the "none" message.
                    if (response.has("data")){
                        orders = response.getJSONArray("data");
                    }
                    else {
                        orders = null;
                    }

                    Log.v("Delivered Orders", ""+(orders != null ? orders.length() : 0)+"--"+response.toString());

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                try {
                    response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (success == 1) {
                    progress.dismiss();
                    try {
                        if (orders!=null){
                            noneView.setVisibility(View.GONE);
                            // Clearing first means a repeated first load replaces the list instead
                            // of duplicating it.
                            deliveredOrders.clear();
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject obj = orders.getJSONObject(i);
                                currentOrder = new OrderItem();
                                currentOrder.setOrderId(obj.getString("order_id"));
                                currentOrder.setReferenceNo(obj.getString("reference_no"));
                                currentOrder.setCreated(obj.getString("created"));
                                currentOrder.setDeStatus(obj.getString("de_status"));
                                currentOrder.setMerchantName(obj.getString("merchant_name"));
                                // An empty name or timestamp is shown as "Waiting". A key missing
                                // entirely throws and ends the loop before setAdapter, so the list
                                // keeps its old adapter while the orders parsed so far stay in
                                // deliveredOrders.
                                if(obj.getString("delivery_executive_name").equals("")){
                                    currentOrder.setDeliveryExecutiveName("Waiting");
                                }else {
                                    currentOrder.setDeliveryExecutiveName(obj.getString("delivery_executive_name"));
                                }
                                if(obj.getString("order_accepted_time").equals("")){
                                    currentOrder.setAcceptedTime("Waiting");
                                }else {
                                    currentOrder.setAcceptedTime(obj.getString("order_accepted_time"));
                                }
                                if(obj.getString("picked_time").equals("")){
                                    currentOrder.setPickedTime("Waiting");
                                }else {
                                    currentOrder.setPickedTime(obj.getString("picked_time"));
                                }
                                if(obj.getString("delivered_time").equals("")){
                                    currentOrder.setDeliveredTime("Waiting");
                                }else {
                                    currentOrder.setDeliveredTime(obj.getString("delivered_time"));
                                }
                                currentOrder.setDestinationZone(obj.getString("destination_zone"));
                                currentOrder.setSalik(obj.getString("salik"));
                                currentOrder.setPaymentMode(obj.getString("payment_mode"));
                                currentOrder.setOrderAmount(obj.getString("order_amount"));
                                currentOrder.setMerchantContact(obj.getString("merchant_contact"));
                                deliveredOrders.add(currentOrder);

                                // Remember the last order so the next page starts after it
                                if(i==orders.length()-1){
                                    lastOrderId = obj.getString("order_id");
                                    Log.v("orderId",""+lastOrderId);
                                }
                            }
                            // A new adapter is built over the full list each time instead of
                            // notifying the old one.
                            adapter = new OrdersAdapter(context,deliveredOrders);
                            listView.setAdapter(adapter);

                        }else {
                            // With no data, only the "none" message changes; any adapter already
                            // on the list stays.
                            noneView.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

            }
        });
        // Each attempt may wait up to 80 seconds before Volley retries with its default retry
        // count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(80000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

    }
    /**
     * Fetches the page after lastOrderId and appends it to the orders already shown. Progress is
     * shown by the footer spinner, and failures are reported as toasts.
     */
    private void loadMoreOrders() {
        final ProgressDialog progress = new ProgressDialog(context,R.style.ProgressDialogTheme);
        progress.setMessage("Wait ! Prcessing Orders");
        progress.setCancelable(true);
        final RequestQueue queue = DeliveryApplication.getRequestQueue(context);
        final String url = "https://old.courier.example/apiv3/de_history_orders2";
        Map<String,String> params = new HashMap<String, String>();
        params.put("user_id",userId);
        params.put("api_key",apiKey);
        params.put("type",type);
        params.put("cluster_id",clusterId);
        params.put("order_id",lastOrderId);
        // Log the request without the API key
        Map<String,String> logParams = new HashMap<String, String>(params);
        logParams.remove("api_key");
        // Logs the map without the key; the request body below is built from the full params.
        Log.v("Delivered Orders", "" + logParams);
        JSONObject jsonObject = new JSONObject(params);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Integer success = 0;
                try {
                    success = Integer.parseInt(response.getString("success"));
                    if (response.has("data")){
                        orders = response.getJSONArray("data");
                    }
                    else {
                        orders = null;
                    }

                    Log.v("Delivered Orders", ""+(orders != null ? orders.length() : 0)+"--"+response.toString());

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                try {
                    response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The footer spinner is hidden on every outcome of this request.
                if (success == 1) {
                    progressBar.setVisibility(View.GONE);
                    try {
                        if (orders!=null){
                            // No clear here: new orders are appended after earlier pages, and
                            // lastOrderId moves to this page's final id.
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject obj = orders.getJSONObject(i);
                                currentOrder = new OrderItem();
                                currentOrder.setOrderId(obj.getString("order_id"));
                                currentOrder.setReferenceNo(obj.getString("reference_no"));
                                currentOrder.setCreated(obj.getString("created"));
                                currentOrder.setDeStatus(obj.getString("de_status"));
                                currentOrder.setMerchantName(obj.getString("merchant_name"));
                                if(obj.getString("delivery_executive_name").equals("")){
                                    currentOrder.setDeliveryExecutiveName("Waiting");
                                }else {
                                    currentOrder.setDeliveryExecutiveName(obj.getString("delivery_executive_name"));
                                }
                                if(obj.getString("order_accepted_time").equals("")){
                                    currentOrder.setAcceptedTime("Waiting");
                                }else {
                                    currentOrder.setAcceptedTime(obj.getString("order_accepted_time"));
                                }
                                if(obj.getString("picked_time").equals("")){
                                    currentOrder.setPickedTime("Waiting");
                                }else {
                                    currentOrder.setPickedTime(obj.getString("picked_time"));
                                }
                                if(obj.getString("delivered_time").equals("")){
                                    currentOrder.setDeliveredTime("Waiting");
                                }else {
                                    currentOrder.setDeliveredTime(obj.getString("delivered_time"));
                                }
                                currentOrder.setDestinationZone(obj.getString("destination_zone"));
                                currentOrder.setSalik(obj.getString("salik"));
                                currentOrder.setPaymentMode(obj.getString("payment_mode"));
                                currentOrder.setOrderAmount(obj.getString("order_amount"));
                                currentOrder.setMerchantContact(obj.getString("merchant_contact"));
                                deliveredOrders.add(currentOrder);
                                if(i==orders.length()-1){
                                    lastOrderId = obj.getString("order_id");
                                    Log.v("orderId",""+lastOrderId);
                                }
                            }
                            // Setting a new adapter returns the list to its top, so setSelection
                            // brings back the row that was last before the tap.
                            adapter = new OrdersAdapter(context,deliveredOrders);
                            listView.setAdapter(adapter);
                            listView.setSelection(scrollPosition);

                        }
                        else {
                            // lastOrderId is left unchanged, so another tap repeats the same
                            // request.
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, "No Orders to load", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    // optString gives an empty toast when the reply has no message.
                    Toast.makeText(context, response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Shows the Volley error's string form.
                Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(80000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * addOnWindowFocusChangeListener exists only from API 18, so on older versions no listener is
     * registered and focusListener stays null.
     */
    public void registerFocusListener() {
        final ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            treeObserver.addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Both flags are refreshed on every focus change, but the views only change
                    // when the window gains focus.
                    internetConnected = networkReceiver.isNetworkConnected(context);
                    gpsEnabled = networkReceiver.checkGpsEnabled(context);
                    if (hasFocus) {
                        // No internet takes priority over no GPS, and the list is shown only when
                        // both are available. The error text is reset on each change.
                        errorView.setVisibility(View.GONE);
                        if (internetConnected) {
                            if (gpsEnabled) {
                                errorView.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.GONE);
                                errorView.setText("No GPS Signal Found");
                                errorView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            listView.setVisibility(View.GONE);
                            errorView.setText("Please Connect to the Internet");
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener from the window's observer so later focus changes stop updating the
        // views of this destroyed view hierarchy.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
}
