package com.melmevel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.MainActivity;
import com.melmevel.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @Test
    public void firstLaunchWelcomesLaterLaunchOpensMainScreen() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
        next = Shadows.shadowOf(second).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        // each start counts once
        assertEquals(2, EumakhApplication.getAppSharedPreferences().getInt("launch_times", -1));
    }
}
