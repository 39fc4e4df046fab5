package com.jaltaro.usbjoygold;

/**
 * BoolRes - resource ids of type 0x09, each named after its value.
 */
public final class BoolRes {

	/**
	 * Base 0x7F090000 = 2131296256, and entry 1 gives 2131296257. There are six entries, 0 to 5.
	 */
	public static final int BOOL_7F090001 = 2131296257;
	public static final int BOOL_7F090000 = 2131296256;
	public static final int BOOL_7F090004 = 2131296260;
	public static final int BOOL_7F090003 = 2131296259;
	public static final int BOOL_7F090005 = 2131296261;
	public static final int BOOL_7F090002 = 2131296258;
	
}
