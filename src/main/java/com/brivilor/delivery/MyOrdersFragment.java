/*
 * Shows the signed-in user's order list from a single request and hides it behind an error message
 * when the network or GPS is missing. onCreateView reads the same four preference values as
 * DeliveredOrdersFragment, requests the list, then registers a window-focus listener. The reply's
 * "data" array is mapped into Order objects in myOrders and shown through a new OrderListAdapter;
 * there is no paging. The focus listener follows the same rules as in DeliveredOrdersFragment and
 * is removed in onDestroyView.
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

public class MyOrdersFragment extends Fragment {
    String userId, apiKey, type, clusterId;
    /**
     * Set with optJSONArray, so it is null when "data" is missing or is not an array.
     */
    JSONArray orders;
    Order currentOrder;
    /**
     * Rebuilt from scratch on each successful load.
     */
    List<Order> myOrders = new ArrayList<Order>();
    SharedPreferences preferences;
    OrderListAdapter adapter;
    ListView listView;
    TextView errorView,noneView;
    NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    boolean gpsEnabled, internetConnected;
    View rootView;
    /** Sits on the window's observer, which outlives this view, until onDestroyView. */
    ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    Context context;
    public MyOrdersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragments_ctc_orders, container, false);
        this.context = this.getActivity();
        // Must be set before registerFocusListener, which reads this view's tree observer.
        this.rootView = rootView;
        errorView = (TextView) rootView.findViewById(R.id.error);
        noneView = (TextView) rootView.findViewById(R.id.none);
        gpsEnabled = networkReceiver.checkGpsEnabled(this.getContext());


        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        userId  = preferences.getString("user_id","");
        apiKey  = preferences.getString("api_key","");
        type    = preferences.getString("type","");
        clusterId = preferences.getString("cluster_id","");
        listView = (ListView)rootView.findViewById(R.id.listView_myorders);
        loadMyOrders();
        // Replies arrive later on the main thread, so registering after the request still comes
        // before any callback.
        this.registerFocusListener();
        return rootView;
    }

    /**
     * Fetches the whole list behind a cancelable dialog that every outcome dismisses. No retry
     * policy is set, so Volley's default timeout applies.
     */
    private void loadMyOrders() {
        final ProgressDialog progress = new ProgressDialog(context,R.style.ProgressDialogTheme);
        progress.setMessage("Wait ! Prcessing Orders");
        progress.setCancelable(true);
        progress.show();
        RequestQueue queue = DeliveryApplication.getRequestQueue(context);
        String url = "https://old.courier.example/apiv4/cc_order_list";
        Map<String,String> params = new HashMap<String, String>();
        params.put("user_id",userId);
        params.put("api_key",apiKey);
        params.put("type",type);
        params.put("cluster_id",clusterId);
        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optJSONArray never throws, so only a missing "success" reaches the catch;
                // success then stays 0 and the message toast is shown.
                Integer success = 0;
                try {
                    success = Integer.parseInt(response.getString("success"));
                    orders = response.optJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success == 1) {
                    progress.dismiss();
                    try {
                        if (orders!=null){
                            noneView.setVisibility(View.GONE);
                            myOrders.clear();
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject obj = orders.getJSONObject(i);
                                currentOrder = new Order();
                                currentOrder.setOrderId(obj.getString("order_id"));
                                currentOrder.setReferenceNo(obj.getString("reference_no"));
                                currentOrder.setPlacedTime(obj.getString("created"));
                                currentOrder.setStatus(obj.getString("de_status"));
                                currentOrder.setMerchantName(obj.getString("customer_name"));

                                // An empty time is shown as "Waiting". A key missing entirely
                                // throws and ends the loop before setAdapter, so the list keeps
                                // its old adapter while the orders parsed so far remain in
                                // myOrders.
                                if(TextUtils.isEmpty(obj.getString("accepted_time"))){
                                    currentOrder.setAcceptedTime("Waiting");
                                }else {
                                    currentOrder.setAcceptedTime(obj.getString("accepted_time"));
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
                                // "pickup_address" is still read here, so a reply without it
                                // throws like any other missing key.
                                currentOrder.ignorePickupAddress(obj.getString("pickup_address"));
                                currentOrder.setDeliveryAddress(obj.getString("drop_address"));
                                // Salik and payment type are not read from the reply; every order
                                // gets "0" and "1".
                                currentOrder.setSalik("0");
                                currentOrder.setPaymentType("1");
                                currentOrder.setOrderAmount(obj.getString("amount"));
                                currentOrder.setMobile(obj.getString("customer_name"));


                                myOrders.add(currentOrder);
                            }
                            // A new adapter over the full list replaces any earlier one.
                            adapter = new OrderListAdapter(context,myOrders);
                            listView.setAdapter(adapter);

                        }else {
                            // With no data, only the "none" message changes; the list keeps any
                            // adapter it already had.
                            noneView.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.v("Response--->My orders",""+ response);
                } else {
                    progress.dismiss();
                    // optString gives an empty toast when the reply has no message.
                    Toast.makeText(context, response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // Shows the Volley error's string form.
                Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }
    /**
     * Registers only on API 18 and later, where addOnWindowFocusChangeListener exists; on older
     * versions focusListener stays null.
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
                        errorView.setVisibility(View.GONE);
                        // No internet takes priority over no GPS, and the list is visible only
                        // when both are available.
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
        // Detaches the listener from the window's observer so later focus changes stop updating
        // this destroyed view hierarchy.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
}
