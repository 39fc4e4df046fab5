/*
 * Holds a compile-time debug switch that is off.
 */
package com.jaltaro.usbjoygold;

public final class DebugFlags
{
	public static final boolean DEBUG = false;
}
