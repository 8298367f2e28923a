package com.talderia.fdm;

// the ordinal is the value of the controller's fire LED register
public enum LEDStat {
	/**
	 * LIGHT writes 0 and TWINKLE 1, so keep this order.
	 */
	LIGHT, TWINKLE
}
