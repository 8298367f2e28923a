/*
 * A device's link state: Offline after a failed exchange, Online after a reply.
 */
package com.talderia.mcframe.device;

public enum DeviceStat {
	Online, Offline
}
