/*
 * Robolectric tests of the list screens and the place-order form reached through MainActivity's
 * menu, run against BackendStub data. Each test logs in, opens an item and waits for a list's
 * adapter, then builds rows from that adapter and reads their views. It then acts on a row and
 * checks the toast, the replacing fragment and what the stub stored. filled waits for an adapter
 * that has rows. pick types into an AutoCompleteTextView until one entry is left, then fires its
 * item click listener. press sends raw touch events to the place-order button. Failure tests
 * remove collections from the stub so that requests fail and waitForFailure sees the report.
 */
package com.brivilor.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.BackendStub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 15: my orders, order history, delivered orders, running orders, attendance, place order. */
public class ListsTest extends AppTestBase {

    /**
     * de1's first order starts as PLACED with an Accept action. Pressing it must store ACCEPTED,
     * replace the screen with a fresh MyOrdersFragment and relabel the action Pick.
     */
    @Test
    public void myOrdersActionMovesAnOrderOn() throws Exception {
        MainActivity main = login("de1", "de1pass");
        Fragment orders = openItem(main, R.id.ctc_orders);
        ListView list = filled(orders, R.id.listView_myorders);
        assertEquals(5, list.getCount());
        // Reference numbers are shown with two leading spaces and a '#' before the reference.
        assertEquals("  #R100101", text(list, 0, R.id.reference_no));
        assertEquals("PLACED", text(list, 0, R.id.status));
        TextView action = row(list, 0).findViewById(R.id.action_button);
        assertEquals("Accept", action.getText().toString());

        // The value from volleyThreads() taken before the click must equal the one after the
        // toast.
        long threads = volleyThreads();
        action.performClick();
        waitForToast("Order Accepted");
        assertEquals(threads, volleyThreads());
        // The action replaces the fragment, so the wait is for another instance rather than for
        // the old list to change.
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
        // de1's history holds seven rows. A delivered order shows its delivery time; a cancelled
        // one shows "Waiting" and hides its action button.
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
        // orderCount reads the wrapped adapter, leaving out the Load More footer. The first page
        // holds 5 orders, one press adds 2 for 7, and a second press adds none.
        assertEquals(5, orderCount(list));
        assertEquals("  #R100108", text(list, 0, R.id.reference_no));
        assertEquals("  #R100112", text(list, 4, R.id.reference_no));

        long threads = volleyThreads();
        loadMore(list);
        waitFor(() -> orderCount(list) == 7);
        assertEquals(threads, volleyThreads());
        assertEquals("  #R100113", text(list, 5, R.id.reference_no));
        assertEquals("  #R100114", text(list, 6, R.id.reference_no));

        // With all seven shown, another press must bring only the toast and no rows.
        loadMore(list);
        waitFor(() -> "No Orders to load".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, orderCount(list));
    }

    /**
     * The supervisor sees two running orders with a visible cancel button. Cancelling the first
     * must leave only order 107 in the reloaded list and store CANCELLED for order 105.
     */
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
        // Cancelling replaces the fragment, so the reloaded list is read from the new instance.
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
        // assertApproved: an unapproved row shows its button and hides the tick image, and an
        // approved row is the reverse.
        assertApproved(row(list, 0), false);
        assertEquals("Imran Ali", text(list, 1, R.id.executive_name));
        assertApproved(row(list, 1), true);

        // Approving the first row replaces the fragment. In the reloaded list that row is approved
        // and the third is not, and the stub's first attendance record has manager_approved 1.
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
        // The merchant adapter appears only after its fetch returns, and the stub has four
        // merchants.
        waitFor(() -> merchant.getAdapter() != null);
        assertEquals(4, merchant.getAdapter().getCount());
        pick(merchant, "ci", "City Flowers");
        pick(view.findViewById(R.id.spinner_cluster), "de", "Deira");
        pick(view.findViewById(R.id.spinner_zone), "no", "North");
        // The location picker gets an adapter only after the zone pick, here with two locations.
        waitFor(() -> location.getAdapter() != null);
        assertEquals(2, location.getAdapter().getCount());
        // Text that matches no location must empty the drop-down, so the filter runs again on each
        // change before the real pick.
        location.setText("Rigga");
        waitFor(() -> location.getAdapter().getCount() == 0);
        pick(location, "al m", "Al Muraqqabat");
        Spinner mode = view.findViewById(R.id.spinner_mode);
        // Position 1 of the payment-mode spinner is stored as payment_mode "1".
        mode.setSelection(1);
        ((TextView) view.findViewById(R.id.edt_amount)).setText("45.5");

        confirm(view);
        waitForToast("Order placed successfully");
        waitFor(() -> shown(main) != form);
        assertTrue(shown(main) instanceof PlaceOrderFragment);
        // After a placed order, a fresh PlaceOrderFragment replaces the form, so its merchant
        // field is empty.
        assertEquals("", ((TextView) shown(main).getView().findViewById(R.id.spinner_merchant)).getText().toString());
        // The stub held 18 orders, so the new one is 119. The amount "45.5" is stored with two
        // decimals as "45.50".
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
        // With no location picked, the press must refuse with "Select Correct Option".
        press(button);
        waitForToast("Select Correct Option");

        pick(view.findViewById(R.id.spinner_location), "po", "Port Saeed");
        press(button);
        // With every pick made but no amount, the refusal changes to "Please Enter Amount".
        waitForToast("Please Enter Amount");

        ((TextView) view.findViewById(R.id.edt_amount)).setText("20");
        // Picking another cluster after the location must bring the refusal back.
        pick(view.findViewById(R.id.spinner_cluster), "bu", "Bur Dubai");
        press(button);
        waitForToast("Select Correct Option");
        // None of the three presses may add an order, so the stub still holds 18.
        assertEquals(18, BackendStub.data().getJSONArray("orders").length());
    }

    @Test
    public void placeOrderFailsAloudAndItsAnswerComesAfterLeaving() throws Exception {
        MainActivity main = login("sup1", "sup1pass");
        View view = pickUpToZone(main);
        pick(view.findViewById(R.id.spinner_location), "al r", "Al Rigga");
        ((TextView) view.findViewById(R.id.edt_amount)).setText("30");
        // Without merchants in the stub, the place request fails and the failure must be reported.
        BackendStub.data().remove("merchants");
        confirm(view);
        waitForFailure();

        // After the reset, confirming and switching to the dashboard at once must still show the
        // success toast and store order 119, though the form is gone.
        BackendStub.reset();
        confirm(view);
        openItemNow(main, R.id.dashboard);
        waitForToast("Order placed successfully");
        assertTrue(shown(main) instanceof DashboardFragment);
        assertEquals("PLACED", order(119).optString("status"));
    }

    /** Each picker's filter pass keeps its own matches while a later pass runs. */
    @Test
    public void pickersKeepEachFilterPassesMatches() throws Exception {
        View view = pickUpToZone(login("sup1", "sup1pass"));
        // Each pass holds a picker id, the first text to filter, the one name that pass must keep,
        // and a second text filtered straight after.
        Object[][] passes = {
            {R.id.spinner_merchant, "ci", "City Flowers", "sp"},
            {R.id.spinner_cluster, "de", "Deira", "bu"},
            {R.id.spinner_zone, "no", "North", "so"},
            {R.id.spinner_location, "al r", "Al Rigga", "al m"},
        };
        for (Object[] pass : passes) {
            AutoCompleteTextView picker = view.findViewById((Integer) pass[0]);
            waitFor(() -> picker.getAdapter() != null);
            Filter filter = ((Filterable) picker.getAdapter()).getFilter();
            // performFiltering is protected, so it is called by reflection to get one pass's
            // FilterResults without publishing them.
            Method perform = filter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
            perform.setAccessible(true);
            Object first = perform.invoke(filter, pass[1]);
            // The second pass runs before the first's values are read. Shared storage between
            // passes would leave the first result holding the second's matches.
            perform.invoke(filter, pass[3]);
            Field values = first.getClass().getField("values");
            values.setAccessible(true);
            List<?> matches = (List<?>) values.get(first);
            assertEquals(1, matches.size());
            // convertResultToString must turn the kept entry back into the name shown in the
            // drop-down.
            assertEquals(pass[2], filter.convertResultToString(matches.get(0)).toString());
        }
    }

    @Test
    public void failedLoadsCloseTheirDialogAndSaySo() {
        MainActivity main = login("sup1", "sup1pass");
        // With orders and attendance removed, each listed screen's load must fail and be reported.
        // DeliveryOrdersFragment is placed through show() rather than a menu item.
        BackendStub.data().remove("orders");
        BackendStub.data().remove("attendance");
        for (int item : new int[] {R.id.dashboard, R.id.ctc_orders, R.id.ctc_orders_history,
                R.id.runningorders, R.id.attendence}) {
            openItem(main, item);
            waitForFailure();
        }
        show(main, new DeliveryOrdersFragment());
        waitForFailure();
    }

    @Test
    public void failedMovesCloseTheirDialogAndSaySo() {
        MainActivity main = login("sup1", "sup1pass");
        // Both lists are filled before orders are removed, so only the cancel and action requests
        // meet the failure.
        ListView running = filled(openItem(main, R.id.runningorders), R.id.listView_runningorders);
        ListView mine = filled(openItem(main, R.id.ctc_orders), R.id.listView_myorders);
        BackendStub.data().remove("orders");
        row(running, 0).findViewById(R.id.cancel_button).performClick();
        waitForFailure();
        row(mine, 0).findViewById(R.id.action_button).performClick();
        waitForFailure();
    }

    /** A list's view made again (as on a return from the back stack) loads each row once. */
    @Test
    public void listsMadeAgainShowEachRowOnce() {
        // Each entry is the user, the menu item (null means DeliveryOrdersFragment placed through
        // show()) and the id of the adapter view to count. For new orders that adapter view is the
        // cluster spinner.
        Object[][] screens = {
            {"sup1", R.id.attendence, R.id.listView_markattendence},
            {"sup1", R.id.runningorders, R.id.listView_runningorders},
            {"sup1", R.id.ctc_orders, R.id.listView_myorders},
            {"sup1", R.id.ctc_orders_history, R.id.listView_myorders},
            {"sup1", R.id.neworder, R.id.spinner_cluster},
            {"de1", R.id.delivered_orders, R.id.listView_deliveredorders},
            {"de1", null, R.id.listView_myorders},
        };
        for (Object[] screen : screens) {
            MainActivity main = login((String) screen[0], screen[0] + "pass");
            Fragment fragment = screen[1] == null ? show(main, new DeliveryOrdersFragment())
                    : openItem(main, (Integer) screen[1]);
            int rows = filled(fragment, (Integer) screen[2]).getCount();
            // Detaching and attaching at once tears down and rebuilds the fragment's view, so its
            // loads run again.
            main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
            AdapterView<?> again = fragment.getView().findViewById((Integer) screen[2]);
            // The wait also needs no progress dialog showing, so every reload has ended. A load
            // that added to the kept rows would leave the count larger.
            waitFor(() -> again.getAdapter() != null && again.getCount() > 0 && !progressShowing());
            assertEquals(rows, again.getCount());
        }
    }

    private static Fragment show(MainActivity main, Fragment fragment) {
        // commitNow runs the replacement at once, so getView() is ready when show returns.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.containerView, fragment).commitNow();
        return fragment;
    }

    /** The list in the fragment's view, once its adapter is set. */
    private static <T extends AdapterView<?>> T filled(Fragment fragment, int listId) {
        T list = fragment.getView().findViewById(listId);
        // The wait needs an adapter and at least one row, so a list that stays empty keeps it
        // waiting.
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    private static View row(ListView list, int position) {
        // A new row view is built from the adapter with no recycled view, so it shows the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int viewId) {
        return ((TextView) row(list, position).findViewById(viewId)).getText().toString();
    }

    private static int orderCount(ListView list) {
        // The cast holds only while the list has a header or footer, because ListView then wraps
        // its adapter in a HeaderViewListAdapter.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Presses Load More, the list's last footer. */
    private static void loadMore(ListView list) {
        // HeaderViewListAdapter returns the footer's own view for the last position, so
        // performClick runs the footer's listener.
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
        // The wait is for the filter to leave one entry, whose text must be the expected name.
        waitFor(() -> picker.getAdapter().getCount() == 1);
        assertEquals(name, ((TextView) row(picker, 0)).getText().toString());
        // The listener gets a null parent and view and position 0, so it may use only the
        // position.
        picker.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private static View row(AutoCompleteTextView picker, int position) {
        // The picker's parent serves as the ViewGroup for the row, as the picker itself is not
        // one.
        return picker.getAdapter().getView(position, null, (android.view.ViewGroup) picker.getParent());
    }

    /** Opens the place order form and picks City Flowers, Deira and North. */
    private static View pickUpToZone(MainActivity main) {
        View view = openItem(main, R.id.placeorder).getView();
        pick(view.findViewById(R.id.spinner_merchant), "ci", "City Flowers");
        pick(view.findViewById(R.id.spinner_cluster), "de", "Deira");
        pick(view.findViewById(R.id.spinner_zone), "no", "North");
        return view;
    }

    /** Presses place_order and confirms the order in the dialog that it opens. */
    private static void confirm(View view) {
        press(view.findViewById(R.id.place_order));
        // The latest dialog must be the confirmation that the press opened.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Please confirm Your Order !", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.ok).performClick();
    }

    /** A tap on the place_order button, which works by its touch listener. */
    private static void press(View button) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state, so both
        // events are at (0, 0) at time 0.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

}
