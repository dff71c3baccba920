package com.brivilor.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.BackendStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 15: my orders, order history, delivered orders, running orders, attendance, place order. */
public class ListsTest extends AppTestBase {

    @Test
    public void myOrdersActionMovesAnOrderOn() throws Exception {
        MainActivity main = login("de1", "de1pass");
        Fragment orders = openItem(main, R.id.ctc_orders);
        ListView list = filled(orders, R.id.listView_myorders);
        assertEquals(5, list.getCount());
        assertEquals("  #R100101", text(list, 0, R.id.reference_no));
        assertEquals("PLACED", text(list, 0, R.id.status));
        TextView action = row(list, 0).findViewById(R.id.action_button);
        assertEquals("Accept", action.getText().toString());

        action.performClick();
        waitForToast("Order Accepted");
        waitFor(() -> shown(main) != orders);
        ListView reloaded = filled(shown(main), R.id.listView_myorders);
        assertTrue(shown(main) instanceof MyOrdersFragment);
        assertEquals("  #R100101", text(reloaded, 0, R.id.reference_no));
        assertEquals("ACCEPTED", text(reloaded, 0, R.id.status));
        assertEquals("Pick", text(reloaded, 0, R.id.action_button));
    }

    @Test
    public void orderHistoryListsDeliveredAndCancelledOrders() throws Exception {
        MainActivity main = login("de1", "de1pass");
        ListView list = filled(openItem(main, R.id.ctc_orders_history), R.id.listView_myorders);
        assertEquals(7, list.getCount());
        assertEquals("  #R100108", text(list, 0, R.id.reference_no));
        assertEquals("DELIVERED", text(list, 0, R.id.status));
        assertEquals("2024-05-01 10:00:00", text(list, 0, R.id.delivered_time));
        assertEquals("  #R100116", text(list, 6, R.id.reference_no));
        assertEquals("CANCELLED", text(list, 6, R.id.status));
        assertEquals("Waiting", text(list, 6, R.id.delivered_time));
        assertEquals(View.GONE, row(list, 6).findViewById(R.id.action_button).getVisibility());
    }

    @Test
    public void deliveredOrdersLoadMoreUntilNoneLeft() throws Exception {
        MainActivity main = login("de1", "de1pass");
        ListView list = filled(openItem(main, R.id.delivered_orders), R.id.listView_deliveredorders);
        assertEquals(5, orderCount(list));
        assertEquals("  #R100108", text(list, 0, R.id.reference_no));
        assertEquals("  #R100112", text(list, 4, R.id.reference_no));

        loadMore(list);
        waitFor(() -> orderCount(list) == 7);
        assertEquals("  #R100113", text(list, 5, R.id.reference_no));
        assertEquals("  #R100114", text(list, 6, R.id.reference_no));

        loadMore(list);
        waitFor(() -> "No Orders to load".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, orderCount(list));
    }

    @Test
    public void supervisorCancelsARunningOrder() throws Exception {
        MainActivity main = login("sup1", "sup1pass");
        Fragment running = openItem(main, R.id.runningorders);
        ListView list = filled(running, R.id.listView_runningorders);
        assertEquals(2, list.getCount());
        assertEquals("  #R100105", text(list, 0, R.id.reference_no));
        assertEquals("ACCEPTED", text(list, 0, R.id.status));
        assertEquals("Ravi Kumar", text(list, 0, R.id.delivery_executive_name));
        View cancel = row(list, 0).findViewById(R.id.cancel_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        cancel.performClick();
        waitForToast("Order cancelled");
        waitFor(() -> shown(main) != running);
        ListView reloaded = filled(shown(main), R.id.listView_runningorders);
        assertEquals(1, reloaded.getCount());
        assertEquals("  #R100107", text(reloaded, 0, R.id.reference_no));
        assertEquals("CANCELLED", order(105).optString("status"));
    }

    @Test
    public void supervisorApprovesAttendance() throws Exception {
        MainActivity main = login("sup1", "sup1pass");
        Fragment attendance = openItem(main, R.id.attendence);
        ListView list = filled(attendance, R.id.listView_markattendence);
        assertEquals(3, list.getCount());
        assertEquals("Ravi Kumar", text(list, 0, R.id.executive_name));
        assertApproved(row(list, 0), false);
        assertEquals("Imran Ali", text(list, 1, R.id.executive_name));
        assertApproved(row(list, 1), true);

        row(list, 0).findViewById(R.id.button_attendence).performClick();
        waitFor(() -> shown(main) != attendance);
        ListView reloaded = filled(shown(main), R.id.listView_markattendence);
        assertEquals(3, reloaded.getCount());
        assertApproved(row(reloaded, 0), true);
        assertApproved(row(reloaded, 2), false);
        assertEquals(1, BackendStub.data().getJSONArray("attendance").getJSONObject(0).getInt("manager_approved"));
    }

    @Test
    public void placeOrderWithPickedMerchantClusterZoneAndLocation() throws Exception {
        MainActivity main = login("sup1", "sup1pass");
        PlaceOrderFragment form = (PlaceOrderFragment) openItem(main, R.id.placeorder);
        View view = form.getView();
        AutoCompleteTextView merchant = view.findViewById(R.id.spinner_merchant);
        AutoCompleteTextView location = view.findViewById(R.id.spinner_location);
        waitFor(() -> merchant.getAdapter() != null);
        assertEquals(4, merchant.getAdapter().getCount());
        pick(merchant, "ci", "City Flowers");
        pick(view.findViewById(R.id.spinner_cluster), "de", "Deira");
        pick(view.findViewById(R.id.spinner_zone), "no", "North");
        waitFor(() -> location.getAdapter() != null);
        assertEquals(2, location.getAdapter().getCount());
        location.setText("Rigga");
        waitFor(() -> location.getAdapter().getCount() == 0);
        pick(location, "al m", "Al Muraqqabat");
        Spinner mode = view.findViewById(R.id.spinner_mode);
        mode.setSelection(1);
        ((TextView) view.findViewById(R.id.edt_amount)).setText("45.5");

        press(view.findViewById(R.id.place_order));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Please confirm Your Order !", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.ok).performClick();
        waitForToast("Order placed successfully");
        waitFor(() -> shown(main) != form);
        assertTrue(shown(main) instanceof PlaceOrderFragment);
        assertEquals("", ((TextView) shown(main).getView().findViewById(R.id.spinner_merchant)).getText().toString());
        JSONObject placed = order(119);
        assertEquals("PLACED", placed.optString("status"));
        assertEquals(3, placed.optInt("merchant_id"));
        assertEquals(3, placed.optInt("location_id"));
        assertEquals("1", placed.optString("payment_mode"));
        assertEquals("45.50", placed.optString("amount"));
    }

    @Test
    public void placeOrderRefusesAMissingPickAndAnEmptyAmount() throws Exception {
        MainActivity main = login("sup1", "sup1pass");
        View view = openItem(main, R.id.placeorder).getView();
        View button = view.findViewById(R.id.place_order);
        pick(view.findViewById(R.id.spinner_merchant), "sp", "Spice Route Kitchen");
        pick(view.findViewById(R.id.spinner_cluster), "de", "Deira");
        pick(view.findViewById(R.id.spinner_zone), "so", "South");
        press(button);
        waitForToast("Select Correct Option");

        pick(view.findViewById(R.id.spinner_location), "po", "Port Saeed");
        press(button);
        waitForToast("Please Enter Amount");
        assertEquals(18, BackendStub.data().getJSONArray("orders").length());
    }

    /** The list in the fragment's view, once its adapter is set. */
    private static ListView filled(Fragment fragment, int listId) {
        ListView list = fragment.getView().findViewById(listId);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int viewId) {
        return ((TextView) row(list, position).findViewById(viewId)).getText().toString();
    }

    private static int orderCount(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Presses Load More, the list's last footer. */
    private static void loadMore(ListView list) {
        row(list, list.getAdapter().getCount() - 1).performClick();
    }

    private static void assertApproved(View row, boolean approved) {
        assertEquals(approved ? View.GONE : View.VISIBLE, row.findViewById(R.id.button_attendence).getVisibility());
        assertEquals(approved ? View.VISIBLE : View.GONE, row.findViewById(R.id.img_attendence).getVisibility());
    }

    /** Types into a picker and picks the one entry its drop-down keeps, as a tap on it does. */
    private static void pick(AutoCompleteTextView picker, String typed, String name) {
        waitFor(() -> picker.getAdapter() != null);
        picker.setText(typed);
        waitFor(() -> picker.getAdapter().getCount() == 1);
        assertEquals(name, ((TextView) row(picker, 0)).getText().toString());
        picker.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private static View row(AutoCompleteTextView picker, int position) {
        return picker.getAdapter().getView(position, null, (android.view.ViewGroup) picker.getParent());
    }

    /** A tap on the place_order button, which works by its touch listener. */
    private static void press(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

}
