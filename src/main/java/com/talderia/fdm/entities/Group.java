package com.talderia.fdm.entities;

import com.talderia.fdm.DeviceNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组: door nodes shown together, from any loop.
 */
public class Group {

	/**
	 * getDeviceNodes hands out this list itself, so callers change the group through it.
	 */
	private List<DeviceNode> deviceNodes = new ArrayList<DeviceNode>();

	public List<DeviceNode> getDeviceNodes() {
		return deviceNodes;
	}
}
