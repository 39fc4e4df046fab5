/*
 * Declares seventy-five int constants whose entry indices fill 0x00 through 0x4A under the high
 * half 0x7F08, each value being 2131230720 plus its index. Declaration order is scattered and
 * often descends within small groups, which has no effect, since each value comes from its own
 * literal. Because they are compile-time constants, editing one here leaves already compiled
 * callers holding the old number until they are rebuilt.
 */
package com.jaltaro.usbjoygold;

/**
 * IntegerRes - resource ids of type 0x08, each named after its value.
 */
public final class IntegerRes {
	/**
	 * 0x0F is 15, giving 2131230735; 0x10 on the next line is 16, giving 2131230736.
	 */
	public static final int INTEGER_7F08000F = 2131230735;
	public static final int INTEGER_7F080010 = 2131230736;
	public static final int INTEGER_7F080021 = 2131230753;
	public static final int INTEGER_7F080023 = 2131230755;
	public static final int INTEGER_7F080024 = 2131230756;
	public static final int INTEGER_7F08001E = 2131230750;
	public static final int INTEGER_7F08001F = 2131230751;
	/**
	 * 0x48 = 72 gives 2131230792 and is listed before 0x47. 0x4A = 74, declared further down,
	 * gives 2131230794, the top of the range.
	 */
	public static final int INTEGER_7F080048 = 2131230792;
	public static final int INTEGER_7F080047 = 2131230791;
	public static final int INTEGER_7F08000E = 2131230734;
	public static final int INTEGER_7F08000C = 2131230732;
	public static final int INTEGER_7F08000D = 2131230733;
	public static final int INTEGER_7F08001C = 2131230748;
	public static final int INTEGER_7F08001A = 2131230746;
	public static final int INTEGER_7F08001B = 2131230747;
	public static final int INTEGER_7F080046 = 2131230790;
	public static final int INTEGER_7F080031 = 2131230769;
	public static final int INTEGER_7F080009 = 2131230729;
	public static final int INTEGER_7F08000B = 2131230731;
	public static final int INTEGER_7F08000A = 2131230730;
	public static final int INTEGER_7F080049 = 2131230793;
	public static final int INTEGER_7F08004A = 2131230794;
	public static final int INTEGER_7F080022 = 2131230754;
	public static final int INTEGER_7F08001D = 2131230749;
	public static final int INTEGER_7F080040 = 2131230784;
	public static final int INTEGER_7F08003F = 2131230783;
	public static final int INTEGER_7F08002B = 2131230763;
	public static final int INTEGER_7F080042 = 2131230786;
	public static final int INTEGER_7F080041 = 2131230785;
	/**
	 * The group 0x3A, 0x39, 0x38, 0x37 runs downward, and the values fall by one per line from
	 * 2131230778 to 2131230775.
	 */
	public static final int INTEGER_7F08003A = 2131230778;
	public static final int INTEGER_7F080039 = 2131230777;
	public static final int INTEGER_7F080038 = 2131230776;
	public static final int INTEGER_7F080037 = 2131230775;
	public static final int INTEGER_7F08003B = 2131230779;
	public static final int INTEGER_7F080043 = 2131230787;
	public static final int INTEGER_7F080044 = 2131230788;
	public static final int INTEGER_7F08003E = 2131230782;
	public static final int INTEGER_7F080045 = 2131230789;
	public static final int INTEGER_7F08003D = 2131230781;
	public static final int INTEGER_7F080029 = 2131230761;
	public static final int INTEGER_7F08003C = 2131230780;
	public static final int INTEGER_7F080028 = 2131230760;
	public static final int INTEGER_7F080001 = 2131230721;
	/**
	 * Base entry: 0x7F000000 (2130706432) plus 0x08 × 65536 (524288) gives 2131230720 for index
	 * 0x00, which is declared after 0x01.
	 */
	public static final int INTEGER_7F080000 = 2131230720;
	public static final int INTEGER_7F080004 = 2131230724;
	public static final int INTEGER_7F080003 = 2131230723;
	public static final int INTEGER_7F080002 = 2131230722;
	public static final int INTEGER_7F080026 = 2131230758;
	public static final int INTEGER_7F080025 = 2131230757;
	public static final int INTEGER_7F080027 = 2131230759;
	public static final int INTEGER_7F08002A = 2131230762;
	public static final int INTEGER_7F08002D = 2131230765;
	public static final int INTEGER_7F08002C = 2131230764;
	public static final int INTEGER_7F08002E = 2131230766;
	public static final int INTEGER_7F080033 = 2131230771;
	public static final int INTEGER_7F080032 = 2131230770;
	public static final int INTEGER_7F080008 = 2131230728;
	public static final int INTEGER_7F080007 = 2131230727;
	public static final int INTEGER_7F080006 = 2131230726;
	public static final int INTEGER_7F080030 = 2131230768;
	public static final int INTEGER_7F08002F = 2131230767;
	public static final int INTEGER_7F080036 = 2131230774;
	public static final int INTEGER_7F080035 = 2131230773;
	public static final int INTEGER_7F080034 = 2131230772;
	public static final int INTEGER_7F080020 = 2131230752;
	public static final int INTEGER_7F080014 = 2131230740;
	public static final int INTEGER_7F080013 = 2131230739;
	public static final int INTEGER_7F080016 = 2131230742;
	public static final int INTEGER_7F080015 = 2131230741;
	/**
	 * 0x05 = 5 gives 2131230725. It appears long after 0x04 and 0x06, so finding a neighbouring
	 * index means searching the whole list rather than the nearby lines.
	 */
	public static final int INTEGER_7F080005 = 2131230725;
	public static final int INTEGER_7F080019 = 2131230745;
	public static final int INTEGER_7F080017 = 2131230743;
	public static final int INTEGER_7F080018 = 2131230744;
	/**
	 * The file ends on 0x11 and 0x12, values 2131230737 and 2131230738. They sit between 0x10 near
	 * the top and 0x13 a few entries earlier.
	 */
	public static final int INTEGER_7F080011 = 2131230737;
	public static final int INTEGER_7F080012 = 2131230738;
}
