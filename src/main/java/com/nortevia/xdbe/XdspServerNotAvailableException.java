package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspServerNotAvailableException
 * 
 * <b>Overview:</b> 
 * Server에 연결할 수 없을 때(connection refused)의 Exception Class
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | public | getServerErrorCode         | int           | server error code 반환                                                |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 *
 * ..
 * </pre> 
 */
public class XdspServerNotAvailableException extends XdspException {

	private static final long serialVersionUID = -4410862175529230317L;

	XdspServerNotAvailableException(int error_code, String msg) {
		super(error_code, msg);
	}

	/**
	 * error code 반환
	 * 
	 * @return
	 * int
	 */
	public int getServerErrorCode() {
		return super.getAPIErrorCode();
	}
}
