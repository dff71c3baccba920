/*
 * Shows four order counts fetched by a POST request, and hides them behind an error message
 * whenever the window regains focus without network or GPS. onCreateView binds the views,
 * registers the focus listener and then starts the stats request, in that order. The listener and
 * the response callback both write into the views held in fields, so those fields must be assigned
 * before either callback can run. NetworkStateReceiver is used here only for its two check
 * methods, and onDestroyView detaches the same listener instance it registered.
 */
package com.brivilor.delivery;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    View rootView;
    /** Sits on the window's observer, which outlives this view, until onDestroyView. */
    ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    Context context;
    ScrollView dashboardScroll;
    TextView errorView;
    NetworkStateReceiver networkReceiver  = new NetworkStateReceiver();
    /**
     * Defaults to false and is refreshed only inside the focus listener, never from onCreateView.
     */
    boolean internetConnected;
    boolean gpsEnabled;
    /**
     * Holds the data array from the last parsed response; each later response overwrites it.
     */
    JSONArray dataArray;
    TextView totalOrderView, pendingOrderView, runningOrderView, cancelOrderView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        context = getActivity();

        errorView = (TextView) rootView.findViewById(R.id.error);
        dashboardScroll = (ScrollView) rootView.findViewById(R.id.dashboard_scroll);

        totalOrderView = (TextView) rootView.findViewById(R.id.total_order);
        pendingOrderView = (TextView) rootView.findViewById(R.id.pending_order);
        runningOrderView = (TextView) rootView.findViewById(R.id.running_order);
        cancelOrderView = (TextView) rootView.findViewById(R.id.cancel_order);

        // This first reading is replaced on every focus change before anything reads it, because
        // only the listener consults gpsEnabled.
        gpsEnabled = networkReceiver.checkGpsEnabled(getContext());
        setupWindowFocusListener();
        loadDashboardStats();

        return rootView;
    }

    public void setupWindowFocusListener() {

        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();

        /* addOnWindowFocusChangeListener needs API 18 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // Assigning the listener to focusListener inside the call lets onDestroyView pass the
            // identical instance to the remove call.
            viewTreeObserver.addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {

                @Override
                public void onWindowFocusChanged(boolean hasFocus) {

                    // Both checks run on every focus change, whether focus was gained or lost, but
                    // only a gain updates the views.
                    internetConnected = networkReceiver.isNetworkConnected(context);
                    gpsEnabled = networkReceiver.checkGpsEnabled(context);

                    if(hasFocus){

                        errorView.setVisibility(View.GONE);
                        // The internet check takes precedence, so with no network the message asks
                        // for a connection even if GPS is also off. For example, with the network
                        // up and GPS off, the stats are hidden and the GPS message is shown.
                        if(internetConnected){

                            if(gpsEnabled){
                                errorView.setVisibility(View.GONE);
                                dashboardScroll.setVisibility(View.VISIBLE);
                            }

                            else {
                                errorView.setText("No GPS Signal Found");
                                errorView.setVisibility(View.VISIBLE);
                                dashboardScroll.setVisibility(View.GONE);
                            }
                        }
                        else {
                            errorView.setText("Please Connect to the Internet");
                            errorView.setVisibility(View.VISIBLE);
                            dashboardScroll.setVisibility(View.GONE);
                        }

                    }
                }
            });
        }
    }

    public void loadDashboardStats() {

        // The dialog is cancelable, so the user can dismiss it early; the request still runs, and
        // both callbacks call dismiss anyway.
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDialog.setMessage("Wait ! Dashboard Loading");
        progressDialog.setCancelable(true);
        progressDialog.show();


        RequestQueue queue = DeliveryApplication.getRequestQueue(context);

        Map<String, String> params = new HashMap<>();
        // An empty map produces an empty JSON object as the POST body.
        JSONObject jsonObject = new JSONObject(params);

        String url = "http://old.courier-service.example/apiv3/dashboard_stats";
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try{
                    // Reads the entries at positions 0, 1, 3 and 4 of data, each carrying one
                    // count under its own key. A data array with fewer than five entries, or a
                    // missing key, throws JSONException.
                    dataArray = response.getJSONArray("data");
                    JSONObject totalOrder  = dataArray.getJSONObject(0);
                    JSONObject runningOrder = dataArray.getJSONObject(1);
                    JSONObject pendingOrder = dataArray.getJSONObject(3);
                    JSONObject cancelOrder  = dataArray.getJSONObject(4);

                    // Throws JSONException if success is absent, which aborts before any count is
                    // written.
                    response.getString("success");
                    totalOrderView.setText(totalOrder.getString("total_order"));
                    pendingOrderView.setText(pendingOrder.getString("pending_order"));
                    runningOrderView.setText(runningOrder.getString("running_order"));
                    cancelOrderView.setText(cancelOrder.getString("cancel_order"));
                }

                catch (JSONException e) {
                    // On any parse error the views keep their previous text, and control falls
                    // through so the dialog is still dismissed.
                    e.printStackTrace();
                }

                // Runs after both the success path and the parse-failure path, so a response
                // always closes the dialog.
                progressDialog.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Concatenating with an empty string turns the Volley error into its text form for
                // the toast.
                Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
            }
        });

        queue.add(request_json);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the same instance that setupWindowFocusListener registered.
        rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
}
