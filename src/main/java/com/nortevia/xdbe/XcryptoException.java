package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XcryptoException
 * 
 * <b>Overview:</b> 
 * Xcrypto operation error에 대한 Exception Class
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | public | getXCryptoErrorCode        | int           | errror code 반환          								             |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 *
 * ..
 * </pre> 
 */
public class XcryptoException extends Exception {
	
	/**
	 * @uml.property  name="xCrypto_code"
	 */
	private int xCrypto_code = 0;
	
	/**
	 * Code-only form; for 5 the message is "[XCrypto_ERROR CODE: 5]".
	 */
	XcryptoException (int error_code) {
		super("[XCrypto_ERROR CODE: "+error_code+"]");
		this.xCrypto_code = error_code;
	}
	
	/**
	 * Message-only errors carry code -1, so callers cannot tell them apart by code alone.
	 */
	XcryptoException (String msg) {
		super("[XCrypto_ERROR MESSAGE: "+msg+"]");
		this.xCrypto_code = -1;
	}
	
	XcryptoException (int error_code, String msg) {
		super("[XCrypto_ERROR CODE: "+error_code+"] [REASON: "+msg+"]");
		this.xCrypto_code = error_code;
	}
	
	/**
	 * Unlike the two-argument form there is no space after "CODE:" or "REASON:"; (3, "a", "b")
	 * reads "[XCrypto_ERROR CODE:3] [MESSAGE: a] [REASON:b]".
	 */
	XcryptoException(int error_code, String msg, String reason) {
		super("[XCrypto_ERROR CODE:" + error_code + "] [MESSAGE: " + msg + "] [REASON:" + reason + "]");
		this.xCrypto_code = error_code;
	}
	
	/**
	 * return_code appears only in the message text; getXCryptoErrorCode reports error_code.
	 */
	XcryptoException(int return_code, int error_code, String msg) {
		super("[RETURN CODE:" + return_code + "] [XCrypto_ERROR: " + error_code + "] [REASON:" + msg + "]");
		this.xCrypto_code = error_code;
	}
	
	
	/**
	 * error code 반환
	 * 
	 * @return int
	 * @uml.property  name="xCrypto_code"
	 */
	public int getXCryptoErrorCode() {
		return xCrypto_code;
	}
	
}
