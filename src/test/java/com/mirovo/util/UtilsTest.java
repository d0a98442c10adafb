package com.mirovo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void prefixesAsTheContactSyncNormalisesThemAndBookmarkTimeReadBack() {
		assertTrue(Utils.check_prefix("00919812345678", "00", 2));
		assertTrue(Utils.check_prefix("+919812345678", "+", 1));
		assertFalse(Utils.check_prefix("09812345678", "00", 2));
		assertFalse(Utils.check_prefix("0", "00", 2));
		assertFalse(Utils.check_prefix("", "+", 1));

		long before = System.currentTimeMillis();
		Date read = Utils.getBookmarkDate(Utils.getBookmarkTime());
		assertTrue(read.getTime() >= before - 1 && read.getTime() <= System.currentTimeMillis());
	}
}
