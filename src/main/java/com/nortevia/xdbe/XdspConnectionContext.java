package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspConnectionContext
 * 
 * <b>Overview:</b> 
 * Connection Cache에서 Connection 정보 관리
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | public | getConnection              | XdspConnection| XdspConnection return 								                   |
 * | public | getCompletePoolName        | String        | complete pool name return                                             |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 *
 * ..
 * </pre> 
 */
public class XdspConnectionContext {
	
	/**
	 * @uml.property  name="connection"
	 */
	XdspConnection connection;
	/**
	 * @uml.property  name="completePoolName"
	 */
	String completePoolName;
	
	/**
	 * Pairs a pooled connection with its resolved pool name; XdspClient reads completePoolName
	 * directly to release the pool after a failure.
	 */
	XdspConnectionContext(String completePoolName, XdspConnection connection) {
		this.connection = connection;
		this.completePoolName = completePoolName;

	}
	
	/**
	 * @return
	 * @uml.property  name="completePoolName"
	 */
	public String getCompletePoolName() {
		return completePoolName;
	}
	
	/**
	 * @return
	 * @uml.property  name="connection"
	 */
	public XdspConnection getConnection() {
		// Returns the stored connection as is; no closed check is made here.
		return connection;
	}
}
