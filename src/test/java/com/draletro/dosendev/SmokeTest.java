package com.draletro.dosendev;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void appStarts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertTrue(RuntimeEnvironment.getApplication().getString(R.string.app_name).length() > 0);
	}
}
