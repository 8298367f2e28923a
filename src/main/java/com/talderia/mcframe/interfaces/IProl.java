package com.talderia.mcframe.interfaces;

import java.util.List;

/**
 * Builds frames without the device address and exchanges them on the bus. Start, count and values
 * are hex strings. Exchange gives [startHi, startLo, func, byteCountHi, byteCountLo, payload...],
 * or null when no reply came, and null at once for a notify.
 */
public interface IProl {
	int GenReadFrameData(String start, String count, Object obj, byte[] buf);

	int GenWriteFrameData(String start, List<String> values, Object obj, byte[] buf);

	int GenNotifyFrameData(String start, List<String> values, Object obj, byte[] buf);

	/**
	 * Synchronized in MProl, and MContext holds one MProl, so every device shares a single link,
	 * one exchange at a time.
	 */
	int[] Exchange(int address, byte[] frame, int len);
}
