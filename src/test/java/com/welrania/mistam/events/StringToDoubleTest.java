package com.welrania.mistam.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringToDoubleTest {

	@Test
	void fastPathForWholeNumbersAndFallbackForTheRest() {
		// fast path: digits, optionally a point and zeros
		assertEquals(1234.0, StringToDouble.toDouble("1234"));
		assertEquals(1234.0, StringToDouble.toDouble("1234.000"));
		// fallback to Double.parseDouble: a digit after the point, or another character
		assertEquals(1234.5, StringToDouble.toDouble("1234.50"));
		assertEquals(-3.0, StringToDouble.toDouble("-3"));
	}
}
