package com.talderia.mcframe;

import com.talderia.mcframe.support.RecvResult;

import java.util.Map;

/**
 * One interaction with a set of loop cards, run by LoopCardInterHost.
 */
public interface ILoopCardInteraction {
	// builds the frame sent to each card, gives its length
	int LoopCardTask(byte[] sendBuf);

	// whether this reply ends the card's part
	boolean Profiler(int busNo, int address, RecvResult result, int[] frameData);

	/**
	 * Called once per card, and only after Profiler returned true for that reply.
	 */
	void Receiver(int busNo, int address, RecvResult result, int[] frameData);

	/**
	 * timeOut is true when any card is unfinished, whether by deadline or by interrupt.
	 */
	void Over(boolean timeOut, Map<Integer, Boolean> loopCardInterStat);
}
