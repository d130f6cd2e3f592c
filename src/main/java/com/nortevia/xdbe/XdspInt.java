/*
 * Wraps one int given at construction, or -1 from the no-argument constructor.
 */
package com.nortevia.xdbe;

class XdspInt {
	private int value;
	
	XdspInt() { value = -1; }
	XdspInt(int value) { this.value = value; }

	int getValue() { return value; }
}
