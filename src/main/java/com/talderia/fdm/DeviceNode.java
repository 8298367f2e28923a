/*
 * Holds one door node's fixed identity (bus, address, display slot, type, MAC, group and device
 * numbers, position text), set once by the constructor, along with its changing state: the last
 * status word, an FDMStat, a linkage flag and two public flags. SetStateAnalysis stores a raw
 * status word, and each is... method decodes it again on every call by testing one bit, from 0x001
 * up to 0x800. LinkageOn looks up the node's loop card with busNo as both bus number and address,
 * matching how MainActivity registers loop cards.
 */
package com.talderia.fdm;

import com.talderia.mcframe.MCFacade;

/**
 * 门节点: one door node on a loop, with the status word its loop card last read.
 */
public class DeviceNode {

	private int busNo;
	private int address;
	private int uiPosition;
	private int typeID;
	private int macAddr;
	private int groupNo;
	private int deviceNo;
	private String position;

	/**
	 * lastStatus starts at -1 until setLastStatus is called. status starts at 0, so every flag
	 * below reads false until SetStateAnalysis is first called.
	 */
	private int lastStatus = -1;
	private int status = 0;
	private FDMStat fdmStat = FDMStat.NORMAL;
	private boolean linkageOn;
	public boolean hasfault;
	public boolean disconnectDraw;

	public DeviceNode(int busNo, int address, int uiPosition, int typeID, int macAddr, int groupNo, int deviceNo,
			String position) {
		this.busNo = busNo;
		this.address = address;
		this.uiPosition = uiPosition;
		this.typeID = typeID;
		this.macAddr = macAddr;
		this.groupNo = groupNo;
		this.deviceNo = deviceNo;
		this.position = position;
	}

	public int getBusNo() {
		return busNo;
	}

	public int getAddress() {
		return address;
	}

	public int getUiPosition() {
		return uiPosition;
	}

	public int getTypeID() {
		return typeID;
	}

	public int getMacAddr() {
		return macAddr;
	}

	public int getGroupNo() {
		return groupNo;
	}

	public int getDeviceNo() {
		return deviceNo;
	}

	public String getPosition() {
		return position;
	}

	public int getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	public FDMStat getFdmStat() {
		return fdmStat;
	}

	public void setFdmStat(FDMStat fdmStat) {
		this.fdmStat = fdmStat;
	}

	public boolean isLinkageOn() {
		return linkageOn;
	}

	public void SetLinkageOn(boolean linkageOn) {
		this.linkageOn = linkageOn;
	}

	// keeps the status word; the flags below read its bits
	public void SetStateAnalysis(int status) {
		this.status = status;
	}

	public boolean isLeftDoorClose() {
		// For example, a status word of 0x0045 sets bits 0x001, 0x004 and 0x040. isLeftDoorClose,
		// isClosing and isDisconnect are then true, and every other flag is false.
		return (status & 0x001) != 0;
	}

	public boolean isRightDoorClose() {
		return (status & 0x002) != 0;
	}

	public boolean isClosing() {
		return (status & 0x004) != 0;
	}

	public boolean isCloseFailed() {
		return (status & 0x008) != 0;
	}

	public boolean isDoorfault() {
		return (status & 0x010) != 0;
	}

	public boolean isFireOnDoorOpen() {
		return (status & 0x020) != 0;
	}

	public boolean isDisconnect() {
		return (status & 0x040) != 0;
	}

	public boolean isFireOn() {
		return (status & 0x080) != 0;
	}

	public boolean isMagnetometerbreak() {
		return (status & 0x100) != 0;
	}

	public boolean isMagnetometershort() {
		return (status & 0x200) != 0;
	}

	public boolean isDoorcloserbreak() {
		return (status & 0x400) != 0;
	}

	public boolean isDoorclosershort() {
		return (status & 0x800) != 0;
	}

	// 联动: through this node's loop card
	public void LinkageOn(boolean on) {
		((LoopCard) MCFacade.Instance().GetDevice(busNo, busNo)).CloseAlarm(on ? "1" : "0", address, false);
	}
}
