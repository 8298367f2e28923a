package com.talderia.fdm;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.interfaces.ICTL;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.RecvResult;

import java.util.Collections;

/**
 * 控制板: the panel's controller board, bus 0 address 0. Registers: 0x0000 status (bit 0 main power
 * fault, bit 1 battery fault, bit 2 bus fault), 0x0001 alarm sounder, 0x0002 fault LED, 0x0003 fire
 * LED (LEDStat), 0x0004 closing LED, 0x0005 door-open LED, 0x0006 door-close LED, 0x0007 DO relay;
 * 1 on, 0 off. Each command remembers what it set.
 */
public class FDMCTL extends Device implements ICTL {

	/**
	 * Written in RecvFrame on whichever thread exchanged and read from any other, hence volatile.
	 * It stays 0 until a reply comes.
	 */
	private volatile int status = 0;
	/**
	 * These record what was last asked. Each is set before the write goes out, whether or not the
	 * board answers.
	 */
	private volatile boolean startTwinkle, closingState, openLedState, closeLedState;

	@Override
	public void CTLAlarm(boolean on, boolean newThread) {
		WriteRegister(0x0001, on ? 1 : 0, newThread);
	}

	@Override
	public void CTLFaultLed(boolean on, boolean newThread) {
		WriteRegister(0x0002, on ? 1 : 0, newThread);
	}

	public void FireLedCtl(LEDStat ledStat, boolean newThread, boolean startTwinkle) {
		this.startTwinkle = startTwinkle;
		// LIGHT writes 0 and TWINKLE 1. startTwinkle is kept apart from the value written.
		WriteRegister(0x0003, ledStat.ordinal(), newThread);
	}

	public boolean GetStartTwinkle() {
		return startTwinkle;
	}

	public void CloseLedCtl(boolean on, boolean newThread) {
		closingState = on;
		WriteRegister(0x0004, on ? 1 : 0, newThread);
	}

	public boolean GetClosingState() {
		return closingState;
	}

	public void DoorOpenLed(boolean on, boolean newThread) {
		openLedState = on;
		WriteRegister(0x0005, on ? 1 : 0, newThread);
	}

	public boolean GetOpenLedState() {
		return openLedState;
	}

	public void DoorCloseLed(boolean on, boolean newThread) {
		closeLedState = on;
		WriteRegister(0x0006, on ? 1 : 0, newThread);
	}

	public boolean GetCloseLedState() {
		return closeLedState;
	}

	public void OpenDO(boolean newThread) {
		WriteRegister(0x0007, 1, newThread);
	}

	public void CloseDO(boolean newThread) {
		WriteRegister(0x0007, 0, newThread);
	}

	public boolean MainPWRFault() {
		return (status & 0x01) != 0;
	}

	public boolean BatPWRFault() {
		return (status & 0x02) != 0;
	}

	public boolean BusFault() {
		return (status & 0x04) != 0;
	}

	// true when MCFacade counts no fault
	public boolean GetDevicesState() {
		// Counts the faults of every bus and address, not only this board's.
		return MCFacade.Instance().GetFaultNum() == 0;
	}

	@Override
	public void RealTimeMonitor(boolean newThread) {
		// Reads one register from 0x0000 into sendBuf, which writes never touch.
		SendFrame(sendBuf, newThread, GenReadFrameData("0000", "1", null));
	}

	@Override
	protected void RecvFrame(RecvResult result, int[] data) {
		// Only the reply to a read starting at 0x0000 updates status, so write replies (function
		// 0x10) leave it alone. Data 0,0,3,0,2,0x00,0x05 gives status 5: main power fault and bus
		// fault.
		if (result == RecvResult.Success && data[2] == 3 && Algorithm.CombineTwoBytes(data[0], data[1]) == 0) {
			status = Algorithm.CombineTwoBytes(data[5], data[6]);
		}
	}

	/**
	 * Synchronized because every write builds into the shared writeBuf. SendFrame copies the frame
	 * before sending.
	 */
	private synchronized void WriteRegister(int register, int value, boolean newThread) {
		int dataLen = GenWriteFrameData(Algorithm.WordToHexString(register),
				Collections.singletonList(Integer.toHexString(value)), null);
		SendFrame(writeBuf, newThread, dataLen);
	}
}
