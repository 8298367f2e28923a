/*
 * Drives one loop card on a bus and the door nodes behind it. It builds read and write frames over
 * register addresses and turns the replies into node states, alarm outputs and saved fault events.
 * Polling starts in RealTimeMonitor, and the replies come back through RecvFrame. DataAnalysis
 * copies register words into mapParms; a full status block starting at register 0 then drives
 * DataToNodeState, while the block at 1537 drives LoopCardStateCheck. Nodes live in deviceNodes
 * keyed by UI position, and devicesState latches one fault per bus address from 1 to 256.
 * CloseDoor sends no further door-close frame until the nested ReadAck receives its Over call.
 */
package com.talderia.fdm;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talderia.fdm.entities.ExceptionEvents;
import com.talderia.fdmsys.MainActivity;
import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 电动门控制对象
 */
public class LoopCard extends Device implements IFDM {

	/**
	 * One configuration object is shared by every LoopCard instance; GetCfg builds it on first use
	 * and hands the same object out afterwards.
	 */
	protected static IConfigure cfg = null;

	/**
	 * Event object reused by the Fault-without-data path in RecvFrame and by LoopCardStateCheck;
	 * it is created on first need and refilled before each save.
	 */
	private ExceptionEvents ee;

	/**
	 * Configuration read from an XML stream, plus the fixed list of register keys that mapParms is
	 * built from.
	 */
	protected class FDMCfg extends XmlMode {
		public List<String> listParms = null;

		@SuppressLint("UseSparseArrays")
		public Map<Integer, String> MapHexIndex = null;

		/**
		 * Loads the XML first, then lists each register key as a decimal string: 0-255, 256-455,
		 * 512-711, 1280-1292, 1537-1562, 2048-2303 and 26112-26311, 1151 keys in all. DataAnalysis
		 * writes replies under these same decimal-string keys.
		 */
		public FDMCfg(InputStream is) {
			LoadCfgFile(is);
			listParms = new ArrayList<String>();
			for (int i = 0; i <= 255; i++) {
				listParms.add(i + "");
			}
			for (int i = 256; i < 456; i++) {
				listParms.add(i + "");
			}
			for (int i = 512; i < 712; i++) {
				listParms.add(i + "");
			}
			for (int i = 1280; i < 1293; i++) {
				listParms.add(i + "");
			}
			for (int i = 1537; i < 1563; i++) {
				listParms.add(i + "");
			}
			for (int i = 2048; i < 2304; i++) {
				listParms.add(i + "");
			}
			for (int i = 26112; i < 26312; i++) {
				listParms.add(i + "");
			}
		}
	}

	/**
	 * Because cfg is static, FDM.xml is read only until one load succeeds; every later instance
	 * reuses that FDMCfg.
	 */
	@Override
	protected IConfigure GetCfg() {
		if (cfg == null) {
			InputStream isCfgStream = SysSupport.GetInputStream("FDM.xml");
			cfg = new FDMCfg(isCfgStream);
		}
		return cfg;
	}

	/**
	 * Nodes are keyed by UI position, not by bus address, so Reset and ResetFault take a UI
	 * position, while the walks iterate all values.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, DeviceNode> deviceNodes = new HashMap<Integer, DeviceNode>();
	public List<Integer> uiPosotions = new ArrayList<Integer>();
	/**
	 * One slot per bus address at index address-1. A value of 1 means a fault is latched for that
	 * address and has already been counted; 0 means clear.
	 */
	private int[] devicesState = new int[256];
	/**
	 * deviceNode and entry are fields reused by the node loops in DataToNodeState, RecvFrame and
	 * NotifyResetFault, so each holds whatever the last loop left; the iterator field is used only
	 * by DataToNodeState.
	 */
	private DeviceNode deviceNode = null;
	Iterator<Map.Entry<Integer, DeviceNode>> it;
	private Map.Entry<Integer, DeviceNode> entry = null;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, DeviceNode> linkageNodes = new HashMap<Integer, DeviceNode>();
	/**
	 * Set by LoopCardStateCheck while register 1537 reports a short; while set, DataToNodeState
	 * does not close the DO output or silence the alarm.
	 */
	private boolean disconnectFaultHappen;
	private boolean loopCardOfflineHappen;
	private int disconnectCount;
	Thread run;
	private Object lock = new Object();
	/**
	 * False from the moment CloseDoor sends its frame until ReadAck.Over runs; while false,
	 * CloseDoor builds frames but sends none.
	 */
	private boolean writeComplete = true;
	/**
	 * isSJ enables the open and close LED handling in DataToNodeState. isclosing, openLed and
	 * closeLed remember what was last commanded, so each LED call is made only on a change.
	 */
	public boolean isSJ = true;
	public boolean isclosing;
	public boolean openLed, closeLed;
	/**
	 * Count of fault-free reads of latched nodes, shared by all nodes; any node reporting a fault
	 * sets it back to zero.
	 */
	private int rightCount = 0;
	public boolean autofind;
	public int devNum = 0;

	/**
	 * Start time of the current offline wait in RealTimeMonitor; 0 means no wait is running.
	 */
	private long offlineStart = 0;
	/**
	 * Makes ReadLoopCardData send one extra read at "0100" on its first call only.
	 */
	private boolean readVersion = true;
	
	/**
	 * Turns the configured key list into mapParms, so every listed register has an entry before
	 * the first reply is parsed.
	 */
	public LoopCard() {
		if (this.GetCfg() != null) {
			initMapParms(DeviceSupport.ListToMapParms(((FDMCfg) GetCfg()).listParms));
		}
	}

	/**
	 * Address is 1-based; 0 or anything above 256 throws ArrayIndexOutOfBoundsException.
	 */
	public int GetDeviceState(int address) {
		return devicesState[address - 1];
	}

	/**
	 * Only clears the latch; node state, hasfault and the fault count are left as they are.
	 */
	public void ClearDeviceState(int address) {
		devicesState[address - 1] = 0;
	}

	public boolean getConnectFault() {
		return disconnectFaultHappen;
	}

	public boolean getLoopCardOffline() {
		return loopCardOfflineHappen;
	}

	/**
	 * Two nodes match when MAC address and type ID are equal; UI position and every other field
	 * are ignored.
	 */
	public boolean CompareNodes(DeviceNode dn1, DeviceNode dn2) {
		if (dn1.getMacAddr() == dn2.getMacAddr() && dn1.getTypeID() == dn2.getTypeID()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An entry already at the same UI position is replaced only when MAC or type differs, so
	 * re-adding the same device keeps the stored object with its lastStatus and fault flags.
	 */
	public void AddDeviceNode(DeviceNode dn) {
		if (deviceNodes.containsKey(dn.getUiPosition())) {
			if (!CompareNodes(deviceNodes.get(dn.getUiPosition()), dn)) {
				deviceNodes.put(dn.getUiPosition(), dn);
			}
		} else {
			deviceNodes.put(dn.getUiPosition(), dn);
		}
	}

	/**
	 * Removal is by UI position only; the other fields of the passed node are not compared.
	 */
	public void RemoveDeviceNode(DeviceNode dn) {
		if (deviceNodes.containsKey(dn.getUiPosition())) {
			deviceNodes.remove(dn.getUiPosition());
		}
	}

	public void ClearDeviceNode() {
		deviceNodes.clear();
	}

	public void AddLinkageNode(DeviceNode dn) {
		linkageNodes.put(dn.getUiPosition(), dn);
	}

	public void ClearLinkageNode() {
		linkageNodes.clear();
	}

	public Map<Integer, DeviceNode> getDeviceNodes() {
		return deviceNodes;
	}

	@Override
	public void Detection(boolean newThread) {
		int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_TPYE_START", "hex"), "C8", null);
		SendFrame(sendBuf, newThread, dataLen);
	}

	/**
	 * Two reads go out back to back, one per configured MAC block, and each reply returns
	 * separately through RecvFrame.
	 */
	public void ReadMacAddress(boolean newThread) {
		int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_MACADDR1", "hex"), "C8", null);
		SendFrame(sendBuf, newThread, dataLen);
		dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_MACADDR2", "hex"), "C8", null);
		SendFrame(sendBuf, newThread, dataLen);
	}
	
	/**
	 * The loop card block is read with count "1A". After the first call sends the extra "0100"
	 * read, readVersion stays false for the life of the object.
	 */
	public void ReadLoopCardData(boolean newThread){
		int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_LOOPCARD_START", "hex"), "1A", null);
		SendFrame(sendBuf, newThread, dataLen);
		if (readVersion) {
			readVersion = false;
			dataLen = GenReadFrameData("0100", "C8", null);
			SendFrame(sendBuf, newThread, dataLen);
		}
	}

	@Override
	public void Version(boolean newThread) {
		int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_VERSION_START", "hex"), "C8", null);
		SendFrame(sendBuf, newThread, dataLen);
	}

	@Override
	public void ReadParms(String startAddr, String dataType, boolean newThread) {

	}

	@Override
	public void RealTimeMonitor(boolean newThread) {
		// 离线时每隔20秒读一次主板数据
		if(this.getDevStat() == DeviceStat.Offline) {
			// Example: the timer is set on the first offline call at t=0. Calls at 10 s and 19 s
			// do nothing. A call at 21 s reads and restarts the timer at 21 s.
			if(offlineStart == 0)
				offlineStart = System.currentTimeMillis();
			else if(System.currentTimeMillis()-offlineStart > 20000)
			{
				offlineStart = System.currentTimeMillis();
				ReadLoopCardData(false);
			}
		}
		// Going back online resets the timer, so the next offline spell starts its wait from
		// scratch. The loop card read and the status read are sent 30 ms apart.
		if (this.getDevStat() != DeviceStat.Offline) {
			offlineStart = 0;
			ReadLoopCardData(false);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_STATE_START", "hex"), "100", null);
			SendFrame(sendBuf, newThread, dataLen);
		}
	}

	/**
	 * Only successful replies carrying function byte 3 in data[2] are parsed. A reply whose start
	 * register (data[0], data[1]) is 0 and whose frame has more than 100 entries also triggers the
	 * node walk. Any exception from that walk is dropped, so RecvFrame still returns normally.
	 */
	@Override
	protected void RecvFrame(RecvResult result, int[] data) {
		if (result == RecvResult.Success) {
			if (3 == data[2]) {
				DataAnalysis(data, this.mapParms);
				if (Algorithm.CombineTwoBytes(data[0], data[1]) == 0 && data.length > 100) {
					try {
						DataToNodeState();
					} catch (Exception e) {
					}
				}
			}
		} else {
			// Failed replies that carry data are looked at only by data[2], and no value leads to
			// any action.
			if (data != null) {
				switch (data[2]) {
				case 4:
					break;
				}
			} else {
				// A Fault result with no data marks every node as offline, each with its own event.
				if (result == RecvResult.Fault) {
					// The same ee object is refilled for each node before it is saved. A node
					// whose address is already latched is marked OFFLINE but not counted again. In
					// demo mode ("demo" = "Y") the latch is set, but no alarm, LED, fault count or
					// event follows.
					try {
						Iterator<Map.Entry<Integer, DeviceNode>> it = deviceNodes.entrySet().iterator();
						if (ee == null) {
							ee = new ExceptionEvents();
						}
						while (it.hasNext()) {
							entry = it.next();
							deviceNode = entry.getValue();
							ee.setBusNo(getBusNo());
							ee.setExceptionType("故障");
							ee.setInstallPosition(deviceNode.getPosition());
							ee.setTypeID(deviceNode.getTypeID());
							ee.setAddress(deviceNode.getAddress());
							ee.setUiposition(deviceNode.getUiPosition());
							ee.setHappenTime(MainActivity.date);
							ee.setExceptionContent("断路故障");
							deviceNode.setFdmStat(FDMStat.OFFLINE);
							if (devicesState[deviceNode.getAddress() - 1] == 0) {
								devicesState[deviceNode.getAddress() - 1] = 1;
								if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y") && !deviceNode.hasfault) {
									deviceNode.setLastStatus(-1);
									deviceNode.hasfault = true;
									MCFacade.Instance().GetCTL().CTLAlarm(true, false);
									MContext.Instance().GetCTL().CTLFaultLed(true, false);
									IncFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
									ee.SaveException();
								}
							}
						}
					} catch (Exception e) {
						// Only the tag and method name are logged; the exception itself is not
						// recorded.
						Log.i("LoopCard", "RecvFrame");
					}
				}
			}
		}
	}

	/**
	 * The argument is a deviceNodes key and must be present. Each register serves two bus
	 * addresses: (address-1)/2 + 0x300, written "4" for an odd address and "400" for an even one.
	 * Example: address 5 gives 4/2 = 2, register 0x302, value "4"; address 6 gives 5/2 = 2, the
	 * same register, value "400". The node's fault flag and state are cleared locally before the
	 * frame goes out.
	 */
	@Override
	public void Reset(int address, boolean newThread) {
		deviceNodes.get(address).hasfault = false;
		deviceNodes.get(address).setFdmStat(FDMStat.NORMAL);
		List<String> listValue = new ArrayList<String>();
		if (deviceNodes.get(address).getAddress() % 2 == 0) {
			listValue.add("400");
		} else {
			listValue.add("4");
		}
		int regAddr = ((deviceNodes.get(address).getAddress() - 1) / 2) + 0x300;
		String hex = Algorithm.WordToHexString(regAddr);

		int dataLen = GenWriteFrameData(hex, listValue, null);
		SendFrame(writeBuf, newThread, dataLen);
	}

	@Override
	public void SetParms(String name, List<String> values, boolean newThread) {

	}

	@Override
	public boolean GetFDMDoorStat(FDMDoorStat fdmDoorStat) {
		return false;
	}

	@Override
	public FDMStat GetFDMStat() {
		return null;
	}

	/**
	 * Same register layout as Reset, with "8" for odd and "800" for even addresses; for example,
	 * address 3 writes "8" to 0x301.
	 */
	@Override
	public void ResetFault(int address, boolean newThread) {

		deviceNodes.get(address).hasfault = false;
		deviceNodes.get(address).setFdmStat(FDMStat.NORMAL);
		List<String> listValue = new ArrayList<String>();
		if (deviceNodes.get(address).getAddress() % 2 == 0) {
			listValue.add("800");
		} else {
			listValue.add("8");
		}
		int regAddr = ((deviceNodes.get(address).getAddress() - 1) / 2) + 0x300;
		String hex = Algorithm.WordToHexString(regAddr);

		int dataLen = GenWriteFrameData(hex, listValue, null);
		SendFrame(writeBuf, newThread, dataLen);
	}

	/**
	 * Unlike Reset, the address here is the bus address itself, not a map key: address 1 writes
	 * "1" and address 2 writes "100", both to 0x300. After sending, a loop card interaction for
	 * this bus is started with a ReadAck, whose Over call reopens the writeComplete gate.
	 */
	@Override
	public void CloseDoor(int address, boolean newThread) {

		 List<String> listValue = new ArrayList<String>();
		 if (address % 2 == 0) {
		 listValue.add("100");
		 } else {
		 listValue.add("1");
		 }
		int regAddr = ((address - 1) / 2) + 0x300;
		String hex = Algorithm.WordToHexString(regAddr);
		int dataLen = GenWriteFrameData(hex, listValue, null);

			if (writeComplete) {
				writeComplete = false;
				SendFrame(writeBuf, newThread, dataLen);
				List<Integer> loopCardNo = new ArrayList<Integer>();
				loopCardNo.add(getBusNo());
				MCFacade.Instance().GetLoopCardInterHost().Reset(loopCardNo, new ReadAck(), 30000, 666);
				MCFacade.Instance().GetLoopCardInterHost().Exec();
			}
	}

	
	/**
	 * Sends "8" to 0x300 as a notify frame rather than a write. It then clears the fault flag,
	 * state and devicesState latch of every stored node locally.
	 */
	public void NotifyResetFault(boolean newThread) {
		List<String> listValue = new ArrayList<String>();
		listValue.add("8");
		int dataLen = GenNotifyFrameData(Algorithm.WordToHexString(0x300), listValue, null);
		SendFrame(sendBuf, newThread, dataLen);
		
		Iterator<Map.Entry<Integer, DeviceNode>> it = deviceNodes.entrySet().iterator();
		while (it.hasNext()) {
			entry = it.next();
			deviceNode = entry.getValue();
			deviceNode.hasfault = false;
			deviceNode.setFdmStat(FDMStat.NORMAL);
			devicesState[deviceNode.getAddress() - 1] = 0;
		}
	}

	@Override
	public void Fire(int address, boolean newThread) {

	}
	
	/**
	 * Writes "1" to register 0606, always with newThread false.
	 */
	public void AutoSetAddress(){
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		int dataLen = GenWriteFrameData("0606", listValue, null);
		SendFrame(writeBuf, false, dataLen);	
	}
	
	/**
	 * Writes "2" to register 061C for the new version and "1" otherwise.
	 */
	public void VersionSet(boolean isnew){
		List<String> listValue = new ArrayList<String>();
		if (isnew) {
			listValue.add("2");
		}else {
			listValue.add("1");
		}
		int dataLen = GenWriteFrameData("061C", listValue, null);
		SendFrame(writeBuf, false, dataLen);	
	}
	
	/**
	 * Writes "1" or "0" to 061A, but only while the device is not Offline; an offline call sends
	 * nothing and reports nothing.
	 */
	public void AutoFind(boolean open){
		List<String> listValue = new ArrayList<String>();
		if (open) {
			listValue.add("1");
		}else {
			listValue.add("0");
		}
		int dataLen = GenWriteFrameData("061A", listValue, null);
		if (this.getDevStat() != DeviceStat.Offline) {
			SendFrame(writeBuf, false, dataLen);			
		}
	}
	
	

	/**
	 * Writes listvalue as consecutive words from 0x300. Under the layout Reset uses, the first
	 * word covers addresses 1 and 2.
	 */
	public void Fire(List<String> listvalue, boolean newThread) {
		int regAddr = 0x300;
		String hex = Algorithm.WordToHexString(regAddr);
		int dataLen = GenWriteFrameData(hex, listvalue, null);
		SendFrame(writeBuf, newThread, dataLen);
	}

	/**
	 * Writes consecutive words from 0x200, the bank where SetNodeType writes one word per address.
	 */
	public void SetType(List<String> listvalue, boolean newThread) {
		int regAddr = 0x200;
		String hex = Algorithm.WordToHexString(regAddr);
		int dataLen = GenWriteFrameData(hex, listvalue, null);
		SendFrame(writeBuf, newThread, dataLen);
	}

	/**
	 * One register per address from 0x400: address 1 is 0x400 and address 10 is 0x409.
	 */
	public void CloseAlarm(String value, int address, boolean newThread) {
		List<String> listValue = new ArrayList<String>();
		listValue.add(value);
		int regAddr = 0x400 + address - 1;
		String hex = Algorithm.WordToHexString(regAddr);
		int dataLen = GenWriteFrameData(hex, listValue, null);
		SendFrame(writeBuf, newThread, dataLen);
	}

	/**
	 * Here startindex is zero-based, so 0 starts at 0x400, the register of address 1.
	 */
	public void CloseAlarm(List<String> listvalue, int startindex,
			boolean newThread) {
		int regAddr = 0x400 + startindex;
		String hex = Algorithm.WordToHexString(regAddr);
		int dataLen = GenWriteFrameData(hex, listvalue, null);
		SendFrame(writeBuf, newThread, dataLen);
		
	}

	/**
	 * value must be decimal text, or Integer.parseInt throws NumberFormatException; address 3
	 * writes to 0x202.
	 */
	public void SetNodeType(String value, int address, boolean newThread) {
		List<String> listValue = new ArrayList<String>();
		listValue.add(Algorithm.WordToHexString(Integer.parseInt(value)));
		// Type registers run one per address, starting at 0x200. The value is sent as a hex word
		// string, so "10" becomes "000A".
		int regAddr = 0x200 + address - 1;
		String hex = Algorithm.WordToHexString(regAddr);
		int dataLen = GenWriteFrameData(hex, listValue, null);
		SendFrame(writeBuf, newThread, dataLen);

	}
	
	/**
	 * Bulk form starting at "0200", the register of address 1; list entries are sent as given,
	 * with no decimal-to-hex conversion.
	 */
	public void SetNodeType(List<String> list)
	{
		int dataLen = GenWriteFrameData("0200", list, null);
		SendFrame(writeBuf, false, dataLen);
	}
	
	/**
	 * Writes "1" to register 0603; SetComplementCodeOff writes "0" to the same register.
	 */
	public void SetComplementCodeOn(boolean newThread){
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		int dataLen = GenWriteFrameData("0603", listValue, null);
		SendFrame(writeBuf, newThread, dataLen);
	}
	
	public void SetComplementCodeOff(boolean newThread){
		List<String> listValue = new ArrayList<String>();
		listValue.add("0");
		int dataLen = GenWriteFrameData("0603", listValue, null);
		SendFrame(writeBuf, newThread, dataLen);
		
	}

	/**
	 * Reply layout: data[0..1] hold the start register, data[2] the function code, and values
	 * start at data[5]. Two-byte values fill keys startReg to startReg+n-1, and an unrecognised
	 * start register stores nothing. An index past the end of data is caught here, and keys
	 * written before it keep their new values. Example: start register 1280 stores 13 words, key
	 * "1280" from data[5..6] through key "1292" from data[29..30].
	 */
	private void DataAnalysis(int[] data, Map<String, Integer> parms) {
		try {
			int startReg = Algorithm.CombineTwoBytes(data[0], data[1]);
			if (startReg == 0) {
				for (int i = 0; i < 256; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
			} else if (startReg == 256) {
				for (int i = 0; i < 200; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
			} else if (startReg == 356) {
				for (int i = 0; i < 100; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
			} else if (startReg == 512) {
				for (int i = 0; i < 200; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
			} else if (startReg == 612) {
				for (int i = 0; i < 100; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
			} else if (startReg == 1024) {
				for (int i = 0; i < 200; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
			} else if (startReg == 1280) {
				for (int i = 0; i < 13; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
			} else if (startReg == 1537) {
				for (int i = 0; i < 26; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
				// Runs only after all 26 words of the 1537 block are stored, because it reads keys
				// 1537, 1547 and 1548.
				LoopCardStateCheck();
			} else if (startReg == 2048) {
				// Four-byte values: value i comes from data[5+4i] to data[8+4i] and is keyed
				// 2048+i, so 100 values fill keys 2048 to 2147.
				for (int i = 0; i < 100; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineFourBytes(data[i * 4 + 5], data[i * 4 + 6], data[i * 4 + 7], data[i * 4 + 8]));
				}
			} else if (startReg == 2248) {

				// Keys continue the value count, not the register number: the block read at 2248
				// stores its 100 four-byte values under 2148 to 2247, right after the 2048 block.
				for (int i = 0; i < 100; i++) {
					parms.put((2248 - 100 + i) + "", Algorithm.CombineFourBytes(data[i * 4 + 5], data[i * 4 + 6], data[i * 4 + 7], data[i * 4 + 8]));
				}
			} else if (startReg == 26112) {
				for (int i = 0; i < 200; i++) {
					parms.put((startReg + i) + "", Algorithm.CombineTwoBytes(data[i * 2 + 5], data[i * 2 + 6]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks every node and reacts only when its status word has changed, when fire is on, or while
	 * a fault is latched for it, so that fault-free reads are counted toward recovery. Node
	 * address n reads key n-1, so address 1 uses register "0". Addresses above 256 would fall
	 * outside devicesState.
	 */
	private void DataToNodeState() throws InterruptedException {

		// Counted afresh on each walk; each node that reports a disconnect adds one.
		disconnectCount = 0;

		it = deviceNodes.entrySet().iterator();
		while (it.hasNext()) {
			entry = it.next();
			deviceNode = entry.getValue();
			if (deviceNode == null) {
				Log.i("deviceNode", "null");
			}
			if (mapParms.get(deviceNode.getAddress() - 1 + "") != null) {
				deviceNode.SetStateAnalysis(mapParms.get(deviceNode.getAddress() - 1 + ""));
				// Example: lastStatus 0x0010, new word 0x0010, no fire and latch 0 means the node
				// is skipped; any change, fire or a latched address sends it on.
				if (mapParms.get(deviceNode.getAddress() - 1 + "") != deviceNode.getLastStatus()
						|| deviceNode.isFireOn() || devicesState[deviceNode.getAddress() - 1] == 1) {
					deviceNode.setLastStatus(mapParms.get(deviceNode.getAddress() - 1 + ""));
				} else
					continue;
				
				// Type IDs whose high byte is 5, and addresses above 200, skip door LEDs, fault
				// events and recovery, and reach only the linkage block below.
				if(((deviceNode.getTypeID()>>8) & 0xff) ==5 ||deviceNode.getAddress() > 200){//电锁控制器 或 双模块

				} else {
					// Bit 0x02 of the type ID selects the branch whose door fault is reported as a
					// normally closed door being opened; bit 0x01 lets the left leaf alone count
					// as fully closed.
					if ((deviceNode.getTypeID() & 0x02) == 2) {
						if (deviceNode.isLeftDoorClose() && (deviceNode.isRightDoorClose() || (deviceNode.getTypeID() & 0x01) == 1)) {
							// The closing indication is switched off only when this object set it
							// and the controller still reports it, and isclosing flips back so it
							// can be set again.
							if (isclosing&&((FDMCTL) MCFacade.Instance().GetCTL()).GetClosingState()) {
								((FDMCTL) MCFacade.Instance().GetCTL()).CloseLedCtl(false, false);
								isclosing = !isclosing;
							}
							if (isSJ) {
								Thread.sleep(20);
								if (((FDMCTL) MCFacade.Instance().GetCTL()).GetOpenLedState() && openLed) {
									openLed = false;
									((FDMCTL) MCFacade.Instance().GetCTL()).DoorOpenLed(false, false);
								}
							}
						} else {
							if (!isclosing) {
								isclosing = !isclosing;
								((FDMCTL) MCFacade.Instance().GetCTL()).CloseLedCtl(true, false);
							}
							if (isSJ) {
								Thread.sleep(20);
								if (!openLed) {
									openLed = true;
									((FDMCTL) MCFacade.Instance().GetCTL()).DoorOpenLed(true, false);
								}
							}
						}
					} else {
						// In this branch any closed leaf counts as closed: closing control and
						// close LED go on, and they go off only once both leaves read open.
						if (deviceNode.isLeftDoorClose() || deviceNode.isRightDoorClose()) {
							if (!isclosing) {
								isclosing = !isclosing;
								((FDMCTL) MCFacade.Instance().GetCTL()).CloseLedCtl(true, false);
							}
							if (isSJ) {
								Thread.sleep(20);
								if (!closeLed) {
									closeLed = true;
									((FDMCTL) MCFacade.Instance().GetCTL()).DoorCloseLed(true, false);
								}
							}
						} else {
							if (isclosing&&((FDMCTL) MCFacade.Instance().GetCTL()).GetClosingState()) {
								((FDMCTL) MCFacade.Instance().GetCTL()).CloseLedCtl(false, false);
								isclosing = !isclosing;
							}
							if (isSJ) {
								Thread.sleep(20);
								if (((FDMCTL) MCFacade.Instance().GetCTL()).GetCloseLedState() && closeLed) {
									closeLed = false;
									((FDMCTL) MCFacade.Instance().GetCTL()).DoorCloseLed(false, false);
								}
							}
						}
					}

					// With close-failed and door-fault both set, the node is skipped before the
					// checks below, so it gets no event, latch or state change and adds nothing to
					// recovery.
					if (deviceNode.isCloseFailed() && deviceNode.isDoorfault()) {
						continue;
					}
					// The chain below keeps only the first match, in the order disconnect, close
					// failed, door fault, fire-on-open, release feedback break or short, release
					// wiring break or short; a disconnected node with a shorted release line is
					// recorded as disconnected only.
					if (deviceNode.isCloseFailed() || deviceNode.isDoorfault() || deviceNode.isFireOnDoorOpen()
							|| deviceNode.isDisconnect() || deviceNode.isMagnetometerbreak() || deviceNode.isMagnetometershort()
							|| deviceNode.isDoorcloserbreak() || deviceNode.isDoorclosershort()) {
						ExceptionEvents ee = new ExceptionEvents();
						ee.setBusNo(getBusNo());
						ee.setExceptionType("故障");
						ee.setInstallPosition(deviceNode.getPosition());
						ee.setTypeID(deviceNode.getTypeID());
						ee.setUiposition(deviceNode.getUiPosition());
						ee.setAddress(deviceNode.getAddress());
						ee.setHappenTime(MainActivity.date);
						if (deviceNode.isDisconnect()) {
							disconnectCount++;
							ee.setExceptionContent("断路故障");
							deviceNode.setFdmStat(FDMStat.OFFLINE);
						} else if (deviceNode.isCloseFailed()) {
							ee.setExceptionContent("关门失败");
							deviceNode.setFdmStat(FDMStat.DOORCLOSEFAIL);
						} else if (deviceNode.isDoorfault()) {
							if ((deviceNode.getTypeID() & 2) != 2) {
								ee.setExceptionContent("常开门被关闭");
								deviceNode.setFdmStat(FDMStat.DOORCLOSED);
							} else {
								ee.setExceptionContent("常闭门被打开");
								deviceNode.setFdmStat(FDMStat.DOOROPENED);
							}
						} else if (deviceNode.isFireOnDoorOpen()) {
							ee.setExceptionContent("工作电源电压低于12V");
							deviceNode.setFdmStat(FDMStat.DOORFIREOPEN);
						} else if (deviceNode.isMagnetometerbreak()) {
							ee.setExceptionContent("释放器反馈线断路");
							deviceNode.setFdmStat(FDMStat.MAGNETOMETERBREAK);
						} else if (deviceNode.isMagnetometershort()) {
							ee.setExceptionContent("释放器反馈线短路");
							deviceNode.setFdmStat(FDMStat.MAGNETOMETERSHORT);
						} else if (deviceNode.isDoorcloserbreak()) {
							ee.setExceptionContent("释放器接线断路");
							deviceNode.setFdmStat(FDMStat.DOORCLOSERBREAK);
						} else if (deviceNode.isDoorclosershort()) {
							ee.setExceptionContent("释放器接线短路");
							deviceNode.setFdmStat(FDMStat.DOORCLOSERSHORT);
						}

						// A fault on any node restarts recovery for every latched node. The first
						// report for an address latches it. Alarm, fault LED, DO output, fault
						// count and saved event follow only outside demo mode and when hasfault
						// was not already set, with 20 ms pauses between controller calls.
						rightCount = 0;
						if (devicesState[deviceNode.getAddress() - 1] == 0) {
							devicesState[deviceNode.getAddress() - 1] = 1;
							if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y") && !deviceNode.hasfault) {
								deviceNode.hasfault = true;
								MCFacade.Instance().GetCTL().CTLAlarm(true, false);
								Thread.sleep(20);
								MContext.Instance().GetCTL().CTLFaultLed(true, false);
								Thread.sleep(20);
								((FDMCTL) MContext.Instance().GetCTL()).OpenDO(false);
								IncFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
								ee.SaveException();
							}
						}
						continue;
					}
					// A latched node with no fault bumps rightCount, and its latch clears on the
					// 61st such read, or at once when system config "rightCount" is not "Y".
					// rightCount is not reset on clearing, so another latched node can clear on
					// its first fault-free read.
					if (devicesState[deviceNode.getAddress() - 1] == 1) {
						rightCount++;
						if (rightCount > 60 || !MCFacade.Instance().GetSysCfgAttr("rightCount", "value").equals("Y")) {
							deviceNode.setFdmStat(FDMStat.NORMAL);
							deviceNode.hasfault = false;
							devicesState[deviceNode.getAddress() - 1] = 0;
							MCFacade.Instance().DescFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
							// The DO output closes only when the controller reports its devices
							// state and neither loop card flag is set; alarm and fault LED also
							// need no main power, battery or bus fault.
							if (((FDMCTL) MCFacade.Instance().GetCTL()).GetDevicesState() && !disconnectFaultHappen && !loopCardOfflineHappen) {
								((FDMCTL) MContext.Instance().GetCTL()).CloseDO(false);
								if (!((FDMCTL) MCFacade.Instance().GetCTL()).BatPWRFault()
										&& !((FDMCTL) MCFacade.Instance().GetCTL()).MainPWRFault()
										&& !((FDMCTL) MCFacade.Instance().GetCTL()).BusFault()) {
									MCFacade.Instance().GetCTL().CTLAlarm(false, false);
									Thread.sleep(20);
									MContext.Instance().GetCTL().CTLFaultLed(false, false);
									Thread.sleep(20);
								}
							}
						}
					}
				
				
				}
				// A closed left leaf or fire switches linkage on once, and release switches it off
				// once. Each switch sends the command twice, 5 s apart, and the calling thread,
				// including RecvFrame's caller, waits through that pause.
				if(((deviceNode.getTypeID()>>8) & 0xff) == 5 || deviceNode.getAddress() > 200){ 
	                  if(deviceNode.isLeftDoorClose() || deviceNode.isFireOn())  
	                  {  
	                      if(!deviceNode.isLinkageOn())  
	                      {  
	                          deviceNode.SetLinkageOn(true);  
	                          deviceNode.LinkageOn(true);  
	                          Thread.sleep(5000);  
	                          deviceNode.LinkageOn(true);  
	                      				
	                      }  
	                  }  
	                  else  
	                  {   
	                	  if(deviceNode.isLinkageOn())  
	                      {  
	                          deviceNode.SetLinkageOn(false);  
	                          deviceNode.LinkageOn(false);  
	                          Thread.sleep(5000);  
	                          deviceNode.LinkageOn(false);  
	                      }  
	                  }  
				}
			}
		}

		if (disconnectCount == (deviceNodes.size() - linkageNodes.size())) {
			if (deviceNodes.size() > 0) {

			}
		}
	}

	/**
	 * Edge-driven on bit 0x02 of register 1537. On the rising edge it latches
	 * disconnectFaultHappen, raises alarm and fault LED, saves an event with type ID 100 and
	 * counts a fault at address 201 on this bus. On the falling edge it uncounts address 201 and
	 * silences alarm and LED only if there is no power or bus fault and the controller's devices
	 * state is true. Repeated reads in the same state do nothing.
	 */
	private void LoopCardStateCheck() {
		/* 回路卡短路 */
		if ((mapParms.get("1537") & 0x02) == 0x02) {
			if (!disconnectFaultHappen) {
				if (ee == null) {
					ee = new ExceptionEvents();
				}
				ee.setBusNo(this.getBusNo());
				ee.setExceptionType("故障");
				ee.setInstallPosition("");
				ee.setTypeID(100);
				ee.setHappenTime(MainActivity.date);
				ee.setExceptionContent("回路卡短路");
				disconnectFaultHappen = true;
				MCFacade.Instance().GetCTL().CTLAlarm(true, false);
				MContext.Instance().GetCTL().CTLFaultLed(true, false);
				ee.SaveException();
				IncFaultNum(getBusNo(), 201);
			}
		} else {
			if (disconnectFaultHappen) {
				disconnectFaultHappen = false;
				MCFacade.Instance().DescFaultNum(getBusNo(), 201);
				if (!((FDMCTL) MCFacade.Instance().GetCTL()).MainPWRFault()
						&& !((FDMCTL) MCFacade.Instance().GetCTL()).BatPWRFault()
						&& !((FDMCTL) MCFacade.Instance().GetCTL()).BusFault()
						&& ((FDMCTL) MCFacade.Instance().GetCTL()).GetDevicesState()) {
					MCFacade.Instance().GetCTL().CTLAlarm(false, false);
					MContext.Instance().GetCTL().CTLFaultLed(false, false);
				}
			}
		}

		// Registers 1547 and 1548 are added on every 1537 reply, so the totals sum the values
		// across all replies.
		totalLostMsgCnt += mapParms.get("1547");
		totalMsgCnt += mapParms.get("1548");
	}

	public long totalMsgCnt = 0, totalLostMsgCnt = 0;

	/**
	 * Callback set handed to the loop card interaction that CloseDoor starts.
	 */
	private class ReadAck implements ILoopCardInteraction {

		/**
		 * Builds a read of ADD_ACK_START with count "d" straight into the supplied buffer and
		 * returns the frame length from the protocol object.
		 */
		@Override
		public int LoopCardTask(byte[] sendBuf) {
			return MContext.Instance().getIProl()
					.GenReadFrameData(GetDeviceCfgNode("ADD_ACK_START", "hex"), "d", null, sendBuf);
		}

		/**
		 * Reopens CloseDoor's gate whether or not the task timed out; the per-card status map is
		 * not read.
		 */
		@Override
		public void Over(boolean timeOut, Map<Integer, Boolean> loopCardInterStat) {
			writeComplete = true;
		}

		/**
		 * Accepts a reply only when it succeeded, carries function 3 and starts at 0x500, which is
		 * register 1280, the first key of the 1280 to 1292 block.
		 */
		@Override
		public boolean Profiler(int busNo, int address, RecvResult result, int[] frameData) {
			if (result == RecvResult.Success) {
				if (3 == frameData[2] && Algorithm.CombineTwoBytes(frameData[0], frameData[1]) == 0x500) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void Receiver(int busNo, int address, RecvResult result, int[] frameData) {
		}
	}

}
