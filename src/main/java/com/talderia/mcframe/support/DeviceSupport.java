/*
 * Turns a list of parameter names into a map with each name set to 0; a repeated name keeps one
 * entry.
 */
package com.talderia.mcframe.support;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceSupport {

	public static Map<String, Integer> ListToMapParms(List<String> listParms) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String name : listParms) {
			map.put(name, 0);
		}
		return map;
	}
}
