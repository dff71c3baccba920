/*
 * Signs a delivery user in. A button press checks location permission, connectivity and GPS state,
 * then posts the typed credentials, the Firebase registration token and a geocoded address as JSON
 * through the shared Volley queue. A successful reply whose user type is DE is written to default
 * shared preferences, including an is_login flag, and MainActivity is started; any other reply
 * shows a red toast. The connectivity and GPS flags are read in onCreate and again on each window
 * focus change. The address is resolved in onCreate or after permission is granted, so login sends
 * whatever address was last resolved, which may be null.
 */
package com.brivilor.delivery;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    EditText usernameInput, passwordInput;
    Button loginButton;
    TextView errorView;
    /**
     * Username and password are copied from the inputs on each attempt; address stays null until
     * NetworkStateReceiver.getCurrentAddress returns a value.
     */
    String username, password,address;
    /**
     * Cached results of the receiver checks. They are refreshed in onCreate and
     * onWindowFocusChanged, not at click time.
     */
    boolean internetConnected,gpsEnabled;
    /**
     * Used in this activity as a helper for the connectivity, GPS and address checks.
     */
    NetworkStateReceiver networkReceiver = new NetworkStateReceiver();

    /**
     * Copies the fields of the reply's data object into default shared preferences, where
     * MainActivity and SplashScreen read them back. If one getString throws, the fields parsed
     * before it keep their values, the rest stay null, and all are still written with is_login
     * true. The server's user_type is stored under the key type, which MainActivity reads.
     */
    private void saveLoginData(JSONObject response) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        String api_key = null;
        String type = null;
        String user_id = null;
        String name = null;
        String is_supervisor = null;
        String location_id = null;
        String cluster_id = null;
        String login_date = null;
        String mobile = null;

        try {
            JSONObject data = response.getJSONObject("data");
            api_key = data.getString("api_key");
            user_id = data.getString("user_id");
            type = data.getString("user_type");
            name = data.getString("name");
            is_supervisor = data.getString("is_supervisor");
            location_id = data.getString("location_id");
            cluster_id = data.getString("cluster_id");
            login_date = data.getString("login_date");
            mobile = data.getString("mobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("api_key", api_key);
        editor.putString("type", type);
        editor.putString("user_id", user_id);
        editor.putString("name", name);
        editor.putString("is_supervisor", is_supervisor);
        editor.putString("location_id", location_id);
        editor.putString("cluster_id", cluster_id);
        editor.putString("login_date", login_date);
        // SplashScreen checks this flag to skip the login screen on the next launch.
        editor.putBoolean("is_login", true);
        editor.putString("mobile", mobile);
        // commit writes synchronously, so the values are stored before login starts MainActivity.
        editor.commit();
    }

    /**
     * Sends the login request asynchronously. The progress dialog stays up until one of the two
     * listeners dismisses it.
     */
    private void login(String address) {
        final ProgressDialog pd = new ProgressDialog(this, R.style.ProgressDialogTheme);
        pd.setMessage("Wait ! Logging Process");
        // Back can close the dialog, but the request still runs and its listener later calls
        // dismiss on the closed dialog.
        pd.setCancelable(true);
        pd.show();
        RequestQueue queue = DeliveryApplication.getRequestQueue(this);
        Map<String, String> strings = new HashMap<String, String>();
        strings.put("username", username);
        strings.put("password", password);
        // The current Firebase token is sent under reg_id.
        strings.put("reg_id", FirebaseInstanceId.getInstance().getToken());
        strings.put("address",address);
        Log.v("Address",""+address);

        JSONObject jsonObject = new JSONObject(strings);
        Log.v("reg", FirebaseInstanceId.getInstance().getId());
        String url = "https://old.courier.example/apiv3/api_login";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Starts at 0, so a reply whose success field cannot be read takes the
                        // failure branch.
                        Integer success = 0;
                        String message = null;
                        String user_type = null;
                        try {
                            // user_type is read before success in the same try block. If data is
                            // missing, success is never parsed and stays 0. For example,
                            // {"success":"1","data":{"user_type":"DE",...}} gives success 1 and
                            // user_type DE and leads to MainActivity, while {"success":"1"} alone
                            // ends with the message toast.
                            user_type = response.getJSONObject("data").getString("user_type");
                            success = Integer.parseInt(response.getString("success"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // message is read in its own try, so a failure above does not stop it
                        // being read. If the key is absent it stays null.
                        try {
                            message = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.v("response", "" + message);
                        if (success == 1) {
                            // Only the DE user type is accepted. Any other type gets Wrong User,
                            // and nothing is saved.
                            if (user_type.equals("DE")) {
                                saveLoginData(response);
                                pd.dismiss();
                                showSuccessToast("Login successfully");
                                Intent myIntent = new Intent(LoginActivity.this, MainActivity.class);
                                LoginActivity.this.startActivity(myIntent);
                            } else {
                                pd.dismiss();
                                showErrorToast("Wrong User");
                            }
                        } else {
                            pd.dismiss();
                            showErrorToast(message);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.dismiss();
                        // The toast shows the Volley error's toString text.
                        showErrorToast("" + error);
                    }
                });
        queue.add(request);
    }

    /**
     * Whether the fine location permission is granted.
     */
    private boolean hasLocationPermission() {
        return (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks run in the order permission, internet, GPS, then non-empty fields. The first failure
     * is reported and ends the attempt. Without permission the method only requests it, so the
     * user has to press the button again after granting. Internet and GPS use the cached flags,
     * not a fresh check.
     */
    private void attemptLogin() {
        username = usernameInput.getText().toString();
        password = passwordInput.getText().toString();
        Log.v("internet status",""+internetConnected);
        if(hasLocationPermission()){

            if (internetConnected) {
                errorView.setVisibility(View.GONE);
                if (gpsEnabled) {
                    errorView.setVisibility(View.GONE);
                    // Whitespace counts as content here, so a single space passes.
                    if (username.length() > 0 && password.length() > 0 ) {
                        login(address);
                    } else {
                        showErrorToast("Fill username and password");
                    }

                } else {
                    errorView.setText("No GPS Signal Found");
                    errorView.setVisibility(View.VISIBLE);
                }

            } else {
                errorView.setText("Please Connect to the Internet");
                errorView.setVisibility(View.VISIBLE);
            }
        }else{
            requestLocationPermission();

        }

    }
    /**
     * Both branches send the same request with code 1, which onRequestPermissionsResult matches.
     * The rationale branch only adds a toast first.
     */
    private void requestLocationPermission()
    {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            showErrorToast("Please Allow Permissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }
    /**
     * Inflates the green custom toast layout and shows it near the bottom of the screen.
     */
    public void showSuccessToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.mycustom_toast_green, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.error_from_server);
        // String.equals is case-sensitive, so the colour override applies only to that exact text.
        if (message.equals("Login Successfully")) {

            text.setBackgroundColor(Color.parseColor("#42a961"));
        }
        text.setText(message);

        Toast toast = new Toast(LoginActivity.this);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Works like showSuccessToast, but with the red layout and no colour override. A null
     * errorText shows as empty text.
     */
    public void showErrorToast(String errorText) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.mycustom_toast_red, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.error_from_server);

        text.setText(errorText);

        Toast toast = new Toast(LoginActivity.this);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Reads connectivity and GPS state once. The address is resolved only when permission is
     * already granted and GPS is on; otherwise permission is requested and the address is resolved
     * in onRequestPermissionsResult. An IOException from geocoding is printed and leaves address
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Keeps the soft keyboard closed when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        internetConnected = networkReceiver.isNetworkConnected(this);
        gpsEnabled = networkReceiver.checkGpsEnabled(this);
        if(hasLocationPermission()){
            if(gpsEnabled){
                try {
                    address = networkReceiver.getCurrentAddress(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else{
            requestLocationPermission();
        }
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        errorView = (TextView) findViewById(R.id.error);
        loginButton = (Button) findViewById(R.id.login_button);
        // The error banner stays hidden until a check fails.
        errorView.setVisibility(View.GONE);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                attemptLogin();
            }
        });
    }

    /**
     * Handles request code 1 from requestLocationPermission. On a grant it resolves the address
     * using the GPS flag cached earlier. On a denial, or an empty result array from an interrupted
     * request, it shows a toast. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==1){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(gpsEnabled){
                    try {
                        address = networkReceiver.getCurrentAddress(this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                showErrorToast("Please Allow Permissions");
            }
            return;
        }
    }

    /**
     * Runs when the window gains or loses focus, for example on returning from system settings, so
     * the flags are fresh before the click handler reads them. The banner is updated only when
     * focus is gained. The address is not re-resolved here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        internetConnected = networkReceiver.isNetworkConnected(this);
        gpsEnabled = networkReceiver.checkGpsEnabled(this);
        if(hasFocus){
            errorView.setVisibility(View.GONE);

            if (internetConnected) {
                if (gpsEnabled) {
                    errorView.setVisibility(View.GONE);

                } else {
                    errorView.setText("No GPS Signal Found");
                    errorView.setVisibility(View.VISIBLE);
                }
            } else {
                errorView.setText("Please Connect to the Internet");
                errorView.setVisibility(View.VISIBLE);

            }
        }
    }
}
