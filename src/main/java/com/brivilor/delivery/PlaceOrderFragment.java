/*
 * Builds an order form where the user picks a merchant, then a cluster, then a zone, then a
 * location from server-filled drop-down lists, chooses a mode, enters an amount and sends the
 * order. Each pick starts the next load: a merchant pick requests clusters, a cluster pick
 * requests zones, and a zone pick requests locations for that cluster and zone. Every request goes
 * through the app's shared Volley queue, and its reply refills one list field and a new adapter
 * for its view. The picked ids live in fields that the submit button checks before a confirm
 * dialog calls placeOrder, which posts them with the saved API key and user type. After a
 * successful order the fragment replaces itself with a new copy, which starts the form over.
 */
package com.brivilor.delivery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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

public class PlaceOrderFragment extends Fragment{
    Button placeOrderButton;
    AutoCompleteTextView merchantView,clusterView,zoneView,locationView;
    Spinner modeSpinner;
    EditText amountField;
    /**
     * Backing lists for the four drop-downs; each load method fills one and hands it to a new
     * adapter. Clusters, zones and locations are cleared before refilling, while merchantItems is
     * only added to.
     */
    List<CodeNameItem> merchantItems = new ArrayList<>();
    List<SpinnerItem> clusterItems = new ArrayList<SpinnerItem>();
    List<ApiResponse> zoneItems = new ArrayList<>();
    List<IdNameItem> locationItems = new ArrayList<>();
    /**
     * Each of these holds the item being built inside a load loop; it is set anew for every array
     * entry.
     */
    CodeNameItem merchantItem;
    SpinnerItem clusterItem;
    ApiResponse zoneItem;
    IdNameItem locationItem;
    FilterableItemAdapter clusterAdapter;
    FilterableNameAdapter zoneAdapter;
    IdNameItemAdapter locationAdapter;
    /**
     * The data array from the latest reply of each list request.
     */
    JSONArray merchantsJson,clustersJson,zonesJson,locationsJson;
    /**
     * Current picks: clusterId, zoneId and locationId stay null until an item is chosen, and the
     * submit check reads null as not chosen. modeIndex is the mode spinner's position.
     */
    Integer clusterId,zoneId,locationId,modeIndex;
    /**
     * merchantId is the chosen merchant's code as text; amount is copied from the amount field
     * only after the submit check passes.
     */
    String merchantId,amount;
    CodeNameItemAdapter merchantAdapter;
    SharedPreferences prefs;
    /**
     * Read from default shared preferences when the view is created and sent with every order.
     */
    String apiKey,userType;
    /**
     * One dialog for the fragment's life; the submit handler sets its layout and buttons again on
     * each press.
     */
    Dialog dialog;

    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_place_order,container,false);
        context = getActivity();
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        merchantView = (AutoCompleteTextView)view.findViewById(R.id.spinner_merchant);
        clusterView = (AutoCompleteTextView)view.findViewById(R.id.spinner_cluster);
        zoneView = (AutoCompleteTextView)view.findViewById(R.id.spinner_zone);
        locationView = (AutoCompleteTextView)view.findViewById(R.id.spinner_location);
        modeSpinner = (Spinner)view.findViewById(R.id.spinner_mode);
        placeOrderButton =(Button)view.findViewById(R.id.place_order);
        amountField = (EditText)view.findViewById(R.id.edt_amount);
        // The merchant request only starts here; its reply arrives later on the main thread and
        // sets merchantView's adapter.
        loadMerchants();
        prefs= PreferenceManager.getDefaultSharedPreferences(context);
        prefs.getString("user_id","");
        // Both values are empty strings when nothing was saved under those keys.
        apiKey = prefs.getString("api_key","");
        userType = prefs.getString("type","");
        merchantView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter at the clicked position, so it matches the entry
                // the drop-down showed.
                merchantId = "" + merchantAdapter.getItem(position).getCode();
                Log.v("Merchant Id", merchantId);
                // The old cluster list is emptied before the new request; loadClusters clears it
                // again when its reply arrives.
                clusterItems.clear();
                loadClusters();
            }
        }
        );

        merchantView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opening the list on any touch lets the user pick without typing; returning false
                // lets the view still handle the touch, so focus and typing keep working. The
                // other three fields do the same.
                merchantView.showDropDown();
                return false;
            }
        });

        clusterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clusterId = clusterAdapter.getItem(position).getId();
                Log.v("Merchant Id", "" + clusterId);
                // A zone and location picked under another cluster must be picked again.
                zoneId = null;
                locationId = null;
                // Empties the old zones before the new zone request.
                zoneItems.clear();
                loadZones();
            }
        }
        );

        clusterView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clusterView.showDropDown();
                return false;
            }
        });


        zoneView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Zone items are ApiResponse objects whose success field holds the zone id, as
                // filled in loadZones.
                zoneId = zoneAdapter.getItem(position).getSuccess();
                Log.v("Merchant Id", "" + zoneId);
                locationId = null;
                // Uses the cluster picked earlier; both ids go into the location request.
                loadLocations(clusterId,zoneId);
            }
        });

        zoneView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                zoneView.showDropDown();
                return false;
            }
        });

        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                locationId = locationAdapter.getItem(position).getId();
                Log.v("Merchant Id", "" + locationId);
            }
        });

        locationView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 locationView.showDropDown();
                 return false;
            }
        });


        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position, not an id, is what placeOrder sends as the mode, so the spinner's
                // entry order defines the mode values.
                modeIndex = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Handles raw touches instead of clicks; returning true consumes every event, so the
        // button's own click handling never runs. A press turns it green and a release runs the
        // checks.
        placeOrderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    placeOrderButton.setBackgroundColor(Color.parseColor("#46b653"));  //Green
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    // Null means never picked or cleared by a pick higher up: choosing a new
                    // cluster nulls zoneId and locationId until a zone and a location are picked
                    // again.
                    if(merchantId==null||clusterId==null||zoneId==null||locationId==null){
                        showErrorToast("Select Correct Option");
                    }
                    else {
                        amount = amountField.getText().toString();
                        // Only emptiness is checked, so "0" or any other text is sent as entered.
                        if(amount.length()>0) {
                            placeOrderButton.setBackgroundColor(Color.parseColor("#e29804"));   //Orange
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            // The layout is set again on each press, so the title, message and
                            // listeners below bind to fresh views.
                            dialog.setContentView(R.layout.alert_notification);
                            TextView title = (TextView) dialog.findViewById(R.id.title);
                            TextView description = (TextView) dialog.findViewById(R.id.message);
                            title.setText("Place Order");
                            description.setText("Please confirm Your Order !");
                            Button ok = (Button) dialog.findViewById(R.id.ok);
                            Button cans = (Button) dialog.findViewById(R.id.cancel);
                            ok.setText("Confirm");
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The confirm dialog closes first; placeOrder then shows its
                                    // own progress dialog.
                                    dialog.dismiss();
                                    placeOrder();
                                }
                            });
                            cans.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                        else {
                            showErrorToast("Please Enter Amount");
                        }
                    }
                }
                return true;
            }
        });
        
        return view;
    }

    public void showSuccessToast(String msg) {
       // Builds a toast with a custom green view, placed at the bottom centre and raised 20
       // pixels.
       View view = LayoutInflater.from(context).inflate(R.layout.mycustom_toast_green, null);
        TextView errorMessage = (TextView)view.findViewById(R.id.error_from_server);
        // msg may be null. Only the exact text "Login Successfully" gets the alternate background.
        if("Login Successfully".equals(msg)){
            errorMessage.setBackgroundColor(Color.parseColor("#0ec3c6"));
        }
        errorMessage.setText(msg);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
    public void showErrorToast(String msg) {
        // Same placement as the success toast but with the red layout; used for form checks and
        // for network and server errors.
        View view = LayoutInflater.from(context).inflate(R.layout.mycustom_toast_red, null);
        TextView errorMessage = (TextView)view.findViewById(R.id.error_from_server);
        errorMessage.setText(msg);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * Posts the cluster and zone ids and, on success, rebuilds the location list and adapter. Both
     * ids are sent as strings: cluster 3 and zone 7 give {"cluster_id":"3","zone_id":"7"}.
     */
    private void loadLocations(final Integer clusterId, final Integer zoneId) {
        final ProgressDialog progressDoalog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDoalog.setMessage("Wait ! Processing Locations");
        // Cancelable, so the user can close it before the answer comes. The same holds in the
        // other loaders.
        progressDoalog.setCancelable(true);
        progressDoalog.show();
        RequestQueue requestQueue;
        // Every call adds to the app's one request queue.
        requestQueue = DeliveryApplication.getRequestQueue(context);
        Map<String, String> params  = new HashMap<String, String>();
        params.put("cluster_id",clusterId+"");
        params.put("zone_id",zoneId+"");
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST,"https://old.courier.example/apiv3/cluster_zone_locations_list",jsonObject, new Response.Listener<JSONObject>() {
            //response
            @Override
            public void onResponse(JSONObject response) {
                String res = null;
                Integer success = 0;
                // If "data" is missing or not an array, getJSONArray throws before success is
                // read, so success stays 0 and the reply is handled as a failure.
                try {
                    locationsJson = response.getJSONArray("data");
                    success = Integer.parseInt(response.getString("success"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success == 1) {
                    // Every branch of both listeners dismisses the progress dialog, so it never
                    // outlives its request.
                    progressDoalog.dismiss();
                    try{
                        // Cleared before refilling, so a second zone pick replaces the list
                        // instead of adding to it.
                        locationItems.clear();
                        for (int i = 0; i < locationsJson.length(); i++) {
                            JSONObject locationJSON = locationsJson.getJSONObject(i);
                            locationItem = new IdNameItem();
                            locationItem.setId(locationJSON.getInt("id"));
                            locationItem.setName(locationJSON.getString("name"));
                            locationItems.add(locationItem);
                        }
                        // A new adapter for each reply; setAdapter swaps out the one from the
                        // previous zone.
                        locationAdapter = new IdNameItemAdapter(context, R.layout.layout_spinner, locationItems);
                        locationView.setAdapter(locationAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    res = response + "";
                } else {
                    progressDoalog.dismiss();
                    res = "Fail";
                }
                // res is the whole reply text on success and "Fail" otherwise.
                Log.v("Response--->", res);

            }
        },
                //error
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDoalog.dismiss();
                        // The error's text is shown as it is, prefixed by nothing.
                        showErrorToast("" + error);
                    }
                });
        requestQueue.add(request_json);
    }

    /**
     * Sends an empty JSON object and fills the cluster list with the id and name pairs from the
     * reply's data array.
     */
    private void loadClusters() {
        final ProgressDialog progressDoalog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDoalog.setMessage("Wait ! Processing Cluster");
        progressDoalog.setCancelable(true);
        progressDoalog.show();
        RequestQueue requestQueue;
        requestQueue = DeliveryApplication.getRequestQueue(context);
        Map<String, String> params  = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST,"https://old.courier.example/apiv3/cluster_list",jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Integer success = 0;
                try {
                    clustersJson = response.getJSONArray("data");
                    success = Integer.parseInt(response.getString("success"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The same rule as for locations: anything but a success of 1, including a reply
                // without data, closes the dialog and changes nothing.
                if (success == 1) {
                    progressDoalog.dismiss();
                    // holds the last cluster read, logged below
                    JSONObject clusterJSON = null;
                    try{
                        clusterItems.clear();
                        for (int i = 0; i < clustersJson.length(); i++) {
                            clusterJSON = clustersJson.getJSONObject(i);
                            clusterItem = new SpinnerItem();
                            clusterItem.setId(clusterJSON.getInt("id"));
                            clusterItem.setName(clusterJSON.getString("name"));
                            clusterItems.add(clusterItem);
                        }
                        clusterAdapter = new FilterableItemAdapter(context, R.layout.layout_spinner, clusterItems);
                        clusterView.setAdapter(clusterAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Null only when the array was empty or its first entry failed to read.
                        if (clusterJSON != null) {
                            Log.v("Cluster",clusterJSON.getInt("id")+"");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    progressDoalog.dismiss();
                }
            }
        },
                //error
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDoalog.dismiss();
                        showErrorToast("" + error);
                    }
                });
        requestQueue.add(request_json);
    }


    /**
     * Sends an empty JSON object and adds each merchant from the data array to merchantItems,
     * which is not cleared first.
     */
    private void loadMerchants() {
        final ProgressDialog progressDoalog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDoalog.setMessage("Wait ! Processing Merchants");
        progressDoalog.setCancelable(true);
        progressDoalog.show();
        RequestQueue requestQueue;
        requestQueue = DeliveryApplication.getRequestQueue(context);
        Map<String, String> params  = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST,"https://old.courier.example/apiv3/de_merchant_list",jsonObject, new Response.Listener<JSONObject>() {
            //response
            @Override
            public void onResponse(JSONObject response) {
                Integer success = 0;
                try {
                    merchantsJson = response.getJSONArray("data");
                    success = Integer.parseInt(response.getString("success"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success == 1) {
                    progressDoalog.dismiss();
                    try{
                        for (int i = 0; i < merchantsJson.length(); i++) {
                            JSONObject merchantJSON = merchantsJson.getJSONObject(i);
                            merchantItem = new CodeNameItem();
                            // The id is read with getString, so a numeric id becomes its text, for
                            // example 12 becomes "12", which the merchant click later uses as
                            // merchantId.
                            merchantItem.setCode(merchantJSON.getString("id"));
                            merchantItem.setName(merchantJSON.getString("name"));
                            merchantItems.add(merchantItem);
                        }
                        merchantAdapter= new CodeNameItemAdapter(context, R.layout.layout_spinner, merchantItems);
                        merchantView.setAdapter(merchantAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Logged only on success, after the adapter is set.
                    Log.v("Response--->My orders", response + "");
                }
                else{
                    progressDoalog.dismiss();
                }
            }
        },
                //error
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDoalog.dismiss();
                        showErrorToast("" + error);
                    }
                });
        requestQueue.add(request_json);
    }


    /**
     * The body is empty, so the zone list does not depend on the merchant or cluster picked
     * before.
     */
    private void loadZones() {
        final ProgressDialog progressDoalog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDoalog.setMessage("Wait ! Processing Zone");
        progressDoalog.setCancelable(true);
        progressDoalog.show();
        RequestQueue requestQueue;
        requestQueue = DeliveryApplication.getRequestQueue(context);
        Map<String, String> params  = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST,"https://old.courier.example/apiv3/de_zones",jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String res = null;
                Integer success = 0;
                try {
                    zonesJson = response.getJSONArray("data");
                    success = Integer.parseInt(response.getString("success"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success == 1) {
                    progressDoalog.dismiss();
                    try{
                        zoneItems.clear();
                        for (int i = 0; i < zonesJson.length(); i++) {
                            JSONObject zoneJSON = zonesJson.getJSONObject(i);
                            // Zones are stored as ApiResponse objects: the id goes into success
                            // and the name into message, which the zone click reads back through
                            // getSuccess.
                            zoneItem = new ApiResponse();
                            zoneItem.setSuccess(zoneJSON.getInt("id"));
                            zoneItem.setMessage(zoneJSON.getString("name"));
                            zoneItems.add(zoneItem);

                        }
                        // A new adapter for each reply, built from the freshly cleared list.
                        zoneAdapter = new FilterableNameAdapter(context, R.layout.layout_spinner, zoneItems);
                        zoneView.setAdapter(zoneAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    res = response + "";
                } else {
                    progressDoalog.dismiss();
                    res = "Fail";
                }
                Log.v("Response--->", res);

            }
        },
        //error
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDoalog.dismiss();
                        showErrorToast("" + error);
                    }
                });
        requestQueue.add(request_json);
    }

    /**
     * Posts the picks with the saved key and type, every value as a string. With merchant "12",
     * cluster 3, zone 7, location 15, mode position 1 and amount "250", the body is
     * {"user_id":"12","cluster_id":"3","zone_id":"7","del_add":"15","mode":"1","mode_amount":"250",...}
     * plus api_key and type.
     */
    public void placeOrder() {
        final ProgressDialog progressDoalog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDoalog.setMessage("Wait ! Processing Order");
        progressDoalog.setCancelable(true);
        progressDoalog.show();
        RequestQueue requestQueue;
        requestQueue = DeliveryApplication.getRequestQueue(context);
        Map<String, String> params  = new HashMap<String, String>();
        // The merchant's code goes under the user_id key.
        params.put("user_id",merchantId);
        params.put("api_key",apiKey);
        params.put("type",userType);
        params.put("cluster_id",String.valueOf(clusterId));
        params.put("zone_id",String.valueOf(zoneId));
        // The location id is sent under del_add.
        params.put("del_add",String.valueOf(locationId));
        params.put("mode",String.valueOf(modeIndex));
        params.put("mode_amount",String.valueOf(amount));
        JSONObject jsonObject = new JSONObject(params);
        Log.v("Params",""+jsonObject);
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST,"https://old.courier.example/apiv3/place_order",jsonObject, new Response.Listener<JSONObject>() {
            //response
            @Override
            public void onResponse(JSONObject response) {
                Integer success = 0;
                try {
                    // success and message are read in separate try blocks, so a missing message
                    // leaves message null without turning a success into a failure.
                    success = Integer.parseInt(response.getString("success"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String message = null;
                try {
                    message = response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success == 1) {
                    progressDoalog.dismiss();
                    // The server's message is what the toast shows; a reply whose message is
                    // "Login Successfully" gets the alternate background.
                    showSuccessToast(message);
                    // A fresh fragment starts with empty lists and null picks, so replacing this
                    // one resets the form and loads the merchants again.
                    Fragment fragment = new PlaceOrderFragment();
                    FragmentManager fragmentManager = getFragmentManager();
                    // Null once the user has left this screen, which then stays as it is.
                    if (fragmentManager != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.containerView, fragment);
                        transaction.commit();
                    }
                }
                else{
                    progressDoalog.dismiss();
                    showErrorToast(message);
                }
                Log.v("Response--->", success+"");
            }
        },
                //error
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Network failures log the error before the dialog closes and the toast
                        // shows.
                        Log.v("Response--->", "Fail"+error);
                        progressDoalog.dismiss();
                        showErrorToast("" + error);
                    }
                });

        // A timeout argument of 0 and a retry count below zero; with a negative count Volley makes
        // only the first attempt, so a failed order POST is not sent again by the queue.
        request_json.setRetryPolicy(new DefaultRetryPolicy(
            0,
            -1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request_json);    }
}
