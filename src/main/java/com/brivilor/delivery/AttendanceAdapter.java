/*
 * Backs a list of executive attendance rows and sends an approval for one row to the server.
 * getView binds each AttendanceItem to a cached row holding a name, an approve button and an
 * approved image, and a tap on the button calls approveAttendance with that row's ids. A success
 * reply replaces the fragment in R.id.containerView with a new DeliveryExecutivesFragment, and a
 * network error rebinds the current items. The context must be an AppCompatActivity, because the
 * success path casts it to reach the support fragment manager.
 */
package com.brivilor.delivery;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceAdapter extends BaseAdapter {
    /**
     * Read by getCount, getItem and getView; updateItems swaps in a new list and redraws.
     */
    public List<AttendanceItem> items;
    Context context;
    private LayoutInflater inflater;
    public AttendanceAdapter(Context context, List<AttendanceItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Posts {"id", "exe_id"} as a JSON body on the shared request queue and shows a cancelable
     * dialog until the reply arrives. Volley delivers both callbacks on the main thread, so they
     * may touch views and the fragment manager directly. Every outcome dismisses the dialog.
     */
    public void approveAttendance(String atndId,String exeId){
        Log.d("Button action", exeId + atndId);
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(true);
        progressDialog.show();
        RequestQueue requestQueue = DeliveryApplication.getRequestQueue(context);
        String url = "http://old.courier.example/apiv3/approve_attendance";
        Map<String, String> params = new HashMap<String, String>();

        // Concatenating with "" turns a null id into the text "null" instead of a missing value.
        params.put("id", ""+atndId);
        params.put("exe_id", exeId);

        JSONObject parameter = new JSONObject(params);
        Log.v("REq",""+parameter);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url,parameter,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v("Response--->New Orders",""+response);
                        // Starts at 0 so a reply without a "success" string falls through to the
                        // branch that only dismisses the dialog.
                        Integer success = 0;
                        try {
                            success = Integer.parseInt(response.getString("success"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.v("Change Status-->",""+response);
                        // Only exactly 1 counts as success. This list is not edited in place: the
                        // replacement fragment takes over the container and is what shows
                        // afterwards.
                        if (success == 1) {
                            progressDialog.dismiss();
                            notifyDataSetChanged();
                            DeliveryExecutivesFragment fragment = new DeliveryExecutivesFragment();
                            FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.containerView, fragment);
                            transaction.commit();
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Passing the same list back just calls notifyDataSetChanged, so every
                        // visible row is rebound.
                        updateItems(items);
                    }
                });
        requestQueue.add(request);
    }

    public void updateItems(List<AttendanceItem> items){
        this.items = items;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Each position is its own view type, and getViewTypeCount reports one type per item, so the
     * list only hands getView a recycled row built earlier for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
    @Override
    public int getViewTypeCount() {
        // A list view needs at least one type, even for no executives.
        return Math.max(1, getCount());
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AttendanceItem item = items.get(position);

        ViewHolder holder = null;

        // ViewHolder is created once per inflated row and kept in its tag, so findViewById runs
        // only on inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.attendence_row, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.executive_name);
            holder.attendanceButton = (Button) convertView.findViewById(R.id.button_attendence);
            holder.attendanceImage = (ImageView)convertView.findViewById(R.id.img_attendence);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(item.getExecutiveName());

        // Status 1 means approved: the button is hidden and the image shown. Any other status
        // leaves both views as the layout or an earlier bind set them.
        if(item.getStatus()==1){
            holder.attendanceButton.setVisibility(View.GONE);
            holder.attendanceImage.setVisibility(View.VISIBLE);
        }

        // The listener is set on every bind so it captures this position's item, replacing the one
        // from the row's previous bind.
        holder.attendanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approveAttendance(item.getId(),item.getExeId());
            }
        });
        return convertView;
    }
    /**
     * Row views cached through the row's tag.
     */
    public class ViewHolder {
        TextView nameView;
        Button attendanceButton;
        ImageView attendanceImage;
    }
}
