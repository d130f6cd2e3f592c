package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspConnectionFaultException
 * 
 * <b>Overview:</b> 
 * connection fault에 대한 Exception Class
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 *
 * ..
 * </pre> 
 */
public class XdspConnectionFaultException extends Exception {
	
	/**
	 * Fixed serial version keeps serialized instances compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -1390018207441730056L;

	/**
	 * The message is passed through as is, without the bracketed format of XdspException.
	 */
	XdspConnectionFaultException(String msg){
		super(msg);
	}
}
