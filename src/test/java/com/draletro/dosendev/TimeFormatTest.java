package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {
	@Test
	public void formatsMillisecondsAsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("0:05", TimeFormat.format(5000));
		assertEquals("1:15", TimeFormat.format(75000));
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("60:00", TimeFormat.format(3600000));
	}
}
