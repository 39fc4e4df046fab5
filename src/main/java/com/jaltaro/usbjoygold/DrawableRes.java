/*
 * Declares 207 int constants, one for each entry index 0x00 through 0xCE under the fixed high half
 * 0x7F02, so each value is 2130837504 plus its index. The file lists them in runs of consecutive
 * indices, and the order of those runs differs from numeric order. That changes nothing, since
 * every value comes from its own initializer. Because each is a static final int set from a
 * literal, Java treats it as a compile-time constant and copies the number into any class that
 * uses it, so an edited value reaches callers only after they are recompiled.
 */
package com.jaltaro.usbjoygold;

/**
 * DrawableRes - resource ids of type 0x02, each named after its value.
 */
public final class DrawableRes {
	/**
	 * First run in the file is 0x1A through 0x33, twenty-six entries. 0x1A is 26, so the value is
	 * 2130837504 + 26 = 2130837530, and each following line adds one.
	 */
	public static final int DRAWABLE_7F02001A = 2130837530;
	public static final int DRAWABLE_7F02001B = 2130837531;
	public static final int DRAWABLE_7F02001C = 2130837532;
	public static final int DRAWABLE_7F02001D = 2130837533;
	public static final int DRAWABLE_7F02001E = 2130837534;
	public static final int DRAWABLE_7F02001F = 2130837535;
	public static final int DRAWABLE_7F020020 = 2130837536;
	public static final int DRAWABLE_7F020021 = 2130837537;
	public static final int DRAWABLE_7F020022 = 2130837538;
	public static final int DRAWABLE_7F020023 = 2130837539;
	public static final int DRAWABLE_7F020024 = 2130837540;
	public static final int DRAWABLE_7F020025 = 2130837541;
	public static final int DRAWABLE_7F020026 = 2130837542;
	public static final int DRAWABLE_7F020027 = 2130837543;
	public static final int DRAWABLE_7F020028 = 2130837544;
	public static final int DRAWABLE_7F020029 = 2130837545;
	public static final int DRAWABLE_7F02002A = 2130837546;
	public static final int DRAWABLE_7F02002B = 2130837547;
	public static final int DRAWABLE_7F02002C = 2130837548;
	public static final int DRAWABLE_7F02002D = 2130837549;
	public static final int DRAWABLE_7F02002E = 2130837550;
	public static final int DRAWABLE_7F02002F = 2130837551;
	public static final int DRAWABLE_7F020030 = 2130837552;
	public static final int DRAWABLE_7F020031 = 2130837553;
	public static final int DRAWABLE_7F020032 = 2130837554;
	public static final int DRAWABLE_7F020033 = 2130837555;
	/**
	 * Index 0x00 sits between runs rather than at the top. Its value 2130837504 is the base of the
	 * type: 0x7F000000 (2130706432) plus 0x02 × 65536 (131072).
	 */
	public static final int DRAWABLE_7F020000 = 2130837504;
	/**
	 * Run 0x4E through 0x67 comes before 0x34 through 0x4D in the file. 0x4E is 78, giving
	 * 2130837582, and the run ends at 0x67 = 103, giving 2130837607.
	 */
	public static final int DRAWABLE_7F02004E = 2130837582;
	public static final int DRAWABLE_7F02004F = 2130837583;
	public static final int DRAWABLE_7F020050 = 2130837584;
	public static final int DRAWABLE_7F020051 = 2130837585;
	public static final int DRAWABLE_7F020052 = 2130837586;
	public static final int DRAWABLE_7F020053 = 2130837587;
	public static final int DRAWABLE_7F020054 = 2130837588;
	public static final int DRAWABLE_7F020055 = 2130837589;
	public static final int DRAWABLE_7F020056 = 2130837590;
	public static final int DRAWABLE_7F020057 = 2130837591;
	public static final int DRAWABLE_7F020058 = 2130837592;
	public static final int DRAWABLE_7F020059 = 2130837593;
	public static final int DRAWABLE_7F02005A = 2130837594;
	public static final int DRAWABLE_7F02005B = 2130837595;
	public static final int DRAWABLE_7F02005C = 2130837596;
	/**
	 * Within a run the names and values climb together: the value rises by exactly one as the last
	 * two hex digits of the name rise by one. For example, 0x5C is 92, giving 2130837596.
	 */
	public static final int DRAWABLE_7F02005D = 2130837597;
	public static final int DRAWABLE_7F02005E = 2130837598;
	public static final int DRAWABLE_7F02005F = 2130837599;
	public static final int DRAWABLE_7F020060 = 2130837600;
	public static final int DRAWABLE_7F020061 = 2130837601;
	public static final int DRAWABLE_7F020062 = 2130837602;
	public static final int DRAWABLE_7F020063 = 2130837603;
	public static final int DRAWABLE_7F020064 = 2130837604;
	public static final int DRAWABLE_7F020065 = 2130837605;
	public static final int DRAWABLE_7F020066 = 2130837606;
	public static final int DRAWABLE_7F020067 = 2130837607;
	/**
	 * Run 0x34–0x4D fills the numeric gap between the run ending at 0x33 and the one starting at
	 * 0x4E. 0x34 is 52, so 2130837556 is one more than the 2130837555 of 0x33.
	 */
	public static final int DRAWABLE_7F020034 = 2130837556;
	public static final int DRAWABLE_7F020035 = 2130837557;
	public static final int DRAWABLE_7F020036 = 2130837558;
	public static final int DRAWABLE_7F020037 = 2130837559;
	public static final int DRAWABLE_7F020038 = 2130837560;
	public static final int DRAWABLE_7F020039 = 2130837561;
	public static final int DRAWABLE_7F02003A = 2130837562;
	public static final int DRAWABLE_7F02003B = 2130837563;
	public static final int DRAWABLE_7F02003C = 2130837564;
	public static final int DRAWABLE_7F02003D = 2130837565;
	public static final int DRAWABLE_7F02003E = 2130837566;
	public static final int DRAWABLE_7F02003F = 2130837567;
	public static final int DRAWABLE_7F020040 = 2130837568;
	public static final int DRAWABLE_7F020041 = 2130837569;
	public static final int DRAWABLE_7F020042 = 2130837570;
	public static final int DRAWABLE_7F020043 = 2130837571;
	public static final int DRAWABLE_7F020044 = 2130837572;
	public static final int DRAWABLE_7F020045 = 2130837573;
	public static final int DRAWABLE_7F020046 = 2130837574;
	public static final int DRAWABLE_7F020047 = 2130837575;
	public static final int DRAWABLE_7F020048 = 2130837576;
	public static final int DRAWABLE_7F020049 = 2130837577;
	public static final int DRAWABLE_7F02004A = 2130837578;
	public static final int DRAWABLE_7F02004B = 2130837579;
	public static final int DRAWABLE_7F02004C = 2130837580;
	public static final int DRAWABLE_7F02004D = 2130837581;
	/**
	 * Index 0x01, value 2130837505, is placed after the 0x34–0x4D run. Like 0x00 and 0x02, it
	 * stands alone between runs of twenty-six.
	 */
	public static final int DRAWABLE_7F020001 = 2130837505;
	/**
	 * Run 0x82–0x9B has twenty-six entries and is declared before 0x68–0x81, although it is
	 * numerically higher. 0x82 is 130, giving 2130837634.
	 */
	public static final int DRAWABLE_7F020082 = 2130837634;
	public static final int DRAWABLE_7F020083 = 2130837635;
	public static final int DRAWABLE_7F020084 = 2130837636;
	public static final int DRAWABLE_7F020085 = 2130837637;
	public static final int DRAWABLE_7F020086 = 2130837638;
	public static final int DRAWABLE_7F020087 = 2130837639;
	public static final int DRAWABLE_7F020088 = 2130837640;
	public static final int DRAWABLE_7F020089 = 2130837641;
	public static final int DRAWABLE_7F02008A = 2130837642;
	public static final int DRAWABLE_7F02008B = 2130837643;
	public static final int DRAWABLE_7F02008C = 2130837644;
	public static final int DRAWABLE_7F02008D = 2130837645;
	public static final int DRAWABLE_7F02008E = 2130837646;
	public static final int DRAWABLE_7F02008F = 2130837647;
	public static final int DRAWABLE_7F020090 = 2130837648;
	public static final int DRAWABLE_7F020091 = 2130837649;
	public static final int DRAWABLE_7F020092 = 2130837650;
	public static final int DRAWABLE_7F020093 = 2130837651;
	public static final int DRAWABLE_7F020094 = 2130837652;
	public static final int DRAWABLE_7F020095 = 2130837653;
	public static final int DRAWABLE_7F020096 = 2130837654;
	public static final int DRAWABLE_7F020097 = 2130837655;
	public static final int DRAWABLE_7F020098 = 2130837656;
	public static final int DRAWABLE_7F020099 = 2130837657;
	public static final int DRAWABLE_7F02009A = 2130837658;
	public static final int DRAWABLE_7F02009B = 2130837659;
	/**
	 * Run 0x68–0x81 links 0x67 (2130837607) to 0x82 (2130837634). It starts at 2130837608 and ends
	 * at 0x81 = 129, giving 2130837633.
	 */
	public static final int DRAWABLE_7F020068 = 2130837608;
	public static final int DRAWABLE_7F020069 = 2130837609;
	public static final int DRAWABLE_7F02006A = 2130837610;
	public static final int DRAWABLE_7F02006B = 2130837611;
	public static final int DRAWABLE_7F02006C = 2130837612;
	public static final int DRAWABLE_7F02006D = 2130837613;
	public static final int DRAWABLE_7F02006E = 2130837614;
	public static final int DRAWABLE_7F02006F = 2130837615;
	public static final int DRAWABLE_7F020070 = 2130837616;
	public static final int DRAWABLE_7F020071 = 2130837617;
	public static final int DRAWABLE_7F020072 = 2130837618;
	public static final int DRAWABLE_7F020073 = 2130837619;
	public static final int DRAWABLE_7F020074 = 2130837620;
	public static final int DRAWABLE_7F020075 = 2130837621;
	public static final int DRAWABLE_7F020076 = 2130837622;
	public static final int DRAWABLE_7F020077 = 2130837623;
	public static final int DRAWABLE_7F020078 = 2130837624;
	public static final int DRAWABLE_7F020079 = 2130837625;
	public static final int DRAWABLE_7F02007A = 2130837626;
	public static final int DRAWABLE_7F02007B = 2130837627;
	public static final int DRAWABLE_7F02007C = 2130837628;
	public static final int DRAWABLE_7F02007D = 2130837629;
	public static final int DRAWABLE_7F02007E = 2130837630;
	public static final int DRAWABLE_7F02007F = 2130837631;
	public static final int DRAWABLE_7F020080 = 2130837632;
	public static final int DRAWABLE_7F020081 = 2130837633;
	/**
	 * Index 0x02, value 2130837506, is the last single entry between runs. With 0x00 and 0x01 it
	 * completes the low indices, which the 0x03–0x19 run at the end of the file continues.
	 */
	public static final int DRAWABLE_7F020002 = 2130837506;
	/**
	 * Run 0xB5–0xCD has twenty-five entries. 0xB5 is 181, so the value is 2130837685, and 0xCD =
	 * 205 ends it at 2130837709, one below the top entry 0xCE.
	 */
	public static final int DRAWABLE_7F0200B5 = 2130837685;
	public static final int DRAWABLE_7F0200B6 = 2130837686;
	public static final int DRAWABLE_7F0200B7 = 2130837687;
	public static final int DRAWABLE_7F0200B8 = 2130837688;
	public static final int DRAWABLE_7F0200B9 = 2130837689;
	public static final int DRAWABLE_7F0200BA = 2130837690;
	public static final int DRAWABLE_7F0200BB = 2130837691;
	public static final int DRAWABLE_7F0200BC = 2130837692;
	public static final int DRAWABLE_7F0200BD = 2130837693;
	public static final int DRAWABLE_7F0200BE = 2130837694;
	public static final int DRAWABLE_7F0200BF = 2130837695;
	public static final int DRAWABLE_7F0200C0 = 2130837696;
	public static final int DRAWABLE_7F0200C1 = 2130837697;
	public static final int DRAWABLE_7F0200C2 = 2130837698;
	public static final int DRAWABLE_7F0200C3 = 2130837699;
	public static final int DRAWABLE_7F0200C4 = 2130837700;
	public static final int DRAWABLE_7F0200C5 = 2130837701;
	public static final int DRAWABLE_7F0200C6 = 2130837702;
	public static final int DRAWABLE_7F0200C7 = 2130837703;
	public static final int DRAWABLE_7F0200C8 = 2130837704;
	public static final int DRAWABLE_7F0200C9 = 2130837705;
	public static final int DRAWABLE_7F0200CA = 2130837706;
	public static final int DRAWABLE_7F0200CB = 2130837707;
	public static final int DRAWABLE_7F0200CC = 2130837708;
	public static final int DRAWABLE_7F0200CD = 2130837709;
	/**
	 * Run 0x9C–0xAB has sixteen entries and follows 0x9B (2130837659) with 2130837660. The numeric
	 * sequence then resumes at 0xAC, after the 0xCE entry.
	 */
	public static final int DRAWABLE_7F02009C = 2130837660;
	public static final int DRAWABLE_7F02009D = 2130837661;
	public static final int DRAWABLE_7F02009E = 2130837662;
	public static final int DRAWABLE_7F02009F = 2130837663;
	public static final int DRAWABLE_7F0200A0 = 2130837664;
	public static final int DRAWABLE_7F0200A1 = 2130837665;
	public static final int DRAWABLE_7F0200A2 = 2130837666;
	public static final int DRAWABLE_7F0200A3 = 2130837667;
	public static final int DRAWABLE_7F0200A4 = 2130837668;
	public static final int DRAWABLE_7F0200A5 = 2130837669;
	public static final int DRAWABLE_7F0200A6 = 2130837670;
	public static final int DRAWABLE_7F0200A7 = 2130837671;
	public static final int DRAWABLE_7F0200A8 = 2130837672;
	public static final int DRAWABLE_7F0200A9 = 2130837673;
	public static final int DRAWABLE_7F0200AA = 2130837674;
	public static final int DRAWABLE_7F0200AB = 2130837675;
	/**
	 * 0xCE = 206 gives 2130837710, the highest value in the class, yet it is declared between 0xAB
	 * and 0xAC. No constant here uses a higher index, so the top of the span is 0x7F0200CE.
	 */
	public static final int DRAWABLE_7F0200CE = 2130837710;
	/**
	 * Run 0xAC–0xB4 has nine entries, from 2130837676 to 2130837684. It closes the gap up to 0xB5
	 * (2130837685) from the run declared earlier.
	 */
	public static final int DRAWABLE_7F0200AC = 2130837676;
	public static final int DRAWABLE_7F0200AD = 2130837677;
	public static final int DRAWABLE_7F0200AE = 2130837678;
	public static final int DRAWABLE_7F0200AF = 2130837679;
	public static final int DRAWABLE_7F0200B0 = 2130837680;
	public static final int DRAWABLE_7F0200B1 = 2130837681;
	public static final int DRAWABLE_7F0200B2 = 2130837682;
	public static final int DRAWABLE_7F0200B3 = 2130837683;
	public static final int DRAWABLE_7F0200B4 = 2130837684;
	/**
	 * Last run is 0x03–0x19, twenty-three entries. 0x19 = 25 gives 2130837529, one below the
	 * 2130837530 of 0x1A at the top, so the indices join with no gap.
	 */
	public static final int DRAWABLE_7F020003 = 2130837507;
	public static final int DRAWABLE_7F020004 = 2130837508;
	public static final int DRAWABLE_7F020005 = 2130837509;
	public static final int DRAWABLE_7F020006 = 2130837510;
	public static final int DRAWABLE_7F020007 = 2130837511;
	public static final int DRAWABLE_7F020008 = 2130837512;
	public static final int DRAWABLE_7F020009 = 2130837513;
	public static final int DRAWABLE_7F02000A = 2130837514;
	public static final int DRAWABLE_7F02000B = 2130837515;
	public static final int DRAWABLE_7F02000C = 2130837516;
	public static final int DRAWABLE_7F02000D = 2130837517;
	public static final int DRAWABLE_7F02000E = 2130837518;
	/**
	 * Two constants with the same value would still compile, but a switch that used both as case
	 * labels would be rejected for duplicate labels. Here every index is distinct.
	 */
	public static final int DRAWABLE_7F02000F = 2130837519;
	public static final int DRAWABLE_7F020010 = 2130837520;
	public static final int DRAWABLE_7F020011 = 2130837521;
	public static final int DRAWABLE_7F020012 = 2130837522;
	public static final int DRAWABLE_7F020013 = 2130837523;
	/**
	 * Every value stays positive because the high byte 0x7F is below 0x80. A high byte of 0x80 or
	 * above would exceed 2147483647 and make the int negative.
	 */
	public static final int DRAWABLE_7F020014 = 2130837524;
	public static final int DRAWABLE_7F020015 = 2130837525;
	public static final int DRAWABLE_7F020016 = 2130837526;
	public static final int DRAWABLE_7F020017 = 2130837527;
	public static final int DRAWABLE_7F020018 = 2130837528;
	public static final int DRAWABLE_7F020019 = 2130837529;
}
