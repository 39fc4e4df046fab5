/*
 * Holds integer constants under the color group. Each has a fixed value, and the class has no
 * other members.
 */
package com.jaltaro.usbjoygold;

public final class ColorIds {
    public static final int ID_7F060000 = 2131099648;
    public static final int ID_7F060001 = 2131099649;
    public static final int ID_7F060002 = 2131099650;
    public static final int ID_7F060004 = 2131099652;
    public static final int ID_7F060006 = 2131099654;
    public static final int ID_7F060005 = 2131099653;
    public static final int ID_7F060007 = 2131099655;
    public static final int ID_7F060003 = 2131099651;
}
