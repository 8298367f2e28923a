/*
 * Reset stores the cards, task, timeout and pause. Exec copies them into locals and starts a new
 * thread, so a later Reset cannot change a running interaction. In each round, every card not yet
 * done gets a frame from LoopCardTask and an exchange. Profiler then decides whether that reply
 * finishes the card, and only then is Receiver called. Rounds sleep interval ms apart until all
 * cards finish or the deadline passes; Over then learns whether any card was left undone.
 */
package com.talderia.mcframe;

import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.RecvResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an interaction with loop cards in a thread of its own, until every card is done or the
 * timeout passes. A loop card's address is its bus number.
 */
public class LoopCardInterHost {

	private List<Integer> busNos;
	private ILoopCardInteraction task;
	private int timeout, interval;

	public void Reset(List<Integer> busNos, ILoopCardInteraction task, int timeout, int interval) {
		this.busNos = busNos;
		this.task = task;
		this.timeout = timeout;
		this.interval = interval;
	}

	public void Exec() {
		final List<Integer> cards = busNos;
		final ILoopCardInteraction interaction = task;
		final long end = System.currentTimeMillis() + timeout;
		final int wait = interval;
		new Thread(() -> {
			Map<Integer, Boolean> done = new HashMap<Integer, Boolean>();
			for (int busNo : cards) {
				done.put(busNo, false);
			}
			byte[] buf = new byte[1024];
			try {
				while (done.containsValue(false) && System.currentTimeMillis() < end) {
					for (int busNo : cards) {
						if (done.get(busNo)) {
							continue;
						}
						// The frame is rebuilt into the same buffer for each card, so LoopCardTask
						// must fill it completely each time.
						int len = interaction.LoopCardTask(buf);
						int[] data = MContext.Instance().getIProl().Exchange(busNo, buf, len);
						// A missing reply is passed on as Fault with null data, so Profiler and
						// Receiver must accept null.
						RecvResult result = data == null ? RecvResult.Fault : RecvResult.Success;
						if (interaction.Profiler(busNo, busNo, result, data)) {
							done.put(busNo, true);
							interaction.Receiver(busNo, busNo, result, data);
						}
					}
					Thread.sleep(wait);
				}
			} catch (InterruptedException e) {
			}
			interaction.Over(done.containsValue(false), done);
		}).start();
	}
}
