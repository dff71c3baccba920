/*
 * Shows the courier's running orders. onCreateView inflates the layout, reads the user id, api
 * key, type and cluster id from default shared preferences, then loadOrders posts them as a JSON
 * body through the shared Volley queue. When the response has success equal to 1, its callback
 * rebuilds orderList from the data array as OrderItem objects and sets a new RunningOrdersAdapter
 * on the list view; if data is absent it shows the no-orders text instead. A window focus listener
 * rechecks network and GPS on focus changes and swaps the list for an error message. loadOrders
 * must run after the views and preference values are set, since the callback reads them.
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

/**
 * Its fields hold views and preference values set in onCreateView, which the asynchronous response
 * callback and the focus listener read later.
 */
public class RunningOrdersFragment extends Fragment {
    ListView listView;
    OrderItem currentOrder;
    TextView noOrdersText;
    TextView errorText;
    /**
     * The last data array from the server; it is set to null when a response has no data key, and
     * the success branch treats that as no orders.
     */
    JSONArray orderData;
    Context context;
    boolean internetConnected;
    NetworkStateReceiver networkReceiver;
    boolean gpsEnabled;
    SharedPreferences preferences;
    /**
     * Copied from default shared preferences in onCreateView; a missing key becomes an empty
     * string and is sent as is.
     */
    String userId, apiKey,type,clusterId;
    List<OrderItem> orderList;
    RunningOrdersAdapter adapter;
    View rootView;
    /** Sits on the window's observer, which outlives this view, until onDestroyView. */
    ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    /**
     * orderList is created once per instance; each load refills the same list.
     */
    public RunningOrdersFragment() {
        orderList = new ArrayList<OrderItem>();
        // Built up front so that onCreateView and the focus listener can call its GPS and network
        // checks.
        networkReceiver = new NetworkStateReceiver();
    }

    private void loadOrders(){
        // The dialog is cancelable, so the user can close it with back; both the success and error
        // paths below also dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(context , R.style.ProgressDialogTheme);
        progressDialog.setMessage("Wait ! Prcessing Orders");
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Uses the application's single queue rather than making a new queue for each load.
        RequestQueue requestQueue  = DeliveryApplication.getRequestQueue(context);
        String url = "https://api.courier.example/apiv3/running_order_list";
        Map<String, String> Params = new HashMap<String, String>();
        Params.put("user_id", userId);
        Params.put("api_key",apiKey);
        Params.put("type",type);
        Params.put("cluster_id", clusterId);
        // The JSONObject copy of Params becomes the POST body, so the request goes out as JSON
        // rather than as form fields.
        JSONObject map = new JSONObject(Params);
        // The api key is kept out of the log
        Map<String, String> loggedParams = new HashMap<String, String>(Params);
        loggedParams.remove("api_key");
        Log.v("Params",""+new JSONObject(loggedParams));
        // Volley delivers these callbacks on the main thread, so they can touch the views
        // directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stays 0 if the success key is missing, and that sends control to the else
                // branch, which only closes the dialog. For example, {"success":1} gives getString
                // "1" and then the int 1.
                Integer success = 0;
                try {
                    success = Integer.parseInt(response.getString("success"));
                    if(response.has("data")) {
                        orderData = response.getJSONArray("data");
                    }else{
                        orderData = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String message = null ;

                try {
                    message = response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Only success equal to 1 counts; the Integer is unboxed here, so the comparison
                // is by value.
                if(success==1){
                    progressDialog.dismiss();
                    try {
                        if(orderData!=null){
                            noOrdersText.setVisibility(View.GONE);
                            // The list is cleared first because the same list instance is reused,
                            // so orders from an earlier load would otherwise appear twice.
                            orderList.clear();
                            for (int i=0 ; i<orderData.length();i++){
                                // A missing key in any item throws JSONException, which ends the
                                // loop; items added before it stay in orderList, but no new
                                // adapter is set.
                                JSONObject orderItem = orderData.getJSONObject(i);
                                currentOrder = new OrderItem();
                                currentOrder.setOrderId(orderItem.getString("order_id"));
                                currentOrder.setReferenceNo(orderItem.getString("reference_no"));
                                currentOrder.setCreated(orderItem.getString("created"));
                                currentOrder.setDeStatus(orderItem.getString("de_status"));
                                currentOrder.setMerchantName(orderItem.getString("merchant_name"));
                                // An empty name or time field is shown as the word Waiting. For
                                // example, picked_time "" becomes Waiting, while a filled-in time
                                // passes through unchanged.
                                if(orderItem.getString("delivery_executive_name").equals(""))
                                    currentOrder.setDeliveryExecutiveName("Waiting");
                                else
                                    currentOrder.setDeliveryExecutiveName(orderItem.getString("delivery_executive_name"));
                                if(orderItem.getString("order_accepted_time").equals(""))
                                    currentOrder.setAcceptedTime("Waiting");
                                else
                                    currentOrder.setAcceptedTime(orderItem.getString("order_accepted_time"));
                                if(orderItem.getString("picked_time").equals(""))
                                    currentOrder.setPickedTime("Waiting");
                                else
                                    currentOrder.setPickedTime(orderItem.getString("picked_time"));
                                if(orderItem.getString("delivered_time").equals(""))
                                    currentOrder.setDeliveredTime("Waiting");
                                else
                                    currentOrder.setDeliveredTime(orderItem.getString("delivered_time"));
                                currentOrder.setDestinationZone(orderItem.getString("destination_zone"));
                                currentOrder.setSalik(orderItem.getString("salik"));
                                currentOrder.setPaymentMode(orderItem.getString("payment_mode"));
                                currentOrder.setOrderAmount(orderItem.getString("order_amount"));
                                currentOrder.setMerchantContact(orderItem.getString("merchant_contact"));
                                orderList.add(currentOrder);
                            }
                            // A new adapter is made on each successful load, wrapping the same
                            // orderList object.
                            adapter = new RunningOrdersAdapter(context,orderList);
                            listView.setAdapter(adapter);
                        }else{
                            // With no data the list view is left holding whatever it showed
                            // before.
                            noOrdersText.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.v("Running Orders",""+response);

                }else{
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Shows the string form of the VolleyError; the list stays as it was.
                Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_running_orders, container, false);
        // The activity context is used for the dialog, the queue, the preferences and the adapter.
        context = getActivity();
        rootView = view;
        errorText = (TextView)view.findViewById(R.id.error);
        noOrdersText = (TextView)view.findViewById(R.id.none);
        gpsEnabled = networkReceiver.checkGpsEnabled(getContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        userId = preferences.getString("user_id","");
        apiKey = preferences.getString("api_key","");
        type=preferences.getString("type","");
        clusterId=preferences.getString("cluster_id","");
        listView = (ListView)view.findViewById(R.id.listView_runningorders);
        // Called only after the views and preference values above are set, because the request and
        // its callback read them.
        loadOrders();
        // Needs rootView, which is assigned above.
        watchConnectivity();
        return view;
    }

    /**
     * Each call adds one focus listener to the view tree observer and keeps it in focusListener,
     * so that onDestroyView can remove it.
     */
    public void watchConnectivity(){
        final ViewTreeObserver obs = rootView.getViewTreeObserver();
        // The focus listener API exists only from API 18, so on older versions no connectivity
        // check runs here.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
        obs.addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                internetConnected = networkReceiver.isNetworkConnected(context);
                gpsEnabled = networkReceiver.checkGpsEnabled(context);
                // Network and GPS state are sampled on every focus change, but the views change
                // only when the window gains focus.
                if(hasFocus){
                    errorText.setVisibility(View.GONE);
                    // Internet is checked before GPS, so with both off the internet message is
                    // shown.
                    if(internetConnected){
                        if(gpsEnabled){
                            errorText.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }else{
                            listView.setVisibility(View.GONE);
                            errorText.setText("No GPS Signal Found");
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }else{
                        listView.setVisibility(View.GONE);
                        errorText.setText("Please Connect to the Internet");
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView adds a new listener and overwrites focusListener, so this removes the
        // one added for the view now being destroyed.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
}
