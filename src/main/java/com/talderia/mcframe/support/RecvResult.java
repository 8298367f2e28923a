/*
 * Outcome of an exchange: Success comes with reply data, Fault when no reply came.
 */
package com.talderia.mcframe.support;

public enum RecvResult {
	Success, Fault
}
