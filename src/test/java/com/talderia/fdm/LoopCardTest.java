/*
 * Drives LoopCard 1 and an FDMCTL through their poll and command methods on the test thread, with
 * a Panel answering both on the bus. Each test checks node states, MCFacade's fault count, the
 * events Panel.Events reads, and the lines written to the bus. setUp gives the controller to
 * MContext and adds both devices to MCFacade, and Node adds nodes to the card when a test asks for
 * them. bus.Lines("0 ") lists, in order, what the controller board was sent, and bus.Lines("1 ")
 * what the card was sent. tearDown stops MCFacade and the bus and clears the setting, so each test
 * starts from the same state.
 */
package com.talderia.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talderia.Panel;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.lib.MContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Loop card 1 and the controller board joined as MainActivity joins them, polled as the poll
 * thread does, against the bus stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopCardTest {

	/**
	 * Application context through which Panel.Events reads the raised events.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private Panel bus;
	private FDMCTL ctl;
	private LoopCard card;

	@Before
	public void setUp() throws Exception {
		bus = new Panel();
		ctl = new FDMCTL();
		// The controller is given to MContext before either device is added to MCFacade.
		MContext.Instance().Init(context, ctl);
		MCFacade.Instance().AddDevice(ctl);
		// Bus 1, address 1: frames for the card carry address 1, which is what Lines("1 ")
		// matches.
		card = new LoopCard();
		card.setBusNo(1);
		card.setAddress(1);
		MCFacade.Instance().AddDevice(card);
	}

	@After
	public void tearDown() throws Exception {
		MCFacade.Instance().Stop();
		bus.Stop();
		Panel.Setting(null);
	}

	/**
	 * Uses the address as the node's key too, and 10010000 + address as its MAC, so Node(2, 0) has
	 * key 2 and MAC 10010002.
	 */
	private DeviceNode Node(int address, int typeID) {
		DeviceNode node = new DeviceNode(1, address, address, typeID, 10010000 + address, 1, address, "一楼");
		card.AddDeviceNode(node);
		return node;
	}

	@Test
	public void pollingAndReadsFillMapParms() throws Exception {
		bus.Set("1 0000 0003", "1 0100 1234", "1 0200 0002", "1 0800 0098", "1 0801 9681", "1 08C9 0005", "1 6600 0102");
		card.RealTimeMonitor(false);
		bus.Set("1 0100 4321");
		card.RealTimeMonitor(false);
		card.Detection(false);
		card.ReadMacAddress(false);
		card.Version(false);

		// mapParms keys are register numbers in decimal: "256" is 0x0100, "512" is 0x0200 and
		// "26112" is 0x6600.
		assertEquals(3, (int) card.mapParms.get("0"));
		assertEquals(0x1234, (int) card.mapParms.get("256")); // the block at 0x100 is read once
		assertEquals(2, (int) card.mapParms.get("512"));
		// Two registers make one value, high word first: 0x0098 << 16 | 0x9681 = 0x00989681 =
		// 10000001.
		assertEquals(10000001, (int) card.mapParms.get("2048"));
		assertEquals(5, (int) card.mapParms.get("2148"));
		assertEquals(0x102, (int) card.mapParms.get("26112"));
	}

	@Test
	public void nodeFaultAlarmsOnceAndClears() throws Exception {
		DeviceNode node = Node(2, 0);
		bus.Set("1 0001 0048"); // disconnect and close failed
		// A second poll with the same word raises no second event.
		card.RealTimeMonitor(false);
		card.RealTimeMonitor(false);
		assertEquals(FDMStat.OFFLINE, node.getFdmStat());
		assertEquals(Arrays.asList("断路故障"), Panel.Events(context));
		assertEquals(1, MCFacade.Instance().GetFaultNum());
		assertEquals(1, card.GetDeviceState(2));
		// Controller writes: registers 1 and 2, the alarm and fault LED, then register 7, the DO.
		assertEquals(Arrays.asList("0 0001 0001", "0 0002 0001", "0 0007 0001"), bus.Lines("0 "));

		// cleared while the controller reports a main power fault: the DO opens, the alarm stays
		bus.Set("0 0000 0001", "1 0001 0000");
		// The controller is polled first so that its power fault is known before the card clears
		// the node.
		ctl.RealTimeMonitor(false);
		card.RealTimeMonitor(false);
		assertEquals(FDMStat.NORMAL, node.getFdmStat());
		assertEquals(0, MCFacade.Instance().GetFaultNum());
		assertEquals(0, card.GetDeviceState(2));
		assertEquals("0 0007 0000", bus.Lines("0 ").get(3));
		// Clearing the node added one line only; registers 1 and 2 were not written.
		assertEquals(4, bus.Lines("0 ").size());

		// with power restored, the next fault's end turns the alarm and fault LED off
		bus.Set("0 0000 0000", "1 0001 0010");
		ctl.RealTimeMonitor(false);
		// A new fault and then its end; this time registers 7, 1 and 2 are written, in that order.
		card.RealTimeMonitor(false);
		bus.Set("1 0001 0000");
		card.RealTimeMonitor(false);
		List<String> lines = bus.Lines("0 ");
		assertEquals(Arrays.asList("0 0007 0000", "0 0001 0000", "0 0002 0000"), lines.subList(lines.size() - 3, lines.size()));
		// One event per fault start; clearing a fault adds none.
		assertEquals(2, Panel.Events(context).size());
	}

	@Test
	public void recoveryCountClearsAFaultAfter60CleanReads() throws Exception {
		Panel.Setting("rightCount");
		DeviceNode node = Node(2, 0);
		// One faulty read, then clean ones.
		bus.Set("1 0001 0010");
		card.RealTimeMonitor(false);
		bus.Set("1 0001 0000");
		// Under this setting sixty clean reads are not enough; the sixty-first clears the fault.
		for (int i = 0; i < 60; i++) {
			card.RealTimeMonitor(false);
		}
		assertEquals(1, card.GetDeviceState(2));
		card.RealTimeMonitor(false);
		assertEquals(0, card.GetDeviceState(2));
		assertEquals(FDMStat.NORMAL, node.getFdmStat());
		assertEquals(0, MCFacade.Instance().GetFaultNum());
	}

	@Test
	public void faultBitsFollowLoopCardOrder() throws Exception {
		DeviceNode closeFail = Node(1, 0), openDoorClosed = Node(2, 0), closedDoorOpened = Node(3, 2),
				magnetometer = Node(4, 0), skipped = Node(5, 0);
		// A node's status word sits at register address − 1: node 2's at 0x0001 and node 5's at
		// 0x0004, while 0x0000 is node 1's.
		bus.Set("1 0000 0028", "1 0001 0010", "1 0002 0010", "1 0003 0300", "1 0004 0018");
		card.RealTimeMonitor(false);
		assertEquals(FDMStat.DOORCLOSEFAIL, closeFail.getFdmStat());
		assertEquals(FDMStat.DOORCLOSED, openDoorClosed.getFdmStat());
		assertEquals(FDMStat.DOOROPENED, closedDoorOpened.getFdmStat());
		assertEquals(FDMStat.MAGNETOMETERBREAK, magnetometer.getFdmStat());
		assertEquals(FDMStat.NORMAL, skipped.getFdmStat()); // close failed with door fault is skipped
		// One event per raised fault, in node order.
		assertEquals(Arrays.asList("关门失败", "常开门被关闭", "常闭门被打开", "释放器反馈线断路"), Panel.Events(context));
		assertEquals(4, MCFacade.Instance().GetFaultNum());
	}

	@Test
	public void doorLedsFollowDoorBitsOncePerChange() throws Exception {
		Node(1, 3); // type bit 0x02: closed when the left door is, with type bit 0x01
		bus.Set("1 0000 0002");
		card.RealTimeMonitor(false);
		// The same word again adds no lines, since the door writes follow changes only.
		card.RealTimeMonitor(false);
		bus.Set("1 0000 0001");
		card.RealTimeMonitor(false);
		// With the word still 1, replacing the node with one of type 0 switches register 6 on in
		// place of register 5.
		card.ClearDeviceNode();
		Node(1, 0); // without it: closed when either door is
		card.RealTimeMonitor(false);
		bus.Set("1 0000 0000");
		card.RealTimeMonitor(false);
		assertEquals(Arrays.asList("0 0004 0001", "0 0005 0001", "0 0004 0000", "0 0005 0000",
				"0 0004 0001", "0 0006 0001", "0 0004 0000", "0 0006 0000"), bus.Lines("0 "));
	}

	@Test
	public void silentCardGoesOfflineAndIsPolledEvery20s() throws Exception {
		DeviceNode one = Node(1, 0), two = Node(2, 0);
		// With no replies at all, two polls take the card offline and both of its nodes with it.
		bus.Stop();
		card.RealTimeMonitor(false);
		card.RealTimeMonitor(false);
		assertEquals(DeviceStat.Offline, card.getDevStat());
		assertEquals(FDMStat.OFFLINE, one.getFdmStat());
		assertEquals(FDMStat.OFFLINE, two.getFdmStat());
		assertEquals(Arrays.asList("断路故障", "断路故障"), Panel.Events(context));
		assertEquals(2, MCFacade.Instance().GetFaultNum());

		// A new Panel answers again, but a poll within 20 s still leaves the card offline.
		bus = new Panel();
		card.RealTimeMonitor(false);
		card.AutoFind(true); // not sent while offline
		ctl.OpenDO(false);
		// Awaiting the controller write shows the bus is answering even though no frame reached
		// the card.
		bus.Await("0 0007 0001");
		assertEquals(DeviceStat.Offline, card.getDevStat());
		assertEquals(0, bus.Lines("1 ").size());

		// Just past 20 s, the next poll reaches the card, brings it back online and clears both
		// faults without raising new events.
		Thread.sleep(20100);
		card.RealTimeMonitor(false);
		assertEquals(DeviceStat.Online, card.getDevStat());
		assertEquals(0, MCFacade.Instance().GetFaultNum());
		assertEquals(2, Panel.Events(context).size());
	}

	@Test
	public void loopCardShortAndMessageCounters() throws Exception {
		// The counters at 0x060B and 0x060C add up on every poll: two polls give 2 × 3 = 6 lost
		// and 2 × 10 = 20 in all.
		bus.Set("1 0601 0002", "1 060B 0003", "1 060C 000A");
		card.RealTimeMonitor(false);
		// A second poll with the short still set raises no second event.
		card.RealTimeMonitor(false);
		assertTrue(card.getConnectFault());
		assertEquals(Arrays.asList("回路卡短路"), Panel.Events(context));
		assertEquals(1, MCFacade.Instance().GetFaultNum());
		assertEquals(6, card.totalLostMsgCnt);
		assertEquals(20, card.totalMsgCnt);

		bus.Set("1 0601 0000");
		card.RealTimeMonitor(false);
		assertEquals(0, MCFacade.Instance().GetFaultNum());
		// The short sets registers 1 and 2 on the controller, and its end clears them.
		assertEquals(Arrays.asList("0 0001 0001", "0 0002 0001", "0 0001 0000", "0 0002 0000"), bus.Lines("0 "));
	}

	@Test
	public void linkageNodesSendTwice5sApart() throws Exception {
		// Node 12's status is at 0x000B and node 201's at 0x00C8; their commands go to 0x0400 plus
		// the same offset, 0x040B and 0x04C8.
		Node(12, 0x500);
		Node(201, 0);
		bus.Set("1 000B 0001", "1 00C8 0080"); // left door; fire
		long start = System.currentTimeMillis();
		card.RealTimeMonitor(false);
		// The first poll blocks for at least 10 s while it sends.
		assertTrue(System.currentTimeMillis() - start >= 10000);
		card.RealTimeMonitor(false);
		bus.Set("1 000B 0000");
		card.RealTimeMonitor(false);
		// Each command appears twice, and clearing the left-door bit sends 0x040B = 0 twice as
		// well.
		assertEquals(Arrays.asList("1 04C8 0001", "1 04C8 0001", "1 040B 0001", "1 040B 0001", "1 040B 0000", "1 040B 0000"),
				bus.Lines("1 "));
		// The linkage writes none of the controller's registers.
		assertEquals(0, bus.Lines("0 ").size());
	}

	@Test
	public void commandsReachTheCard() throws Exception {
		DeviceNode two = Node(2, 0);
		card.AddDeviceNode(new DeviceNode(1, 6, 3, 0, 10010006, 1, 3, "一楼")); // address 6 at position 3
		bus.Set("1 0001 0010");
		card.RealTimeMonitor(false);
		// NotifyResetFault clears the node's state without another poll.
		card.NotifyResetFault(false);
		assertEquals(FDMStat.NORMAL, two.getFdmStat());
		assertEquals(0, card.GetDeviceState(2));

		card.CloseDoor(3, false);
		card.CloseDoor(4, false); // dropped: the acknowledgement is awaited
		// Waits past the acknowledgement wait so that the repeated CloseDoor is sent.
		Thread.sleep(1500);
		card.CloseDoor(4, false);
		card.Reset(2, false);
		card.ResetFault(3, false);
		card.Fire(Arrays.asList("1", "100"), false);
		card.SetType(Arrays.asList("2"), false);
		card.CloseAlarm("1", 5, false);
		card.CloseAlarm(Arrays.asList("1"), 3, false);
		card.SetNodeType("10", 5, false);
		card.SetNodeType(Arrays.asList("3", "2"));
		card.AutoSetAddress();
		card.VersionSet(true);
		card.AutoFind(true);
		card.SetComplementCodeOn(false);
		card.SetComplementCodeOff(false);
		assertEquals(Arrays.asList("1 0300 0008", "1 0301 0001", "1 0301 0100", "1 0300 0400", "1 0302 0800",
				"1 0300 0001 0100", "1 0200 0002", "1 0404 0001", "1 0403 0001", "1 0204 000A", "1 0200 0003 0002",
				"1 0606 0001", "1 061C 0002", "1 061A 0001", "1 0603 0001", "1 0603 0000"), bus.Lines("1 "));
	}

	@Test
	public void nodeRegistryReplacesOnlyChangedNodes() {
		// getDeviceNodes is keyed by the third constructor argument, and a node that matches the
		// stored one in key, type and MAC does not replace it.
		DeviceNode first = new DeviceNode(1, 5, 5, 0, 100, 1, 1, "a");
		card.AddDeviceNode(first);
		card.AddDeviceNode(new DeviceNode(1, 6, 5, 0, 100, 1, 2, "b"));
		assertSame(first, card.getDeviceNodes().get(5));
		// A different type replaces the stored node.
		DeviceNode otherType = new DeviceNode(1, 5, 5, 1, 100, 1, 1, "a");
		card.AddDeviceNode(otherType);
		assertSame(otherType, card.getDeviceNodes().get(5));
		// So does a different MAC.
		DeviceNode otherMac = new DeviceNode(1, 5, 5, 1, 101, 1, 1, "a");
		card.AddDeviceNode(otherMac);
		assertSame(otherMac, card.getDeviceNodes().get(5));
		// Removing the node leaves the map empty, and ClearDeviceNode empties it as well.
		card.RemoveDeviceNode(otherMac);
		assertTrue(card.getDeviceNodes().isEmpty());
		card.AddDeviceNode(first);
		card.ClearDeviceNode();
		assertTrue(card.getDeviceNodes().isEmpty());
	}

	@Test
	public void demoModeRaisesNothing() throws Exception {
		// In demo mode the status word is still decoded, but no fault, event or controller write
		// follows.
		Panel.Setting("demo");
		DeviceNode node = Node(2, 0);
		bus.Set("1 0001 0010");
		card.RealTimeMonitor(false);
		assertEquals(FDMStat.DOORCLOSED, node.getFdmStat());
		assertEquals(0, MCFacade.Instance().GetFaultNum());
		assertEquals(0, Panel.Events(context).size());
		assertEquals(0, bus.Lines("0 ").size());
	}
}
