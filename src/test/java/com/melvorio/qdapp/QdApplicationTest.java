package com.melvorio.qdapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvorio.qdapp.ui.RealNameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QdApplicationTest {
    private final List<String> events = new ArrayList<>();
    private final QdApplication.AppVisibilityListener listener = new QdApplication.AppVisibilityListener() {
        @Override public void onAppForeground() { events.add("foreground"); }
        @Override public void onAppBackground() { events.add("background"); }
    };

    @BeforeClass public static void server() throws Exception { TestApp.start(); }

    @Before
    public void reset() throws Exception {
        TestApp.reset();
        // Activities of earlier tests in this sandbox were never stopped.
        setStatic("startedActivities", 0);
        setStatic("foreground", false);
        setStatic("pendingBackground", null);
        QdApplication.addVisibilityListener(listener);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = QdApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After public void removeListener() { QdApplication.removeVisibilityListener(listener); }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void reportsForegroundAndBackgroundOnceAcrossAnActivitySwitch() {
        ActivityController<RealNameActivity> first = Robolectric.buildActivity(RealNameActivity.class).setup();
        assertEquals(List.of("foreground"), events);

        first.pause().stop();
        idleFor(100);
        ActivityController<RealNameActivity> second = Robolectric.buildActivity(RealNameActivity.class).setup();
        idleFor(400);
        assertEquals(List.of("foreground"), events);

        second.pause().stop();
        idleFor(349);
        assertEquals(List.of("foreground"), events);
        idleFor(1);
        assertEquals(List.of("foreground", "background"), events);
    }
}
