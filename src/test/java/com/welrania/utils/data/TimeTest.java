package com.welrania.utils.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrania.utils.data.Time.TimeFormat;

import org.junit.jupiter.api.Test;

class TimeTest {

	@Test
	void parsesEachForm() {
		assertEquals(3723.5, Time.parseTime("01:02:03.5"));
		assertEquals(30 * 3600 + 5 * 60, Time.parseTime("30:05"));
		assertEquals(120.0, Time.parseTime("120.0"));
		assertEquals(-90.0, Time.parseTime("-00:01:30"));
		assertEquals(100 * 3600.0, Time.parseTime(" 100:00:00 "));
		assertEquals(Double.NaN, Time.parseTime(""));
		assertEquals(Double.NaN, Time.parseTime(null));
		assertThrows(NumberFormatException.class, () -> Time.parseTime("1:2:3:4"));
		assertThrows(NumberFormatException.class, () -> Time.parseTime("07h30"));
	}

	@Test
	void writesHoursPast24AndCutsFractions() {
		assertEquals("07:05:09", Time.writeTime(7 * 3600 + 5 * 60 + 9.9));
		assertEquals("25:00:00", Time.writeTime(25 * 3600));
		assertEquals("100:00:01", Time.writeTime(100 * 3600 + 1));
		assertEquals("-00:01:30", Time.writeTime(-90));
		assertEquals("00:00:00", Time.writeTime(0));
		assertEquals("", Time.writeTime(Double.NaN));
		assertEquals("08:30", Time.writeTime(8.5 * 3600 + 59, TimeFormat.HHMM));
		for (double t : new double[] { 0, 59, 3600, 86399, 90061, -3661 }) {
			assertEquals(t, Time.parseTime(Time.writeTime(t)));
		}
	}

}
