/*
 * Two door states, opened and closed, passed to IFDM.GetFDMDoorStat.
 */
package com.talderia.fdm;

public enum FDMDoorStat {
	OPENED, CLOSED
}
