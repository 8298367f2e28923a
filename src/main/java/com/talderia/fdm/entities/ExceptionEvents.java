/*
 * Holds one exception event in write-only fields and saves it as a row of the ExceptionEvents
 * table in the app database fdm.db. SaveException opens the database through MContext's context
 * and creates the table if it is absent. It then inserts the eight fields as bound arguments and
 * closes the database in a finally block, even when a statement throws.
 */
package com.talderia.fdm.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talderia.mcframe.lib.MContext;

/**
 * 异常事件: one row of table ExceptionEvents in fdm.db.
 */
public class ExceptionEvents {

	private int busNo;
	private String exceptionType;
	private String installPosition;
	private int typeID;
	private int address;
	private int uiposition;
	private String happenTime;
	private String exceptionContent;

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public void setInstallPosition(String installPosition) {
		this.installPosition = installPosition;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public void setUiposition(int uiposition) {
		this.uiposition = uiposition;
	}

	public void setHappenTime(String happenTime) {
		this.happenTime = happenTime;
	}

	public void setExceptionContent(String exceptionContent) {
		this.exceptionContent = exceptionContent;
	}

	public void SaveException() {
		// The lock is on the class, not the instance, because every event writes the same database
		// file.
		synchronized (ExceptionEvents.class) {
			SQLiteDatabase db = MContext.Instance().GetContext().openOrCreateDatabase("fdm.db", Context.MODE_PRIVATE, null);
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS ExceptionEvents (id INTEGER PRIMARY KEY AUTOINCREMENT, busNo INTEGER, "
						+ "exceptionType TEXT, installPosition TEXT, typeID INTEGER, address INTEGER, uiposition INTEGER, "
						+ "happenTime TEXT, exceptionContent TEXT)");
				// Bound arguments let commas or quotes in the text fields pass unchanged. The id
				// column is filled by AUTOINCREMENT, so ids grow in save order.
				db.execSQL("INSERT INTO ExceptionEvents (busNo, exceptionType, installPosition, typeID, address, uiposition, "
						+ "happenTime, exceptionContent) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { busNo, exceptionType,
								installPosition, typeID, address, uiposition, happenTime, exceptionContent });
			} finally {
				db.close();
			}
		}
	}
}
