package com.talderia.mcframe.interfaces;

/**
 * The panel's controller board: sounder and fault LED.
 */
public interface ICTL {
	/**
	 * In FDMCTL these write registers 0x0001 and 0x0002, with 1 meaning on.
	 */
	void CTLAlarm(boolean on, boolean newThread);

	void CTLFaultLed(boolean on, boolean newThread);
}
