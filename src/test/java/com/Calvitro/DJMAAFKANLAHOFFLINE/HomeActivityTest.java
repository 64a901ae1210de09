/*
 * Starts the app through its launch intent and checks that the home screen comes up with "DJ
 * Offline" as its toolbar title.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void launcherOpensHomeScreenWithToolbar() {
		Activity home = new Host().launch();
		assertTrue(home instanceof HomeActivity);
		assertEquals("DJ Offline", ((HomeActivity) home).getSupportActionBar().getTitle());
	}
}
