/*
 * Hosts the signed-in screens: a navigation drawer whose items swap fragments into containerView.
 * The header and the visible items come from values LoginActivity saved in default shared
 * preferences. Supervisors, with is_supervisor equal to 1, see three extra items and log out at
 * once. Other users must enter a reason, which is posted with their id, type and login date before
 * local data is cleared. Logging out clears all default preferences, which also drops the is_login
 * flag SplashScreen checks, and returns to LoginActivity. Creation, pause, resume and destroy each
 * start LocationService.
 */
package com.brivilor.delivery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    SharedPreferences prefs;
    TextView userNameView;
    /**
     * Loaded from preferences in onCreate with empty-string defaults. logoutReason is set from the
     * dialog.
     */
    String userName,userId,userType,loginDate,logoutReason,isSupervisor;
    View navHeaderView;
    Menu menu;
    MenuItem placeOrderItem,attendanceItem,runningOrdersItem;
    /**
     * Created once in onCreate and set up again each time logout is chosen.
     */
    Dialog logoutDialog;
    EditText reasonInput;
    /**
     * Maps a drawer item id to a new fragment instance and replaces the container's content with
     * it. The logout id and unknown ids create no fragment, so the current screen stays.
     * ctc_orders and myorders both open MyOrdersFragment. The drawer is closed in every case.
     */
    private void showFragment(int id) {
        Fragment fragment = null;
        switch (id) {

            case R.id.dashboard:
                fragment = new DashboardFragment();
                break;
            case R.id.neworder:
                fragment = new NewOrdersFragment();
                break;
            case R.id.myorders:
                fragment = new MyOrdersFragment();
                break;
            case R.id.attendence:
                fragment = new DeliveryExecutivesFragment();
                break;
            case R.id.ctc_orders:
                fragment = new MyOrdersFragment();
                break;
            case R.id.ctc_orders_history:
                fragment = new CcHistoryOrdersFragment();
                break;

            case R.id.delivered_orders:
                fragment = new DeliveredOrdersFragment();
                break;

            case R.id.logout:
                // Supervisors skip the reason dialog and the server call; only the local data is
                // cleared.
                if(isSupervisor.equals("1")){
                    logout();
                }else{
                    logoutDialog.setCancelable(true);
                    logoutDialog.setCanceledOnTouchOutside(false);
                    // The content view is set again on each logout selection, so new views and
                    // listeners replace the previous ones.
                    logoutDialog.setContentView(R.layout.pop_logout);
                    reasonInput = (EditText) logoutDialog.findViewById(R.id.reason);
                    Button okBtn = (Button) logoutDialog.findViewById(R.id.ok);
                    Button cancelBtn = (Button) logoutDialog.findViewById(R.id.cancel);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logoutReason = reasonInput.getText().toString();
                            // Only the exact empty string is rejected; a reason of spaces passes.
                            if(logoutReason.equals("")){
                                showErrorToast("Enter Reason");
                            }else{

                                    // The dialog closes before the request is sent and does not
                                    // reopen if the request fails.
                                    logoutDialog.dismiss();
                                    logoutFromServer();

                            }
                        }
                    });
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logoutDialog.dismiss();
                        }
                    });
                    logoutDialog.show();

                }
                break;
            case R.id.placeorder:
                fragment = new PlaceOrderFragment();
                break;
            case R.id.runningorders:
                fragment = new RunningOrdersFragment();
                break;

        }

        if (fragment != null) {
            // No addToBackStack, so back never returns to the previous fragment. It closes the
            // drawer or leaves the activity, as onBackPressed decides.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerView, fragment);
            transaction.commit();
        }

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerLayout.closeDrawer(GravityCompat.START);
    }
    /**
     * Posts the logout record. Only a reply with success equal to 1 clears local data through
     * logout. Any other success value just closes the progress dialog without a message, and a
     * network error shows the error text; in both cases the user stays signed in.
     */
    private void logoutFromServer(){
        final ProgressDialog pd = new ProgressDialog(this, R.style.ProgressDialogTheme);
        pd.setMessage("Wait ! Processing Cluster");
        pd.setCancelable(true);
        pd.show();
        RequestQueue queue = DeliveryApplication.getRequestQueue(this);
        Map<String, String> strings = new HashMap<String, String>();

        strings.put("user_id",userId);
        strings.put("type", userType);
        strings.put("login_date",loginDate);
        strings.put("logout_reason",logoutReason);

        JSONObject jsonObject = new JSONObject(strings);
        String url = "https://old.courier.example/apiv3/api_logout";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Starts at 0, so an unreadable success field counts as failure.
                        Integer success = 0;

                        try {
                            success = Integer.parseInt(response.getString("success"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (success == 1) {
                            pd.dismiss();
                            logout();

                        }else{
                            pd.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                showErrorToast("" + error);
            }
        });
        queue.add(request);
    }
    /**
     * Unlike LoginActivity's version, this inflates with a null parent.
     */
    public void showErrorToast(String errorText) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.mycustom_toast_red, null);

        TextView text = (TextView) layout.findViewById(R.id.error_from_server);

        text.setText(errorText);

        Toast toast = new Toast(this);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Returning true marks the item as selected in the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        showFragment(menuItem.getItemId());
        return true;
    }
    /**
     * clear removes every key in the default preferences, not only the login fields. commit writes
     * this synchronously before LoginActivity opens. finish removes this screen so back does not
     * return to it.
     */
    public void logout(){
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit=prefs.edit();
        edit.clear();
        edit.commit();
        Intent it = new Intent(this,LoginActivity.class);
        startActivity(it);
        finish();
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        logoutDialog = new Dialog(this);
        logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The toggle links the toolbar icon to the drawer. syncState sets the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.inflateHeaderView(R.layout.nav_header);
        navHeaderView = navigationView.getHeaderView(0);
        navigationView.setNavigationItemSelectedListener(this);
        userNameView = (TextView) navHeaderView.findViewById(R.id.tv_user_name);
//        menu
        menu = navigationView.getMenu();
        placeOrderItem = menu.findItem(R.id.placeorder);
        attendanceItem = menu.findItem(R.id.attendence);
        runningOrdersItem = menu.findItem(R.id.runningorders);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isSupervisor = prefs.getString("is_supervisor","");
        userName = prefs.getString("name", "");
        userId = prefs.getString("user_id","");
        userType = prefs.getString("type", "");
        loginDate = prefs.getString("login_date","");
        if (userName != null) {
            userNameView.setText(userName);
        } else {
            userNameView.setText("User Name");
        }

        // The place order, attendance and running orders items are shown only to supervisors.
        if(isSupervisor.equals("1")){
            placeOrderItem.setVisible(true);
            attendanceItem.setVisible(true);
            runningOrdersItem.setVisible(true);
        }else{
            placeOrderItem.setVisible(false);
            attendanceItem.setVisible(false);
            runningOrdersItem.setVisible(false);
        }

        // A fragmentNumber extra of any value opens MyOrdersFragment instead of the dashboard.
        Intent intent = getIntent();
        int fragmentCode = R.id.dashboard;
        if(intent.hasExtra("fragmentNumber")){
            fragmentCode = R.id.myorders;
        }
        showFragment(fragmentCode);

        startService(new Intent(getBaseContext(), LocationService.class));
    }

    /**
     * Inflates menu_main but returns false, and a false return means the options menu is not
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.menu_main, m);
        return false;
    }


    /**
     * Calling startService on a service that is already running creates no second instance; it
     * only delivers another start command.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        startService(new Intent(this, LocationService.class));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Paired with activate in onResume. NetworkStateReceiver checks DeliveryApplication.isActive
     * before starting LocationService.
     */
    @Override
    protected void onPause(){
        super.onPause();
        DeliveryApplication.deactivate();
        startService(new Intent(this, LocationService.class));
    }
    @Override
    protected void onResume(){
        super.onResume();
        DeliveryApplication.activate();
        startService(new Intent(this, LocationService.class));

    }
}
