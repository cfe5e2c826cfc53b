package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {
	@Test
	public void formatsMillisecondsAsMinutesAndSeconds() {
		// seconds cut, not rounded, and padded; tens kept; no hours
		assertEquals("0:05", TimeFormat.format(5999));
		assertEquals("1:15", TimeFormat.format(75000));
		assertEquals("60:00", TimeFormat.format(3600000));
	}
}
