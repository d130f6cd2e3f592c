package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspManager
 * 
 * <b>Overview:</b> 
 * XdspConnectionPool이 사용하는 XdspConnection 생성 클래스
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | static | getConnection              | XdspConnection| socket connection 생성                                                |
 * | static | getFastConnection          | XdspConnection| batch / sync handle connection 생성                                   |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 *
 * ..
 * </pre> 
 */
class XdspManager {

	/**
	 * Socket-backed connection; a failed connect throws.
	 */
	static XdspConnection getConnection(String ip, int port, String user, String password,
			int loginTimeout) throws XdspException {
		int sockid = XdspNative.connect(ip, port, loginTimeout, user, password);
		return new XdspConnection(sockid);
	}

	/**
	 * Handle-backed connection for one column; sync picks sync_connect, else batch_connect.
	 */
	static XdspConnection getFastConnection(String ip, int port, int loginTimeout, String user,
			String password, String database, String owner, String table, String column,
			boolean sync) throws XdspException {
		int handle = -1;

		if (sync) {
			handle = XdspNative.sync_connect(ip, port, loginTimeout, user, password,
					database, owner, table, column);
		}
		else {
			handle = XdspNative.batch_connect(ip, port, loginTimeout, user, password,
					database, owner, table, column);
		}
		return new XdspConnection(handle, database, owner, table, column);
	}
}
