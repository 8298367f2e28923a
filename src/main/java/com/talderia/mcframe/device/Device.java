/*
 * Base class for bus devices. It keeps the bus number, address and link state, plus two frame
 * buffers: sendBuf for read and notify frames, and writeBuf for write frames, which the Gen...
 * methods fill through the shared IProl. SendFrame copies the frame and exchanges it on the
 * caller's thread or a new one. Exchange marks the device Offline and passes Fault on a null
 * reply, or Online with the data otherwise, to the subclass's RecvFrame. A notify frame skips
 * both.
 */
package com.talderia.mcframe.device;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.RecvResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device on the bus, found by bus number and address.
 */
public abstract class Device {

	public Map<String, Integer> mapParms = new HashMap<String, Integer>();
	protected byte[] sendBuf = new byte[1024];
	protected byte[] writeBuf = new byte[1024];

	private volatile DeviceStat devStat = DeviceStat.Online;
	private int busNo;
	private int address;

	protected IConfigure GetCfg() {
		// GetCfg returns null here, so GetDeviceCfgNode throws NullPointerException unless a
		// subclass overrides GetCfg.
		return null;
	}

	protected void initMapParms(Map<String, Integer> map) {
		mapParms = map;
	}

	protected String GetDeviceCfgNode(String node, String attr) {
		return GetCfg().GetCfgAttr(node, attr);
	}

	protected int GenReadFrameData(String start, String count, Object obj) {
		return MContext.Instance().getIProl().GenReadFrameData(start, count, obj, sendBuf);
	}

	protected int GenWriteFrameData(String start, List<String> values, Object obj) {
		return MContext.Instance().getIProl().GenWriteFrameData(start, values, obj, writeBuf);
	}

	protected int GenNotifyFrameData(String start, List<String> values, Object obj) {
		return MContext.Instance().getIProl().GenNotifyFrameData(start, values, obj, sendBuf);
	}

	public void SendFrame(byte[] buf, boolean newThread, int len) {
		// The copy keeps this frame intact even if the buffer is rebuilt before a new-thread send
		// runs.
		final byte[] frame = Arrays.copyOf(buf, len);
		if (newThread) {
			new Thread(() -> Exchange(frame)).start();
		} else {
			Exchange(frame);
		}
	}

	private void Exchange(byte[] frame) {
		// Only the address goes into the exchange; busNo plays no part in it.
		int[] data = MContext.Instance().getIProl().Exchange(address, frame, frame.length);
		if (frame[0] == 0x06) {
			return; // a notify is never answered
		}
		if (data == null) {
			devStat = DeviceStat.Offline;
			RecvFrame(RecvResult.Fault, null);
		} else {
			devStat = DeviceStat.Online;
			RecvFrame(RecvResult.Success, data);
		}
	}

	protected abstract void RecvFrame(RecvResult result, int[] data);

	public abstract void RealTimeMonitor(boolean newThread);

	public DeviceStat getDevStat() {
		return devStat;
	}

	public int getBusNo() {
		return busNo;
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public void IncFaultNum(int busNo, int address) {
		MCFacade.Instance().IncFaultNum(busNo, address);
	}
}
