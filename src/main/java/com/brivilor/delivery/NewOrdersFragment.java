/*
 * Shows the new orders of one delivery cluster in a list, with a cluster picker, a merchant-name
 * search and a connectivity banner. onCreateView reads the user's credentials and saved cluster
 * from the default shared preferences, then starts an asynchronous cluster fetch. When that reply
 * arrives it fills the spinner and selects the saved position, and the spinner's selection
 * listener saves the chosen cluster and posts the orders request. The orders reply rebuilds both
 * orders and its backup fetchedOrders, which filterOrders later narrows in place. A window-focus
 * listener, added on view creation and removed in onDestroyView, swaps the list for an error text
 * when network or GPS is off.
 */
package com.brivilor.delivery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrdersFragment extends Fragment{

    /**
     * The host activity, captured in onCreateView and used for dialogs, preferences, toasts and
     * the request queue.
     */
    Context appContext;
    /**
     * The very list object the current OrdersAdapter was built with; fetches and filterOrders
     * change it in place, so the adapter shows whatever it holds after a rebuild or
     * notifyDataSetChanged.
     */
    List<OrderItem> orders = new ArrayList<>();
    /** Every order of the last fetch; a search picks its rows from these. */
    List<OrderItem> fetchedOrders = new ArrayList<>();
    /**
     * Backs the spinner's MerchantAdapter; it is cleared and refilled on each successful cluster
     * reply.
     */
    List<Merchant> clusters = new ArrayList<>();
    ListView ordersList;
    /**
     * Scratch slot for the order being built in the parse loop.
     */
    OrderItem currentOrder;
    OrdersAdapter ordersAdapter;
    View rootView;
    /** Sits on the window's observer, which outlives this view, until onDestroyView. */
    ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    /**
     * Refreshed by the focus listener on every window focus change, whether focus is gained or
     * lost.
     */
    boolean internetConnected;
    SharedPreferences preferences;
    String userId;
    String apiKey;
    String userType;
    String clusterId;
    /**
     * Checked once when the view is created, then rechecked on every window focus change.
     */
    boolean gpsEnabled;
    /**
     * The data array of the last orders reply; null when that reply had no array under data.
     */
    JSONArray ordersJson;
    TextView errorText,noOrdersText;
    JSONArray clustersJson;
    Merchant currentCluster;
    MerchantAdapter clusterAdapter;
    Spinner clusterSpinner;
    /**
     * Spinner index to restore once the clusters arrive; set in onCreateView and read by the
     * cluster reply handler.
     */
    int selectedClusterPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached here because the fragment manager adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_new_orders, container, false);
        // Without this call onCreateOptionsMenu is never called for this fragment, and the search
        // item would not appear.
        setHasOptionsMenu(true);

        appContext   = getActivity();
        rootView     = view;
        errorText    = (TextView)view.findViewById(R.id.error);
        noOrdersText = (TextView)view.findViewById(R.id.none);
        gpsEnabled    = networkReceiver.checkGpsEnabled(getContext());
        preferences  = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Each value falls back to an empty string when it was never stored.
        userId       = preferences.getString("user_id", "");
        apiKey       = preferences.getString("api_key", "");
        userType     = preferences.getString("type", "");
        clusterId     = preferences.getString("cluster_id", "");
        ordersList   = (ListView)view.findViewById(R.id.listView_neworders);
        clusterSpinner = (Spinner) view.findViewById(R.id.spinner_cluster);
        // The reply is delivered on the main thread after this method has returned, so
        // selectedClusterPosition below is already set when the handler calls setSelection.
        fetchClusters();
        // Cluster ids start at 1, spinner positions at 0
        selectedClusterPosition = Integer.parseInt(clusterId) - 1;
        Log.v("selected cluster","" + selectedClusterPosition);
        clusterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // Fires when the cluster reply sets the adapter and selection, and again on every user
            // pick; this is the only caller of fetchNewOrders.
            public void onItemSelected(AdapterView<?> parent, View view, final int position, final long id)
            {
                SharedPreferences.Editor editr =   PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                // Stores the adapter's row id plus one, mirroring the minus one above, so an id of
                // 2 is saved as "3"; commit writes synchronously, so the read on the next line
                // sees the new value.
                editr.putString("cluster_id", "" + (id + 1));
                editr.commit();
                clusterId = preferences.getString("cluster_id","");

                // Empties the list before the reply arrives; the response handler clears it again
                // and builds a new adapter.
                orders.clear();
                fetchNewOrders(clusterId);
            }
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        registerWindowFocusListener();
        return view;
    }
    /**
     * Posts the credentials and cluster id as a JSON body. A reply with success 1 rebuilds the
     * list, while any other success value or a transport error only shows a toast. The dialog
     * can't be cancelled, so every path dismisses it.
     */
    private void fetchNewOrders(String id){
        final ProgressDialog prgDialog = new ProgressDialog(appContext, R.style.ProgressDialogTheme);
        prgDialog.setMessage("Wait ! Prcessing Orders");
        prgDialog.setCancelable(false);
        prgDialog.show();

        com.android.volley.RequestQueue queue = DeliveryApplication.getRequestQueue(appContext);
        Map<String, String> params = new HashMap<String, String>();

        params.put("user_id", userId);
        params.put("api_key", apiKey);
        params.put("type", userType);
        params.put("cluster_id", id);
        // The map becomes a flat JSON object of four string fields, which is the request body.
        JSONObject obj = new JSONObject(params);
        Log.v("REq", "user_id=" + userId + ", type=" + userType + ", cluster_id=" + id);
        JsonObjectRequest newReq = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://old.courier-service.example/apiv3/new_orders", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        String message = "";
                        Integer success = 0;
                        // Both lists are emptied on any reply, so a non-success reply leaves them
                        // empty.
                        orders.clear();
                        fetchedOrders.clear();
                        try {

                            // If the success key is missing, success stays 0 and the reply takes
                            // the toast path; ordersJson is not updated then.
                            success = Integer.parseInt(response.getString("success"));
                            // optJSONArray yields null when data is absent or not an array, which
                            // leads to the no-orders text below.
                            ordersJson = response.optJSONArray("data");


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Read in its own try, so a missing message leaves it as an empty
                            // string without blocking the success handling.
                            message = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.v("Response",""+response);
                        if ((success) == 1) {
                            prgDialog.dismiss();
                            try {
                                // data has the array named as data
                                if(ordersJson != null) {
                                    noOrdersText.setVisibility(View.GONE);
                                    orders.clear();
                                    // getString throws on any missing key, which jumps to the
                                    // catch below with only the rows parsed so far in orders and
                                    // no adapter rebuild.
                                    for (int i = 0; i < ordersJson.length(); i++) {
                                        JSONObject order = ordersJson.getJSONObject(i);

                                        currentOrder = new OrderItem();
                                        currentOrder.setOrderId(order.getString("order_id"));
                                        currentOrder.setReferenceNo(order.getString("reference_no"));
                                        currentOrder.setCreated(order.getString("created"));
                                        currentOrder.setDeStatus(order.getString("de_status"));
                                        currentOrder.setMerchantName(order.getString("merchant_name"));
                                        // An empty executive name or an empty time becomes the
                                        // literal "Waiting", so the row shows that label instead
                                        // of a blank.
                                        if (order.getString("delivery_executive_name").equals("")) {
                                            currentOrder.setDeliveryExecutiveName("Waiting");
                                        } else {
                                            currentOrder.setDeliveryExecutiveName(order.getString("delivery_executive_name"));
                                        }
                                        if (order.getString("order_accepted_time").equals("")) {
                                            currentOrder.setAcceptedTime("Waiting");
                                        } else {
                                            currentOrder.setAcceptedTime(order.getString("order_accepted_time"));
                                        }
                                        if (order.getString("picked_time").equals("")) {
                                            currentOrder.setPickedTime("Waiting");
                                        } else {
                                            currentOrder.setPickedTime(order.getString("picked_time"));
                                        }
                                        if (order.getString("delivered_time").equals("")) {
                                            currentOrder.setDeliveredTime("Waiting");
                                        } else {
                                            currentOrder.setDeliveredTime(order.getString("delivered_time"));
                                        }
                                        currentOrder.setDestinationZone(order.getString("destination_zone"));

                                        currentOrder.setSalik(order.getString("salik"));
                                        currentOrder.setPaymentMode(order.getString("payment_mode"));
                                        currentOrder.setOrderAmount(order.getString("order_amount"));
                                        currentOrder.setMerchantContact(order.getString("merchant_contact"));

                                        orders.add(currentOrder);

                                    }
                                    // Snapshot that filterOrders rebuilds from; it holds the same
                                    // OrderItem objects as orders.
                                    fetchedOrders.addAll(orders);

                                        // A fresh adapter on every reply, bound to the orders list
                                        // object that filterOrders later edits.
                                        ordersAdapter = new OrdersAdapter(appContext, orders);
                                        ordersList.setAdapter(ordersAdapter);
                                                                    }else {
                                    // Reached only when data is absent or not an array; an empty
                                    // array instead sets an empty adapter and keeps this text
                                    // hidden.
                                    noOrdersText.setVisibility(View.VISIBLE);

                                }
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            Log.v("Response--->New Orders","" + response);

                        } else {
                            // Hide Progress Dialog
                            prgDialog.dismiss();
                            // The message is the server's text, or an empty string when the reply
                            // had none.
                            showToast(message);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hide Progress Dialog
                prgDialog.dismiss();

                // The toast shows the VolleyError's string form.
                showToast("" + error);

            }
        });
        // Each attempt may wait 60 000 ms, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 60*1000;
        RetryPolicy policy =
                new DefaultRetryPolicy(socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        newReq.setRetryPolicy(policy);
// add the request object to the queue to be executed
        queue.add(newReq);
    }

    /**
     * Posts an empty JSON object. On success 1 it fills clusters from the id and name of each data
     * entry, binds them to the spinner and selects the saved position, which fires the selection
     * listener and so the first orders fetch. Any other result only dismisses the dialog, and
     * transport errors also show a toast.
     */
    private void fetchClusters(){

        final ProgressDialog prgDialog = new ProgressDialog(appContext, R.style.ProgressDialogTheme);
        prgDialog.setMessage("Wait ! Processing Cluster");
        // Unlike the orders dialog this one can be dismissed by the user, and the request carries
        // on regardless.
        prgDialog.setCancelable(true);
        prgDialog.show();

        com.android.volley.RequestQueue queue = DeliveryApplication.getRequestQueue(appContext);
        Map<String, String> params = new HashMap<String, String>();
        JSONObject obj = new JSONObject(params);
        JsonObjectRequest newReq = new JsonObjectRequest(com.android.volley.Request.Method.POST, "http://old.courier-service.example/apiv3/cluster_list", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Integer success = 0;
                        JSONObject obj = null;
                        try {
                            // data is read before success, so a missing data array throws first,
                            // success stays 0, and the reply takes the silent else branch.
                            clustersJson = response.getJSONArray("data");
                            success = Integer.parseInt(response.getString("success"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if ((success) == 1) {
                            prgDialog.dismiss();
                            try {
                                clusters.clear();
                                for (int i = 0; i < clustersJson.length(); i++) {
                                    obj = clustersJson.getJSONObject(i);
                                    currentCluster = new Merchant();
                                    // getInt throws on a missing or non-integer id, which ends the
                                    // loop before the new adapter is set.
                                    currentCluster.setId(obj.getInt("id"));
                                    currentCluster.setName(obj.getString("name"));
                                    clusters.add(currentCluster);
                                }
                                clusterAdapter = new MerchantAdapter(appContext, clusters);
                                clusterSpinner.setAdapter(clusterAdapter);
                                // Setting a selection on the new adapter triggers onItemSelected,
                                // which starts the orders fetch for that cluster.
                                clusterSpinner.setSelection(selectedClusterPosition);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                // obj holds the last parsed entry, or null when the array was
                                // empty.
                                if (obj != null) {
                                    Log.v("Cluster", "" + obj.getInt("id"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            prgDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                prgDialog.dismiss();
                showToast("" + error);
            }
        });
        queue.add(newReq);


    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items the activity already added, so only menu_main's items show while this
        // fragment is active.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Collapsing lets the search field expand from an icon in the action bar.
        searchItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) searchItem.getActionView();

        MenuItemCompat.setShowAsAction(searchItem,MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Returning false leaves keystrokes to the SearchView's default handling, so the
                // list changes only on submit.
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                filterOrders(query);
                return true;
            }
        };
        searchView.setOnQueryTextListener(textChangeListener);
    }
    /**
     * Shows message in the red custom layout, centred near the bottom with a 20-pixel offset, for
     * the short duration.
     */
    public void showToast(String message){
        LayoutInflater inflater = LayoutInflater.from(appContext);
        // Inflated without a parent because the Toast takes ownership of the view.
        View layout = inflater.inflate(R.layout.mycustom_toast_red,null);
        TextView errorText = (TextView) layout.findViewById(R.id.error_from_server);
        errorText.setText(message);
        Toast toast = new Toast(appContext);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Rebuilds orders in place from fetchedOrders, keeping rows whose merchant name contains the
     * query case-insensitively. It needs a completed orders fetch, because ordersAdapter is null
     * before one. For example, "ABC" lowers to "abc" and keeps a merchant named "The Abc Shop",
     * while an empty query restores every fetched order.
     */
    public void filterOrders(String query){

        query = query.toLowerCase(Locale.getDefault());
        // An alias rather than a copy; clearing orders leaves it intact because the two are
        // separate lists.
        List<OrderItem> allOrders = fetchedOrders;
        orders.clear();
        if (query.length() == 0) {
            orders.addAll(allOrders);
        }
        else {
            for (OrderItem order : allOrders) {
                if (order.getMerchantName().toLowerCase(Locale.getDefault()).contains(query))
                    orders.add(order);
            }
        }
        // The adapter holds the orders reference, so a notify is enough for it to show the new
        // rows.
        ordersAdapter.notifyDataSetChanged();
    }
    public void registerWindowFocusListener() {
        final View rootView = this.rootView;
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The focus-listener API exists only from API 18, so on older devices no listener is added
        // and focusListener stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            vto.addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {

                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Both checks run on every focus change, but the views below change only when
                    // focus is gained.
                    internetConnected = networkReceiver.isNetworkConnected(appContext);
                    gpsEnabled        = networkReceiver.checkGpsEnabled(appContext);


                    if (hasFocus) {

                        // Hides the error first so each branch starts from a known state.
                        errorText.setVisibility(View.GONE);
                        if (internetConnected) {
                            if (gpsEnabled) {
                                errorText.setVisibility(View.GONE);
                                ordersList.setVisibility(View.VISIBLE);
                            } else {
                                // With network but no GPS, the list is hidden and the GPS message
                                // is shown.
                                ordersList.setVisibility(View.GONE);
                                errorText.setText("No GPS Signal Found");
                                errorText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Network is checked first, so the no-internet message wins when GPS
                            // is also off.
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
        // Removes the listener stored at registration from the same root view's observer.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
}
