/*
 * Two Robolectric tests. The first checks how QueuedEventBus delivers events by type: each handler
 * runs on its own executor, events published before enabling are held until
 * enablePublishingAndFlushPending, and unsubscribing stops delivery. The second builds
 * AnalyticsConnectorImpl on a fresh FirebaseApp and an enabled bus. It then reads which calls
 * reached AppMeasurement from the log lines under the tag "AppMeasurement".
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.a.AnalyticsConnector;
import com.google.firebase.analytics.a.AnalyticsConnectorImpl;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library copies QueuedEventBus (the event bus) and AnalyticsConnectorImpl (the analytics
 * connector), run together.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void handlersGetTheEventsOfTheirTypeAndHeldEventsWaitForEnabling() {
        List<String> seen = new ArrayList<>();
        List<Runnable> onExecutor = new ArrayList<>();
        // This executor only collects tasks, so the test decides when the second String handler
        // runs.
        Executor queued = onExecutor::add;
        // Handlers subscribed without an executor of their own run on this one, which runs them at
        // once on the publishing thread.
        QueuedEventBus bus = new QueuedEventBus(Runnable::run);
        EventHandler<String> first = event -> seen.add("first " + event.getPayload());
        bus.subscribe(String.class, first);
        bus.subscribe(String.class, queued, event -> seen.add("second " + event.getPayload()));
        bus.subscribe(Integer.class, event -> seen.add("number " + event.getPayload()));

        bus.publish(new Event<>(String.class, "held"));
        assertTrue(seen.isEmpty());

        // The flush hands the held String event to both String handlers. The first runs at once;
        // the second only runs when the collected tasks run on the next line. That is why "first
        // held" comes before "second held". The Integer handler never sees a String event.
        bus.enablePublishingAndFlushPending();
        onExecutor.forEach(Runnable::run);
        assertEquals(List.of("first held", "second held"), seen);

        seen.clear();
        onExecutor.clear();
        bus.unsubscribe(String.class, first);
        bus.publish(new Event<>(Integer.class, 7));
        // The Integer event reaches its handler at once. "later" now reaches only the queued
        // handler, whose task runs on the next line, so "number 7" is seen first.
        bus.publish(new Event<>(String.class, "later"));
        onExecutor.forEach(Runnable::run);
        assertEquals(List.of("number 7", "second later"), seen);
    }

    @Test
    public void connectorPassesCheckedCallsToMeasurementAndFollowsDataCollection() {
        // Clears the existing apps so that the default FirebaseApp can be initialized again in
        // this process.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp app = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        QueuedEventBus bus = new QueuedEventBus(Runnable::run);
        // Publishing is enabled before the connector subscribes, so the data-collection event
        // below is delivered at once.
        bus.enablePublishingAndFlushPending();
        AnalyticsConnector connector =
                AnalyticsConnectorImpl.getInstance(app, RuntimeEnvironment.getApplication(), bus);

        Bundle params = new Bundle();
        params.putString("order_id", "101");
        // Traced through the checks: the first event passes. "1bad_name" starts with a digit.
        // "FCM!" is not a lower-case origin. An int array is neither text, number nor flag. So
        // only the first logEvent is logged. Of the two user properties, the second name has 29
        // characters, over the limit of 24, and is dropped.
        connector.logEvent("fcm", "order_open", params);
        connector.logEvent("fcm", "1bad_name", params);
        connector.logEvent("FCM!", "order_open", params);
        Bundle wrongValue = new Bundle();
        wrongValue.putIntArray("ids", new int[] {1});
        connector.logEvent("fcm", "order_open", wrongValue);
        connector.setUserProperty("fcm", "cluster", "Deira");
        connector.setUserProperty("fcm", "a_user_property_name_too_long", "x");
        // The connector is expected to react to this event by switching measurement off, which
        // shows up as the last logged line.
        bus.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));

        // The first line, written when the measurement instance is made, logs its settings bundle
        // and starts with "settings". Filtering it out leaves only the forwarded calls.
        List<String> measured = ShadowLog.getLogsForTag("AppMeasurement").stream()
                .map(item -> item.msg).filter(msg -> !msg.startsWith("settings"))
                .collect(Collectors.toList());
        assertEquals(List.of("event fcm order_open Bundle[{order_id=101}]",
                "user property fcm cluster=Deira", "measurement enabled false"), measured);
        assertTrue(ShadowLog.getLogsForTag("AppMeasurement").get(0).msg
                .contains("dataCollectionDefaultEnabled=true"));
    }
}
