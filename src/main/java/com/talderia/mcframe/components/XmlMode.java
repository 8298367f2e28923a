/*
 * Parses a configuration stream into a DOM document and reads attributes from it. LoadCfgFile
 * wraps any parse or I/O error in IllegalStateException. GetCfgAttr gives null when no element has
 * that name, and an empty string when the element lacks the attribute.
 */
package com.talderia.mcframe.components;

import com.talderia.mcframe.interfaces.IConfigure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlMode implements IConfigure {

	private Document doc;

	public void LoadCfgFile(InputStream is) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			is.close();
		} catch (Exception e) {
			throw new IllegalStateException("config", e);
		}
	}

	// the attribute of the first element of that name
	@Override
	public String GetCfgAttr(String node, String attr) {
		Element element = (Element) doc.getElementsByTagName(node).item(0);
		return element == null ? null : element.getAttribute(attr);
	}
}
