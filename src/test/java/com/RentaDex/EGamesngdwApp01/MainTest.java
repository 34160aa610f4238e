/*
 * Checks that the app package's launch intent names Main, and that starting Main sets the
 * runtime's static instance to that activity, which the web-view tests use to reach the container.
 */
package com.RentaDex.EGamesngdwApp01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import Runtime.MMFRuntime;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void launcherIntentStartsMainAsTheRuntime() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.RentaDex.EGamesngdwApp01");
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		assertSame(main, MMFRuntime.inst);
	}
}
