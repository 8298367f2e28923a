/*
 * Opens a named app asset through MContext's context and turns an IOException into
 * IllegalStateException. MContext.Init must run first.
 */
package com.talderia.mcframe.support;

import com.talderia.mcframe.lib.MContext;

import java.io.IOException;
import java.io.InputStream;

public class SysSupport {

	// an asset of the app
	public static InputStream GetInputStream(String name) {
		try {
			return MContext.Instance().GetContext().getAssets().open(name);
		} catch (IOException e) {
			throw new IllegalStateException("asset " + name, e);
		}
	}
}
