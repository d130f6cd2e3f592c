/*
 * Has five private int constants and a static getVersion that returns the double 2802.1, a
 * literal, not a value built from those constants.
 */
package com.nortevia.xdbe.util;

public class XdspVersion
{
	private static final int mProductNumber     = 2;
	private static final int mMajorVersion      = 7;
	private static final int mMinorVersion      = 5;
	private static final int mPatchVersion      = 3;
	private static final int mDescriptionNumber = 1;

    public static double getVersion()
    {
    	return 2802.1;
    }
}
