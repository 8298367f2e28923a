/*
 * Declares a door-monitoring device's commands, each with a newThread flag, plus two queries: one
 * asks whether a given door state holds, the other gives the overall FDMStat.
 */
package com.talderia.fdm;

import java.util.List;

/**
 * 防火门监控设备
 */
public interface IFDM {
	void Detection(boolean newThread);

	void Version(boolean newThread);

	void ReadParms(String startAddr, String dataType, boolean newThread);

	void Reset(int address, boolean newThread);

	void SetParms(String name, List<String> values, boolean newThread);

	boolean GetFDMDoorStat(FDMDoorStat fdmDoorStat);

	FDMStat GetFDMStat();

	void ResetFault(int address, boolean newThread);

	void CloseDoor(int address, boolean newThread);

	void Fire(int address, boolean newThread);
}
