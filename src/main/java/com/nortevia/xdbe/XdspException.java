package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspException
 * 
 * <b>Overview:</b> 
 * API error에 대한 Exception Class
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | public | getAPIErrorCode            | int           | api errror code 반환                                          |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * ..
 * </pre> 
 */
public class XdspException extends Exception{
	
	private static final long serialVersionUID = -1293217252877370936L;
	
	/**
	 * @uml.property  name="api_code"
	 */
	private int api_code = 0;
	
	/**
	 * Code-only form; for 12 the message is "[API_ERROR CODE: 12]".
	 */
	XdspException (int error_code) {
		super("[API_ERROR CODE: "+error_code+"]");
		this.api_code = error_code;
	}
	
	/**
	 * Message-only form sets code -1, the code XdspBatchStream reports from its catch-all paths.
	 */
	XdspException (String msg) {
		super("[API_ERROR MESSAGE: "+msg+"]");
		this.api_code = -1;
	}
	
	XdspException (int error_code, String msg) {
		super("[API_ERROR CODE: "+error_code+"] [REASON: "+msg+"]");
		this.api_code = error_code;
	}
	
	/**
	 * No space after "CODE:" or "REASON:" here, unlike the two-argument form.
	 */
	XdspException(int error_code, String msg, String reason) {
		super("[API_ERROR CODE:" + error_code + "] [MESSAGE: " + msg + "] [REASON:" + reason + "]");
		this.api_code = error_code;
	}
	
	/**
	 * return_code shows only in the text; getAPIErrorCode returns error_code.
	 */
	XdspException(int return_code, int error_code, String msg) {
		super("[RETURN CODE:" + return_code + "] [API_ERROR: " + error_code + "] [REASON:" + msg + "]");
		this.api_code = error_code;
	}
	
	
	/**
	 * error code 반환
	 * 
	 * @return int
	 * @uml.property  name="api_code"
	 */
	public int getAPIErrorCode() {
		return api_code;
	}
}
