package com.brivilor.delivery;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
    @Test
    public void loginReachesDashboard() {
        MainActivity main = login("de1", "de1pass");
        DashboardFragment dashboard = (DashboardFragment) shown(main);
        TextView total = dashboard.getView().findViewById(R.id.total_order);
        waitFor(() -> total.getText().length() > 0);
        assertEquals("18", total.getText().toString());
    }
}
