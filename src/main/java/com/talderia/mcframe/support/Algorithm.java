package com.talderia.mcframe.support;

public class Algorithm {

	private static long lastClickTime = 0;

	/**
	 * True when the previous call was less than 500 ms ago.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		// One clock is shared by all callers, and the first call returns false.
		boolean fast = now - lastClickTime < 500;
		lastClickTime = now;
		return fast;
	}

	public static int CombineTwoBytes(int hi, int lo) {
		return ((hi & 0xff) << 8) | (lo & 0xff);
	}

	public static int CombineFourBytes(int b1, int b2, int b3, int b4) {
		// A first byte of 0x80 or more gives a negative int.
		return ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
	}

	// four upper-case hex digits, 0x300 gives "0300"
	public static String WordToHexString(int value) {
		return String.format("%04X", value & 0xffff);
	}
}
