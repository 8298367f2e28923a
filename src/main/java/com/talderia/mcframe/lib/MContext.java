/*
 * Process-wide holder of the app context and controller board set by Init, and of the one MProl
 * bus link created with it. GetContext and GetCTL return null until Init runs.
 */
package com.talderia.mcframe.lib;

import android.content.Context;

import com.talderia.mcframe.interfaces.ICTL;
import com.talderia.mcframe.interfaces.IProl;

public class MContext {

	private static MContext instance = null;

	private Context context;
	private ICTL ctl;
	private final IProl prol = new MProl();

	public static synchronized MContext Instance() {
		if (instance == null) {
			instance = new MContext();
		}
		return instance;
	}

	public void Init(Context context, ICTL ctl) {
		this.context = context;
		this.ctl = ctl;
	}

	public Context GetContext() {
		return context;
	}

	public ICTL GetCTL() {
		return ctl;
	}

	public IProl getIProl() {
		return prol;
	}
}
