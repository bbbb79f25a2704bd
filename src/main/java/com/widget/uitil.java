/*
 * Holds one public static flag, isChange, which starts as true.
 */
package com.widget;

public class uitil {
	public static boolean isChange = true;
}
