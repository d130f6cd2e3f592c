package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspIOException
 * 
 * <b>Overview:</b> 
 * Socket error와 같은 I/O error에 대한 Exception Class
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | public | getAPIErrorCode            | int           | api errror code 반환  									               |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 *
 * ..
 * </pre> 
 */
public class XdspIOException extends XdspException {
	
	private static final long serialVersionUID = 3725425453664365261L;

	/**
	 * Extends XdspException, so any catch of XdspException also catches this; a catch for it must
	 * come first.
	 */
	XdspIOException(int error_code) {
		super(error_code);
	}
	
	XdspIOException(String msg){
		super(msg);
	}
	
	XdspIOException(int error_code, String msg) {
		super(error_code, msg);
	}
	
	XdspIOException(int error_code, String msg, String reason) {
		super(error_code, msg, reason);
	}
	
	/**
	 * error code 반환
	 * 
	 * @return
	 * int
	 */
	@Override
	public int getAPIErrorCode() {
		// Returns the code the superclass stored; the String-only constructor leaves it at -1.
		return super.getAPIErrorCode();
	}
	
}
