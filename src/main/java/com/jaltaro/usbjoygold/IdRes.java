/*
 * Declares seventy-two int constants covering entry indices 0x00 through 0x47 under the high half
 * 0x7F07. The order pairs neighbours such as 0x12/0x13 but otherwise jumps around. Each value is
 * 2131165184 plus the index. As compile-time constants they are copied into calling classes when
 * those compile, so they also work as switch case labels.
 */
package com.jaltaro.usbjoygold;

/**
 * IdRes - resource ids of type 0x07, each named after its value.
 */
public final class IdRes {
	/**
	 * 0x12 is 18, so 2131165184 + 18 = 2131165202, and the following line adds one for 0x13.
	 */
	public static final int ID_7F070012 = 2131165202;
	public static final int ID_7F070013 = 2131165203;
	public static final int ID_7F07003A = 2131165242;
	public static final int ID_7F070020 = 2131165216;
	public static final int ID_7F070021 = 2131165217;
	public static final int ID_7F07001E = 2131165214;
	public static final int ID_7F07001F = 2131165215;
	public static final int ID_7F07003B = 2131165243;
	public static final int ID_7F070004 = 2131165188;
	public static final int ID_7F070005 = 2131165189;
	public static final int ID_7F070024 = 2131165220;
	public static final int ID_7F070025 = 2131165221;
	public static final int ID_7F070022 = 2131165218;
	public static final int ID_7F070023 = 2131165219;
	public static final int ID_7F070037 = 2131165239;
	public static final int ID_7F070038 = 2131165240;
	public static final int ID_7F070039 = 2131165241;
	public static final int ID_7F070035 = 2131165237;
	public static final int ID_7F070036 = 2131165238;
	/**
	 * The run 0x33, 0x32, 0x34, 0x31, 0x30, 0x2F, 0x2E is out of order but still covers each index
	 * once. 0x2E = 46 gives 2131165230.
	 */
	public static final int ID_7F070033 = 2131165235;
	public static final int ID_7F070032 = 2131165234;
	public static final int ID_7F070034 = 2131165236;
	public static final int ID_7F070031 = 2131165233;
	public static final int ID_7F070030 = 2131165232;
	public static final int ID_7F07002F = 2131165231;
	public static final int ID_7F07002E = 2131165230;
	public static final int ID_7F07003C = 2131165244;
	public static final int ID_7F07000C = 2131165196;
	public static final int ID_7F07000D = 2131165197;
	public static final int ID_7F07000A = 2131165194;
	public static final int ID_7F07000B = 2131165195;
	public static final int ID_7F070028 = 2131165224;
	public static final int ID_7F070026 = 2131165222;
	public static final int ID_7F07002C = 2131165228;
	public static final int ID_7F07002A = 2131165226;
	public static final int ID_7F07000E = 2131165198;
	public static final int ID_7F07000F = 2131165199;
	public static final int ID_7F070029 = 2131165225;
	public static final int ID_7F070027 = 2131165223;
	public static final int ID_7F07002D = 2131165229;
	public static final int ID_7F07002B = 2131165227;
	public static final int ID_7F070016 = 2131165206;
	public static final int ID_7F070017 = 2131165207;
	public static final int ID_7F070046 = 2131165254;
	/**
	 * 0x47 = 71 gives 2131165255, the highest id here. Nothing in the class uses an index above
	 * it, so 0x48 is the first index it leaves unused.
	 */
	public static final int ID_7F070047 = 2131165255;
	public static final int ID_7F070014 = 2131165204;
	public static final int ID_7F070015 = 2131165205;
	public static final int ID_7F07003D = 2131165245;
	public static final int ID_7F07003E = 2131165246;
	/**
	 * 0x03 stands alone between 0x3E and 0x3F, and further down 0x02 is declared after 0x00 but
	 * before 0x01. Order has no effect on values, because each comes from its own literal.
	 */
	public static final int ID_7F070003 = 2131165187;
	public static final int ID_7F07003F = 2131165247;
	public static final int ID_7F070040 = 2131165248;
	public static final int ID_7F070041 = 2131165249;
	public static final int ID_7F070042 = 2131165250;
	public static final int ID_7F070043 = 2131165251;
	/**
	 * Base of the type: 0x7F000000 (2130706432) plus 0x07 × 65536 (458752) gives 2131165184. That
	 * is the value of index 0x00, which is declared here, far down the list.
	 */
	public static final int ID_7F070000 = 2131165184;
	public static final int ID_7F070002 = 2131165186;
	public static final int ID_7F070001 = 2131165185;
	public static final int ID_7F070044 = 2131165252;
	public static final int ID_7F070045 = 2131165253;
	public static final int ID_7F070011 = 2131165201;
	public static final int ID_7F070010 = 2131165200;
	public static final int ID_7F070008 = 2131165192;
	public static final int ID_7F070009 = 2131165193;
	public static final int ID_7F070006 = 2131165190;
	public static final int ID_7F070007 = 2131165191;
	public static final int ID_7F07001A = 2131165210;
	public static final int ID_7F07001B = 2131165211;
	public static final int ID_7F07001C = 2131165212;
	public static final int ID_7F07001D = 2131165213;
	public static final int ID_7F070018 = 2131165208;
	public static final int ID_7F070019 = 2131165209;
}
