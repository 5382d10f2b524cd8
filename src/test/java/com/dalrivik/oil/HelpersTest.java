/*
 * Plain JUnit tests of DatetimeHelper and StringUtils at the edges of each range: relative "ago"
 * labels, time-left labels, byte-based truncation and blank checks.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrivik.oil.util.DatetimeHelper;
import com.dalrivik.oil.util.StringUtils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** Readable times and the text helpers (plain JUnit: they need no Android). */
public class HelpersTest {

	/**
	 * Offsets in milliseconds; DAY is 86,400,000.
	 */
	private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	/**
	 * The month is 1-based here and shifted by one for Calendar. clear() zeroes the seconds and
	 * other unset fields.
	 */
	private static Date at(int year, int month, int day, int hour, int minute, int millis) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		c.set(Calendar.MILLISECOND, millis);
		return c.getTime();
	}

	private static String ago(Date now, long millis) {
		return DatetimeHelper.formatDateUsingReadable(new Date(now.getTime() - millis), now);
	}

	/**
	 * leftDate measures from the real clock, so the tests keep a minute of margin on each side of
	 * a boundary.
	 */
	private static String left(long millis) {
		return DatetimeHelper.leftDate(new Date(System.currentTimeMillis() + millis));
	}

	@Test
	public void readableTimesAtTheirBoundaries() {
		Date now = at(2013, 5, 20, 12, 0, 0);
		assertEquals("1秒前", ago(now, 0));
		// A time an hour in the future still reads 1秒前, the same as zero.
		assertEquals("1秒前", ago(now, -HOUR));
		assertEquals("59秒前", ago(now, 59 * SECOND));
		assertEquals("1分钟前", ago(now, MINUTE));
		assertEquals("59分钟前", ago(now, HOUR - SECOND));
		assertEquals("1小时前", ago(now, HOUR));
		assertEquals("23小时前", ago(now, DAY - SECOND));
		assertEquals("昨天", ago(now, DAY));
		assertEquals("前天", ago(now, 2 * DAY));
		assertEquals("6天前", ago(now, 6 * DAY));
		assertEquals("1周前", ago(now, 7 * DAY));
		assertEquals("2周前", ago(now, 14 * DAY));
		// 29 days still counts in weeks and 30 starts months. 364 days is 12 months, and 365
		// becomes 去年.
		assertEquals("3周前", ago(now, 29 * DAY));
		assertEquals("1个月前", ago(now, 30 * DAY));
		assertEquals("12个月前", ago(now, 364 * DAY));
		assertEquals("去年", ago(now, 365 * DAY));
		assertEquals("前年", ago(now, 730 * DAY));
		assertEquals("3年前", ago(now, 1095 * DAY));
		assertEquals("", DatetimeHelper.formatDateUsingReadable(null, now));
		// The second formatter gives an empty string once a date is more than three days back.
		assertEquals("", DatetimeHelper.formatDateUsingReadable2(new Date(now.getTime() - 3 * DAY - SECOND), now));

		// yesterday and the day before go by calendar day, whatever the milliseconds
		Date midnight = at(2013, 5, 20, 0, 30, 500);
		// Only 20 minutes apart, but on the previous calendar day, so the label is 昨天.
		assertEquals("昨天", DatetimeHelper.formatDateUsingReadable(at(2013, 5, 19, 0, 10, 900), midnight));
		assertEquals("前天", DatetimeHelper.formatDateUsingReadable(at(2013, 5, 18, 23, 0, 900), midnight));
	}

	@Test
	public void leftDateAtItsBoundaries() {
		assertEquals("已过期", left(-MINUTE));
		assertEquals("还有1天", left(MINUTE));
		assertEquals("还有2天", left(2 * DAY + MINUTE));
		assertEquals("还有29天", left(30 * DAY - MINUTE));
		assertEquals("还有1月", left(30 * DAY + MINUTE));
		assertEquals("还有12月", left(365 * DAY - MINUTE));
		assertEquals("还有1年", left(365 * DAY + MINUTE));
	}

	@Test
	public void truncateTextAndIsEmpty() {
		assertEquals("abcdefghi", StringUtils.truncateText("abcdefghi", 10));
		assertEquals("abcdefghij", StringUtils.truncateText("abcdefghij", 10));
		// Eleven characters exceed the limit: 7 are kept and "..." brings the total to 10.
		assertEquals("abcdefg...", StringUtils.truncateText("abcdefghijk", 10));
		// GBK counts two bytes a Chinese character: cut to at most 7 bytes, dots up to 10
		assertEquals("中国石....", StringUtils.truncateText("中国石化加油站", 10));
		assertNull(StringUtils.truncateText(null, 10));

		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(""));
		// Whitespace alone counts as empty, while text with spaces around it does not.
		assertTrue(StringUtils.isEmpty(" \t\n"));
		assertFalse(StringUtils.isEmpty(" a "));
	}
}
