package com.welrania.mistam.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StringToDoubleTest {

	@Test
	void fastPathForWholeNumbersAndFallbackForTheRest() {
		// fast path: digits, optionally a point and zeros
		assertEquals(1234.0, StringToDouble.toDouble("1234"));
		assertEquals(1234.0, StringToDouble.toDouble("1234.000"));
		assertEquals(1234.0, StringToDouble.toDouble("1234."));
		assertEquals(86400.0, StringToDouble.toDouble("86400.0"));
		// fallback to Double.parseDouble
		assertEquals(12.5, StringToDouble.toDouble("12.5"));
		assertEquals(0.1, StringToDouble.toDouble("0.10"));
		assertEquals(-3.0, StringToDouble.toDouble("-3"));
		assertEquals(1e5, StringToDouble.toDouble("1e5"));
		assertEquals(1234.5, StringToDouble.toDouble("1234.50"));
		assertThrows(NumberFormatException.class, () -> StringToDouble.toDouble("12a"));
	}
}
