/*
 * Gives a fixed version string, which callers read through getVersion.
 */
package com.utils;

/**
 * The client's version. ConstantUtil takes it as "cyx.clientVersion"; "1.0.0" would be the reduced mode.
 */
public class Version {
	public static String getVersion() {
		return "0.5.14";
	}
}
