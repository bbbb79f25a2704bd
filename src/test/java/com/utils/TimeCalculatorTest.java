/*
 * Checks MSecCalc against times counted back from now: minutes, hours and days ago, older times as
 * month and day (with the year when it differs), and future times as zero minutes.
 */
package com.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** The relative time a row shows: the coarsest unit that fits, truncated. */
public class TimeCalculatorTest {
	@Test
	public void showsTheCoarsestUnitThatFits() {
		long now = System.currentTimeMillis();
		// in the first days of January these times fall in the year before, which shows as a date
		if (new Date(now - 4 * 86400000L).getYear() == new Date(now).getYear()) {
			// The extra second or hours keep each case just past a unit boundary, so truncation
			// gives 5, 3 and 3.
			assertEquals("5分钟前", TimeCalculator.MSecCalc(now - 5 * 60000L - 1000));
			assertEquals("3小时前", TimeCalculator.MSecCalc(now - 3 * 3600000L - 1000));
			assertEquals("3天前", TimeCalculator.MSecCalc(now - 3 * 86400000L - 5 * 3600000L));
		}
		Date old = new Date(now - 40 * 86400000L);
		// getYear counts from 1900, hence the +1900, and getMonth is 0-based, hence the +1.
		assertEquals((old.getYear() < new Date(now).getYear() ? (old.getYear() + 1900) + "." : "")
				+ (old.getMonth() + 1) + "." + old.getDate(), TimeCalculator.MSecCalc(old.getTime()));
		assertEquals("0分钟前", TimeCalculator.MSecCalc(now + 60000L));
	}
}
