/*
 * Keeps the process-wide device list, poll loop, cached system settings and fault set. Devices sit
 * in a copy-on-write list, so the poll thread can iterate while AddDevice or Stop changes it.
 * GetDevice is a linear scan by bus number and address that returns the first match or null. Start
 * runs one thread that calls RealTimeMonitor on each device in turn on that thread, then sleeps
 * 500 ms. Stop clears pollThread, interrupts and joins the thread, and empties the devices and
 * faults.
 */
package com.talderia.mcframe;

import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.interfaces.ICTL;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.SysSupport;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices of the panel, their poll thread, the system settings and the faults counted.
 */
public class MCFacade {

	private static MCFacade instance = null;

	private final List<Device> devices = new CopyOnWriteArrayList<Device>();
	// one entry per faulty (busNo, address)
	private final Set<String> faults = Collections.synchronizedSet(new HashSet<String>());
	private final LoopCardInterHost loopCardInterHost = new LoopCardInterHost();
	private IConfigure sysCfg = null;
	private volatile Thread pollThread = null;

	public static synchronized MCFacade Instance() {
		if (instance == null) {
			instance = new MCFacade();
		}
		return instance;
	}

	public void AddDevice(Device device) {
		devices.add(device);
	}

	public Device GetDevice(int busNo, int address) {
		for (Device device : devices) {
			if (device.getBusNo() == busNo && device.getAddress() == address) {
				return device;
			}
		}
		return null;
	}

	// SysCfg.xml, loaded once
	public synchronized String GetSysCfgAttr(String node, String attr) {
		// The settings are loaded under the method lock. If loading throws, sysCfg stays null and
		// the next call tries again.
		if (sysCfg == null) {
			XmlMode xml = new XmlMode();
			xml.LoadCfgFile(SysSupport.GetInputStream("SysCfg.xml"));
			sysCfg = xml;
		}
		return sysCfg.GetCfgAttr(node, attr);
	}

	public ICTL GetCTL() {
		return MContext.Instance().GetCTL();
	}

	public LoopCardInterHost GetLoopCardInterHost() {
		return loopCardInterHost;
	}

	public void IncFaultNum(int busNo, int address) {
		// Calling IncFaultNum(1, 5) twice leaves one entry, "1:5", so GetFaultNum counts devices,
		// not reports. Removing an absent key changes nothing.
		faults.add(busNo + ":" + address);
	}

	public void DescFaultNum(int busNo, int address) {
		faults.remove(busNo + ":" + address);
	}

	public int GetFaultNum() {
		return faults.size();
	}

	// one poll thread: every device in turn, then 500 ms
	public void Start() {
		pollThread = new Thread(() -> {
			// The loop compares pollThread with its own thread, not just with null. So if Start is
			// called again, the older thread ends its loop.
			while (pollThread == Thread.currentThread()) {
				for (Device device : devices) {
					device.RealTimeMonitor(false);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		});
		pollThread.start();
	}

	public void Stop() {
		Thread thread = pollThread;
		pollThread = null;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		devices.clear();
		faults.clear();
	}
}
