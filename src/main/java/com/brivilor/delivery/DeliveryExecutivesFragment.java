/*
 * Lists the delivery executives for the signed-in user. It posts the stored user id to the
 * executives endpoint, builds an AttendanceItem from each entry of the response's data array, and
 * shows them through an AttendanceAdapter. A progress dialog spans the request and is closed in
 * both callbacks. A window-focus listener is registered before the request and removed in
 * onDestroyView. It swaps the list for an error text when focus returns while offline or with GPS
 * off.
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

public class DeliveryExecutivesFragment extends Fragment {

    /**
     * Set from each response. If data is missing, the read throws and the old value remains.
     */
    JSONArray executives;
    AttendanceAdapter executiveAdapter;
    SharedPreferences preferences;
    boolean gpsEnabled, internetConnected;
    NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    ListView executivesList;
    String userId;
    AttendanceItem currentExecutive;
    /**
     * A single list reused across loads and shared with every adapter built from it.
     */
    List<AttendanceItem> executiveList = new ArrayList<>();
    TextView errorText;
    Context context;
    View rootView;
    /** Sits on the window's observer, which outlives this view, until onDestroyView. */
    ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_attendence, container, false);
        context = getActivity();
        this.rootView = rootView;
        errorText = (TextView) rootView.findViewById(R.id.error);
        executivesList = (ListView) rootView.findViewById(R.id.listView_markattendence);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the user id is read; a missing preference sends an empty string.
        userId = preferences.getString("user_id", "");
        gpsEnabled = networkReceiver.checkGpsEnabled(getContext());
        // Registered before the request here, which works because rootView was stored in the field
        // just above.
        registerFocusListener();
        loadExecutives();
        return rootView;
    }

    private void loadExecutives() {


        // Dismissed for success and non-success responses alike, and on a network error.
        final ProgressDialog pd = new ProgressDialog(context, R.style.ProgressDialogTheme);
        pd.setMessage("Wait ! Prcessing Orders");
        pd.setCancelable(true);
        pd.show();
        String url = "https://backend.example/apiv3/sup_de_list";

        RequestQueue queue;
        queue = DeliveryApplication.getRequestQueue(context);

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);

        JSONObject obj = new JSONObject(params);
        // Logs the whole request body at verbose level.
        Log.v("REq",""+obj);

        JsonObjectRequest request = new
                JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v("Delivery ExecutiveList",""+response);
                        Integer success = 0;
                        try {
                            // data is read before success, so a response without data throws
                            // before success is parsed. success then stays 0, and the silent
                            // non-success branch runs.
                            executives = response.getJSONArray("data");
                            success = Integer.parseInt(response.getString("success"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (success == 1) {
                            pd.dismiss();
                            try {

                                executiveList.clear();
                                // Each entry must have all four keys. A missing one throws, the
                                // catch logs it and setAdapter is skipped, leaving executiveList
                                // only partly refilled.
                                for (int i = 0; i < executives.length(); i++) {
                                    JSONObject currentItem = executives.getJSONObject(i);
                                    currentExecutive = new AttendanceItem();
                                    currentExecutive.setId(currentItem.getString("id"));
                                    currentExecutive.setExeId(currentItem.getString("delivery_executive_id"));
                                    currentExecutive.setExecutiveName(currentItem.getString("delivery_executive_name"));
                                    // getInt also accepts a numeric string such as "1". A
                                    // non-numeric value throws, just like a missing key.
                                    currentExecutive.setStatus(currentItem.getInt("manager_approved"));
                                    executiveList.add(currentExecutive);
                                }
                                // An empty data array still reaches this line. It produces an
                                // adapter over an empty list, and no separate empty message is
                                // shown.
                                executiveAdapter = new AttendanceAdapter(context, executiveList);
                                executivesList.setAdapter(executiveAdapter);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.v("Response--->New Orders", "" + response);

                        } else {
                            // A non-success answer only closes the dialog here and shows the user
                            // no message.
                            pd.dismiss();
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
        final ViewTreeObserver observer = rootView.getViewTreeObserver();

        // Replaces the list with an error message while offline or without GPS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Kept in focusListener so the same instance can be removed later; on API levels below
            // 18 nothing is registered.
            observer.addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Both states are re-read on every focus change, but the views change only
                    // when focus is gained. The internet check takes precedence over GPS.
                    internetConnected = networkReceiver.isNetworkConnected(context);
                    gpsEnabled = networkReceiver.checkGpsEnabled(context);
                    if (hasFocus) {
                        errorText.setVisibility(View.GONE);
                        if (internetConnected) {
                            if (gpsEnabled) {
                                errorText.setVisibility(View.GONE);
                                executivesList.setVisibility(View.VISIBLE);
                            } else {
                                executivesList.setVisibility(View.GONE);
                                errorText.setText("No GPS Signal Found");
                                errorText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            executivesList.setVisibility(View.GONE);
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
        // Detaches the listener stored in focusListener, so later focus changes stop touching this
        // layout's views.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
}
