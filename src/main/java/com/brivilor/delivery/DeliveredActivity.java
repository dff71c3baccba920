/*
 * Lets a courier mark an order delivered. onCreate reads the session fields from the default
 * SharedPreferences and the order details from the launching Intent, and shows the collect-amount
 * row only for cash-on-delivery orders. Tapping the bill image opens the camera, and
 * onActivityResult keeps the returned thumbnail in billBitmap. The action button checks the inputs
 * and then calls changeStatus, which posts the session fields, the inputs and the Base64 invoice
 * as JSON through the shared Volley queue. On success it reopens MainActivity in a fresh task; the
 * hardware back key is ignored.
 */
package com.brivilor.delivery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveredActivity extends androidx.appcompat.app.AppCompatActivity {

    EditText collectedAmountInput,salikInput;
    TextView amountToCollectText,referenceNumberText,orderStatusText,paymentModeText,orderAmountText;
    /**
     * collectedAmount and salikNumber are filled by the action button's click handler just before
     * changeStatus reads them.
     */
    String collectedAmount=null,salikNumber;
    Button actionButton;
    String  userId,apiKey,userType,userName,mobile,orderNumber=null;
    ImageView billImage;
    TableRow collectAmountRow;
    /**
     * Holds the last encoding made by toBase64, but changeStatus reads the returned value instead.
     */
    String invoiceBase64;
    SharedPreferences prefs;
    /**
     * Set to this in onCreate; showSuccessToast and changeStatus need it, so they must not run
     * before onCreate.
     */
    Context context;
    /**
     * Camera thumbnail from onActivityResult; it stays null until a photo is taken, and a new
     * photo replaces the old one.
     */
    Bitmap billBitmap;


    /**
     * Encodes the bitmap as JPEG at full quality and then as Base64; the DEFAULT flag wraps the
     * text with line breaks. As a side effect it also stores the result in invoiceBase64.
     */
    public String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytesTmp = baos.toByteArray();
        invoiceBase64 = Base64.encodeToString(bytesTmp, Base64.DEFAULT);

        return invoiceBase64;
    }


    /**
     * Shows message in the green toast layout for a short time, anchored 20 px above the bottom
     * centre.
     */
    public void showSuccessToast(String message) {
        // Set up the custom view from xml
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mycustom_toast_green, null);

        // Set up the text view
        TextView textView = (TextView) layout.findViewById(R.id.error_from_server);
        textView.setText(message);

        // Launch the toast with custom view
        Toast customToast = new Toast(context);
        customToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.setView(layout);
        customToast.show();
    }


    /**
     * Sends the session fields read from preferences in onCreate. The loading dialog is dismissed
     * by the answer or the error.
     */
    public void changeStatus(final String orderNumber, final String status)
    {
        final ProgressDialog loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Please Wait");
        loadingDialog.setCancelable(true);
        loadingDialog.show();

        com.android.volley.RequestQueue queue;
        queue = DeliveryApplication.getRequestQueue(context);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", userId);
        map.put("name", userName);
        map.put("api_key", apiKey);
        map.put("type", userType);
        map.put("de_status", status);
        map.put("order_id", orderNumber);
        map.put("mobile", mobile);
        map.put("no_salik", salikNumber);
        // Stays an empty string when no photo was taken, so the invoice key is still sent.
        String invoice="";
        if(billBitmap!=null)
        {
            invoice = toBase64(billBitmap);
        }
        map.put("invoice",invoice);
        map.put("collected_amount", collectedAmount);

        com.android.volley.toolbox.JsonObjectRequest request_json = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, "https://backend.example/apiv3/change_status", new
                JSONObject(map), new com.android.volley.Response.Listener<JSONObject>() {
            // Both fields belong to the listener and start as null and 0, so a reply that fails
            // JSON parsing leaves success at 0 and takes the error branch with a null message.
            String message = null;
            Integer success = 0;


            @Override
            public void onResponse(JSONObject resp) {
                Log.v("Response--->New Orders", "" + resp);

                try {

                    // The server sends success as a string; for example,
                    // {"success":"1","message":"Delivered"} parses to 1 and takes the first
                    // branch.
                    success = Integer.parseInt(resp.getString("success"));

                    message = resp.getString("message");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.v("Change Status-->", "" + resp);
                if (success == 1) {
                    loadingDialog.dismiss();
                    showSuccessToast(message);
                    // fragmentNumber 1 tells MainActivity which fragment to show. NEW_TASK with
                    // CLEAR_TASK removes this screen and the rest of the old task, so back cannot
                    // return here.
                    Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                    myIntent.putExtra("fragmentNumber", 1);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(myIntent);

                } else {
                    loadingDialog.dismiss();
                    showErrorToast(message);
                }

            }

        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError err) {
                loadingDialog.dismiss();
                // Shows the VolleyError's string form, which covers network failures and non-2xx
                // replies.
                showErrorToast("" + err);
            }


        });
        queue.add(request_json);
    }


    /**
     * Same layout and placement as showSuccessToast but red, and it uses this in place of the
     * context field, so it also works before onCreate sets context.
     */
    public void showErrorToast(String message){
        // Set up the custom view from xml
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mycustom_toast_red, null);

        // Set up the text view
        TextView textView = (TextView) layout.findViewById(R.id.error_from_server);
        textView.setText(message);

        // Launch the toast with custom view
        Toast customToast = new Toast(this);
        customToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,20);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.setView(layout);
        customToast.show();
    }

    /**
     * Left empty so the hardware back key cannot leave mid-delivery; the toolbar arrow is the only
     * way back without submitting.
     */
    @Override
    public void onBackPressed() {

        // do nothing
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivered);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context=this;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        prefs.getString("is_supervisor", "");
        // These preference values are read once here and sent with every changeStatus call; a
        // missing key becomes an empty string.
        userId = prefs.getString("user_id", "");
        apiKey = prefs.getString("api_key", "");
        userType = prefs.getString("type", "");
        userName = prefs.getString("name", "");
        mobile = prefs.getString("mobile", "");

        billImage = (ImageView)findViewById(R.id.bill_image);
        referenceNumberText = (TextView)findViewById(R.id.txt_reference_no);
        orderStatusText = (TextView)findViewById(R.id.txt_order_status);
        paymentModeText = (TextView)findViewById(R.id.txt_payment_mode);
        orderAmountText = (TextView)findViewById(R.id.txt_order_amount);
        amountToCollectText = (TextView)findViewById(R.id.txt_amount_to_collect);
        collectAmountRow =(TableRow)findViewById(R.id.layout_collect_amount);
        collectedAmountInput = (EditText)findViewById(R.id.edt_collected_amount);
        salikInput=(EditText)findViewById(R.id.edt_salik);
        actionButton = (Button)findViewById(R.id.action_button);

        Intent intent = getIntent();

        Log.v("order Amount--1",intent.getStringExtra("order_amount"));
        // The payment_mode extra must be present. "0" means prepaid, with nothing to collect; any
        // other value is treated as cash on delivery and shows the amount field.
        if(intent.getStringExtra("payment_mode").equals("0"))
        {
            collectAmountRow.setVisibility(View.GONE);
            paymentModeText.setText("PPD");
            amountToCollectText.setText("0.00");
        }
        else
        {
            paymentModeText.setText("COD");
            collectAmountRow.setVisibility(View.VISIBLE);
            amountToCollectText.setText(intent.getStringExtra("order_amount"));
        }

        referenceNumberText.setText(intent.getStringExtra("referencenumber"));
        orderStatusText.setText(intent.getStringExtra("order_status"));
        orderAmountText.setText(intent.getStringExtra("order_amount"));
        orderNumber=intent.getStringExtra("ordernumber");
        Log.v("order Amount--2",intent.getStringExtra("order_amount"));
        actionButton.setEnabled(true);


        // The toolbar arrow returns to MainActivity's fragment 1 without clearing the task, unlike
        // the success path.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                myIntent.putExtra("fragmentNumber", 1);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(myIntent);
            }
        });


        billImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 1888 must match the check in onActivityResult. Without an output
                // URI the camera app returns only a thumbnail in the result extras.
                startActivityForResult(cameraIntent, 1888);
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("checking Button","--->"+collectAmountRow.getVisibility());

                // The salik count is required for every order; the collected amount is required
                // only when the COD row is visible.
                salikNumber=salikInput.getText().toString();
                // VISIBLE is set above only for COD orders.
                if(collectAmountRow.getVisibility()==View.VISIBLE)
                {

                    collectedAmount = collectedAmountInput.getText().toString();
                    // Only emptiness is checked, so any non-empty text, even one that is not a
                    // number, is sent as is.
                    if(collectedAmount.equals(""))
                    {
                        showErrorToast("Enter Collected Amount");
                        return;
                    }
                    if(salikNumber.equals(""))
                    {
                        showErrorToast("Enter Number of Salik");
                        return;
                    }
                }
                else
                {

                    // Prepaid orders always send "0.00" as the collected amount.
                    collectedAmount="0.00";
                    if(salikNumber.equals(""))
                    {
                        showErrorToast("Enter Number of Salik");
                        return;
                    }
                }
                // Every valid tap sends a new request, so tapping twice can post the status twice.
                changeStatus(orderNumber,"DELIVERED");

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns a result code other than RESULT_OK, so billBitmap and the
        // image keep their earlier values.
        if (requestCode == 1888 && resultCode == RESULT_OK ) {
            // Thumbnail returned by the camera app
            billBitmap =(Bitmap) data.getExtras().get("data");
            billImage.setImageBitmap(billBitmap);
        }

    }

}
