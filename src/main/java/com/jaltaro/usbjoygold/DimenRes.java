/*
 * Twenty-one int constants whose values cover 0x7F0B0000 through 0x7F0B0014 with no gaps, listed
 * out of numeric order; the class only declares them, so callers use them as fixed numbers.
 */
package com.jaltaro.usbjoygold;

/**
 * DimenRes - resource ids of type 0x0b, each named after its value.
 */
public final class DimenRes {
	public static final int DIMEN_7F0B0001 = 2131427329;
	public static final int DIMEN_7F0B0005 = 2131427333;
	public static final int DIMEN_7F0B0006 = 2131427334;
	public static final int DIMEN_7F0B0002 = 2131427330;
	public static final int DIMEN_7F0B0003 = 2131427331;
	/**
	 * Base entry: 0x7F000000 (2130706432) plus 0x0B × 65536 (720896) gives 2131427328. An entry
	 * adds its low 16-bit index, so 0x14 is 2131427348.
	 */
	public static final int DIMEN_7F0B0000 = 2131427328;
	public static final int DIMEN_7F0B000E = 2131427342;
	public static final int DIMEN_7F0B000D = 2131427341;
	public static final int DIMEN_7F0B0013 = 2131427347;
	public static final int DIMEN_7F0B0012 = 2131427346;
	public static final int DIMEN_7F0B0008 = 2131427336;
	public static final int DIMEN_7F0B000A = 2131427338;
	public static final int DIMEN_7F0B0009 = 2131427337;
	public static final int DIMEN_7F0B0007 = 2131427335;
	public static final int DIMEN_7F0B000B = 2131427339;
	public static final int DIMEN_7F0B000C = 2131427340;
	public static final int DIMEN_7F0B0010 = 2131427344;
	public static final int DIMEN_7F0B000F = 2131427343;
	public static final int DIMEN_7F0B0004 = 2131427332;
	public static final int DIMEN_7F0B0014 = 2131427348;
	public static final int DIMEN_7F0B0011 = 2131427345;
	
}
