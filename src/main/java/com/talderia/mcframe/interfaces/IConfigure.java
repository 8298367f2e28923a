/*
 * Looks up one attribute of a named configuration node; XmlMode implements it.
 */
package com.talderia.mcframe.interfaces;

public interface IConfigure {
	String GetCfgAttr(String node, String attr);
}
