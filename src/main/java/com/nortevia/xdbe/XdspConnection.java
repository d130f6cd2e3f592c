package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspConnection
 * 
 * <b>Overview:</b> 
 * DB Server connection
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | int    | getSockId                  | int           | socket id return                                                      |
 * | public | getHandle                  | int           | connection handle return                                              |
 * | public | prepareStatement           | XdspPreparedStatement| XdspPrepreadStatement return                                    |
 * | public | close                      | void          | connection close										               |
 * | public | isClosed                   | boolean       | connection close 여부									               |
 * | public | getDatabase                | String        | database name 											               |
 * | public | getOwner                   | String        | onwer name												               |
 * | public | getTable                   | String        | table name											                   |
 * | public | getColumn                  | String        | column name											                   |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 *
 * ..
 * </pre> 
 */
public class XdspConnection {
	
	/**
	 * @uml.property  name="database"
	 */
	private String database;
	/**
	 * @uml.property  name="owner"
	 */
	private String owner;
	/**
	 * @uml.property  name="table"
	 */
	private String table;
	/**
	 * @uml.property  name="column"
	 */
	private String column;
	/**
	 * @uml.property  name="is_closed"
	 */
	private boolean is_closed = false;
	
	/**
	 * @uml.property  name="sockid"
	 */
	private int sockid = -1;
	
	/**
	 * @uml.property  name="handle"
	 */
	private int handle = -1;
	
	/**
	 * Socket-backed form; handle stays -1 and database, owner, table and column stay null.
	 */
	XdspConnection (int sockid) {
		this.sockid = sockid;
	}
	
	/**
	 * Handle-backed form; sockid stays -1, so close() skips the native socket close.
	 */
	XdspConnection(int handle, String database, String owner, String table, String column) {
		this.handle = handle;
		this.database = database;
		this.owner = owner;
		this.table = table;
		this.column = column;
	}
	
	/**
	 * @return
	 * @uml.property  name="database"
	 */
	public String getDatabase() {
		return database;
	}
	
	/**
	 * @return
	 * @uml.property  name="owner"
	 */
	public String getOwner() {
		return owner;
	}
	
	public String getTable() {
		return table;
	}

	public String getColumn() {
		return column;
	}
	
	int getSockId() {
		return sockid;
	}
	
	public int getHandle() {
		return handle;
	}
    
	/**
	 * socket close
	 */
	public void close() throws XdspException {
		// Only a socket-backed connection is closed natively, and only once; the flag is set
		// either way, so prepareStatement refuses afterwards.
		if(sockid != -1 && !is_closed) {
			XdspNative.close(sockid);
		}
		is_closed = true;
	}
	
	/**
	 * Reflects only the local flag, not the state of the socket.
	 */
	public boolean isClosed() throws XdspException {
		return is_closed;
	}
	
	/**
	 * The statement uses the coordinates passed in, not this connection's own database, owner,
	 * table and column.
	 */
	public XdspPreparedStatement prepareStatement(String database, String owner, String table, String column) throws XdspException {
		if(is_closed) {
			throw new XdspException("Connection is closed");
		}
		return new XdspPreparedStatement(this, database, owner, table, column);
	}
}
