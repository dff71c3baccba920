/*
 * Robolectric tests of the dashboard, the new-orders list, the row actions and DeliveredActivity,
 * run against BackendStub data that each test edits through order(id). Lists are read by building
 * each row from its adapter and collecting one view's text per row with column. New orders need
 * settle() because the cluster Spinner's selection sets off several order fetches. deliver()
 * accepts the first new order, then opens the DE's list and presses Deliver on its third row to
 * reach DeliveredActivity for order 107. assertBackOnMyOrders builds MainActivity from the intent
 * that DeliveredActivity starts as it finishes.
 */
package com.brivilor.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import backend.BackendStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 5 to 9: the dashboard, new orders, the order rows' actions, delivering, the DE's orders. */
public class OrdersTest extends AppTestBase {

    /**
     * The counts are total, pending, running and cancelled, and they start as 18, 4, 4 and 2.
     * Cancelling 101 and 102 and delivering 105 gives pending 4-2=2, running 4-1=3 and cancelled
     * 2+2=4, seen after the dashboard is opened again.
     */
    @Test
    public void dashboardShowsTheServersCounts() throws Exception {
        MainActivity main = login("de1", "de1pass");
        assertEquals(List.of("18", "4", "4", "2"), counts(main));

        order(101).put("status", "CANCELLED");
        order(102).put("status", "CANCELLED");
        order(105).put("status", "DELIVERED");
        openItem(main, R.id.dashboard);
        assertEquals(List.of("18", "2", "3", "4"), counts(main));
    }

    @Test
    public void newOrdersFollowTheClusterAndTheSearch() {
        MainActivity main = login("de1", "de1pass");
        ListView list = newOrders(main);
        Spinner clusters = shown(main).getView().findViewById(R.id.spinner_cluster);
        // The first cluster is selected at first, and its three new orders are listed.
        assertEquals(0, clusters.getSelectedItemPosition());
        assertEquals(List.of("Deira", "Bur Dubai", "Jumeirah"), column(clusters, R.id.spinner));
        assertEquals(List.of("Spice Route Kitchen", "Green Leaf Pharmacy", "City Flowers"),
                column(list, R.id.merchant_name));

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The toolbar's search submits a query, and matching on merchant name ignores case, as
        // "LEAF" shows.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("LEAF", true);
        assertEquals(List.of("Green Leaf Pharmacy"), column(list, R.id.merchant_name));
        ((SearchView) search.getActionView()).setQuery("city", true);
        assertEquals(List.of("City Flowers"), column(list, R.id.merchant_name));

        // Selecting the second cluster refetches its orders and stores cluster_id "2" in the
        // default shared preferences.
        clusters.setSelection(1);
        settle();
        assertEquals(List.of("Book Nook"), column(list, R.id.merchant_name));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("cluster_id", null));
    }

    @Test
    public void aClusterWithoutNewOrdersShowsTheServersMessage() {
        // de3's selected cluster has no new orders, so the server's message is toasted and the
        // list stays empty.
        MainActivity main = login("de3", "de3pass");
        Fragment newOrders = openItem(main, R.id.neworder);
        waitForToast("No new orders");
        Spinner clusters = newOrders.getView().findViewById(R.id.spinner_cluster);
        assertEquals("Jumeirah", column(clusters, R.id.spinner).get(clusters.getSelectedItemPosition()));
        assertEquals(0, ((ListView) newOrders.getView().findViewById(R.id.listView_neworders)).getCount());
    }

    @Test
    public void newOrdersAnswersThatComeAfterLeavingTheScreenAreShown() {
        MainActivity main = login("de1", "de1pass");
        // The new-orders fetch fails while openItemNow has already moved to the dashboard, and the
        // failure must still be reported.
        BackendStub.data().remove("orders");
        openItemNow(main, R.id.neworder);
        openItemNow(main, R.id.dashboard);
        waitForFailure();
    }

    @Test
    public void rowButtonsAcceptPickNavigateAndDial() throws Exception {
        MainActivity main = login("de1", "de1pass");
        View row = row(newOrders(main), 0);
        // For de1 a new-order row hides its cancel button.
        assertEquals(View.GONE, row.findViewById(R.id.cancel_button).getVisibility());

        row.findViewById(R.id.button_navigation).performClick();
        Intent navigation = shadowOf(main).getNextStartedActivity();
        // The navigation intent's data joins the order's location and zone with a comma.
        assertEquals("google.navigation:q=Al Rigga, North", navigation.getData().toString());
        row.findViewById(R.id.button_call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's scheme-specific part is the phone number.
        assertEquals("+97501230001", dial.getData().getSchemeSpecificPart());

        // Accepting must store ACCEPTED and de_id 1 for the logged-in DE.
        row.findViewById(R.id.action_button).performClick();
        waitForToast("Order Accepted");
        assertEquals("ACCEPTED", order(101).getString("status"));
        assertEquals(1, order(101).getInt("de_id"));

        ListView mine = deOrders(main);
        // Accepting replaces the screen with DeliveryOrdersFragment and leaves one fragment in the
        // manager.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        // Row 1 of the DE's list is order 105, whose action is Pick.
        row(mine, 1).findViewById(R.id.action_button).performClick();
        waitForToast("Order Picked");
        assertEquals("PICKED", order(105).getString("status"));
    }

    @Test
    public void cancelReturnsToNewOrdersAndAFailedMoveShowsTheServersMessage() throws Exception {
        MainActivity main = login("sup1", "sup1pass");
        ListView list = newOrders(main);
        Fragment newOrders = shown(main);

        // After the list loaded, order 101 is marked in the stub as ACCEPTED by DE 4. Accepting
        // must then fail with the server's message, keep the screen, and leave de_id at 4.
        order(101).put("status", "ACCEPTED").put("de_id", 4);
        row(list, 0).findViewById(R.id.action_button).performClick();
        waitForToast("An order that is ACCEPTED cannot become ACCEPTED");
        assertSame(newOrders, shown(main));
        assertEquals(4, order(101).getInt("de_id"));

        // Cancelling 102 replaces the screen with a fresh NewOrdersFragment that lists only the
        // order left.
        row(list, 1).findViewById(R.id.cancel_button).performClick();
        waitForToast("Order cancelled");
        assertEquals("CANCELLED", order(102).getString("status"));
        waitFor(() -> shown(main) != newOrders && shown(main) instanceof NewOrdersFragment);
        assertEquals(List.of("City Flowers"), column(listed(shown(main)), R.id.merchant_name));
    }

    @Test
    public void deliveringACashOrderSendsAmountSalikAndPhoto() throws Exception {
        DeliveredActivity delivered = deliver(login("de1", "de1pass"));
        // Order 107 is cash on delivery, so the collect layout shows the amount 95.00.
        assertEquals(View.VISIBLE, delivered.findViewById(R.id.layout_collect_amount).getVisibility());
        assertEquals("COD", text(delivered, R.id.txt_payment_mode));
        assertEquals("95.00", text(delivered, R.id.txt_amount_to_collect));

        View deliver = delivered.findViewById(R.id.action_button);
        // The checks run in order: collected amount first, then salik, each answered with a toast
        // and no request.
        deliver.performClick();
        assertEquals("Enter Collected Amount", toastText());
        ((EditText) delivered.findViewById(R.id.edt_collected_amount)).setText("95.00");
        deliver.performClick();
        assertEquals("Enter Number of Salik", toastText());
        ((EditText) delivered.findViewById(R.id.edt_salik)).setText("2");

        delivered.findViewById(R.id.bill_image).performClick();
        // The camera result carries an 8 by 8 bitmap in the "data" extra, and sending the photo
        // must fill the stored invoice.
        ShadowActivity.IntentForResult camera = shadowOf(delivered).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(delivered).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        deliver.performClick();
        waitForToast("Order Delivered");
        JSONObject kept = order(107);
        assertEquals("DELIVERED", kept.getString("status"));
        assertEquals("95.00", kept.getString("collected_amount"));
        assertEquals("2", kept.getString("salik"));
        assertFalse(kept.getString("invoice").isEmpty());
        assertBackOnMyOrders(delivered);
    }

    @Test
    public void deliveringAPrepaidOrderNeedsSalikAndSendsNoAmount() throws Exception {
        // payment_mode "0" makes the order prepaid. The collect layout is hidden, salik is still
        // required, and the stored amount is "0.00" with an empty invoice.
        order(107).put("payment_mode", "0");
        DeliveredActivity delivered = deliver(login("de1", "de1pass"));
        assertEquals(View.GONE, delivered.findViewById(R.id.layout_collect_amount).getVisibility());
        assertEquals("PPD", text(delivered, R.id.txt_payment_mode));

        View deliver = delivered.findViewById(R.id.action_button);
        deliver.performClick();
        assertEquals("Enter Number of Salik", toastText());
        ((EditText) delivered.findViewById(R.id.edt_salik)).setText("1");
        deliver.performClick();
        waitForToast("Order Delivered");
        assertEquals("0.00", order(107).getString("collected_amount"));
        assertEquals("", order(107).getString("invoice"));
    }

    @Test
    public void theToolbarsBackReturnsToMyOrders() throws Exception {
        DeliveredActivity delivered = deliver(login("de1", "de1pass"));
        Toolbar toolbar = delivered.findViewById(R.id.toolbar);
        // The toolbar's navigation button is its ImageButton child. Pressing it must return to my
        // orders and leave the order PICKED.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertBackOnMyOrders(delivered);
        assertEquals("PICKED", order(107).getString("status"));
    }

    @Test
    public void failedMovesCloseTheirDialogAndSaySo() throws Exception {
        MainActivity main = login("de1", "de1pass");
        DeliveredActivity delivered = deliver(main);
        // The list is taken while the orders still exist, so only the later requests fail.
        ListView mine = shown(main).getView().findViewById(R.id.listView_myorders);
        BackendStub.data().remove("orders");
        ((EditText) delivered.findViewById(R.id.edt_collected_amount)).setText("95.00");
        ((EditText) delivered.findViewById(R.id.edt_salik)).setText("2");
        delivered.findViewById(R.id.action_button).performClick();
        waitForFailure();
        // A failed deliver must keep DeliveredActivity open.
        assertFalse(delivered.isFinishing());

        row(mine, 0).findViewById(R.id.action_button).performClick();
        waitForFailure();
    }

    @Test
    public void deOrderListShowsTheDesAcceptedAndPickedOrders() throws Exception {
        // Order 106 is given location_id 1, and the DE's list must still show only 101, 105 and
        // 107.
        order(106).put("location_id", 1);
        MainActivity main = login("de1", "de1pass");
        row(newOrders(main), 0).findViewById(R.id.action_button).performClick();
        ListView mine = deOrders(main);
        assertEquals(List.of("  #R100101", "  #R100105", "  #R100107"), column(mine, R.id.reference_no));
        assertEquals(List.of("ACCEPTED", "ACCEPTED", "PICKED"), column(mine, R.id.status));
        assertEquals(List.of("Pick", "Pick", "Deliver"), column(mine, R.id.action_button));
        assertEquals(List.of("Ravi Kumar", "Ravi Kumar", "Ravi Kumar"),
                column(mine, R.id.delivery_executive_name));
    }

    /** Accepts the first new order, then presses Deliver on 107's row of the DE's list. */
    private DeliveredActivity deliver(MainActivity main) {
        // Row 2 of the DE's list is order 107, which is PICKED. Its Deliver intent must carry the
        // order number, status and salik as strings.
        row(newOrders(main), 0).findViewById(R.id.action_button).performClick();
        row(deOrders(main), 2).findViewById(R.id.action_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeliveredActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("107", intent.getStringExtra("ordernumber"));
        assertEquals("PICKED", intent.getStringExtra("order_status"));
        assertEquals("1", intent.getStringExtra("salik"));
        // Robolectric records started activities without creating them, so DeliveredActivity is
        // built from the recorded intent.
        DeliveredActivity delivered = Robolectric.buildActivity(DeliveredActivity.class, intent).setup().get();
        assertEquals("R100107", text(delivered, R.id.txt_reference_no));
        assertEquals("95.00", text(delivered, R.id.txt_order_amount));
        return delivered;
    }

    private void assertBackOnMyOrders(DeliveredActivity delivered) {
        assertTrue(delivered.isFinishing());
        Intent back = shadowOf(delivered).getNextStartedActivity();
        // The intent DeliveredActivity starts must open MainActivity on MyOrdersFragment, which
        // appears only after a wait.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        waitFor(() -> shown(main) != null);
        assertTrue(shown(main) instanceof MyOrdersFragment);
    }

    private List<String> counts(MainActivity main) {
        View dashboard = shown(main).getView();
        // The dashboard fills its counts after its fetch, so the wait is for the total to have
        // text.
        waitFor(() -> text(dashboard, R.id.total_order).length() > 0);
        List<String> counts = new ArrayList<>();
        for (int id : new int[] {R.id.total_order, R.id.pending_order, R.id.running_order, R.id.cancel_order}) {
            counts.add(text(dashboard, id));
        }
        return counts;
    }

    private ListView newOrders(MainActivity main) {
        return listed(openItem(main, R.id.neworder));
    }

    /** The new-orders list once the clusters have come and the orders' fetches have ended. */
    private ListView listed(Fragment newOrders) {
        Spinner clusters = newOrders.getView().findViewById(R.id.spinner_cluster);
        // The clusters must have arrived before settling, because the first selection is what
        // fetches the orders.
        waitFor(() -> clusters.getCount() > 0);
        settle();
        return newOrders.getView().findViewById(R.id.listView_neworders);
    }

    /**
     * Runs the frames (Robolectric's Spinner reports a selection at once and again on layout, and
     * each report fetches the orders), then waits until every fetch's progress dialog has closed.
     */
    private static void settle() {
        // One second of looper time runs the posted layout passes and their selection reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !progressShowing());
    }

    /** The DE's order list that an accepted or picked order opens. */
    private ListView deOrders(MainActivity main) {
        // The wait needs both the fragment type and its view, since the replacement comes after
        // the accept's answer.
        waitFor(() -> shown(main) instanceof DeliveryOrdersFragment && shown(main).getView() != null);
        ListView mine = shown(main).getView().findViewById(R.id.listView_myorders);
        waitFor(() -> mine.getAdapter() != null);
        return mine;
    }

    private static View row(AdapterView<?> list, int position) {
        // AdapterView extends ViewGroup, so the list can be the parent of each built row.
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    private static List<String> column(AdapterView<?> list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // The search covers the activity's whole decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

}
