/*
 * Binds one connection's socket id to a dbmid, which the constructor resolves once from
 * upper-cased database, owner, table and column names. Each request method hands that socket id, a
 * timeout of 0, the dbmid and its argument to the matching XdspNative request call, and returns
 * what that call returns. Every request reuses the same dbmid.
 */
package com.nortevia.xdbe;

public class XdspPreparedStatement {
	private XdspConnection con;
	private int sockid;
	private int timeout;
	private String dbmid;

	/**
	 * A null database, owner, table or column throws NullPointerException from toUpperCase before
	 * any native call.
	 */
	XdspPreparedStatement(XdspConnection con, String database, String owner,
			String table, String column) throws XdspException {
		this.con = con;
		this.sockid = con.getSockId();
		timeout = 0;
		this.dbmid = XdspNative.get_dbmid(database.toUpperCase(), owner.toUpperCase(),
				table.toUpperCase(), column.toUpperCase());
	}

	public byte[] encrypt(byte[] plain) throws XdspException, XdspIOException,
			XdspServerNotAvailableException {
		return XdspNative.encrypt_request(sockid, timeout, dbmid, plain);
	}

	public byte[] decrypt(byte[] cipher) throws XdspException, XdspIOException,
			XdspServerNotAvailableException {
		return XdspNative.decrypt_request(sockid, timeout, dbmid, cipher);
	}

	public byte[] masking(byte[] plain) throws XdspException,
			XdspIOException, XdspServerNotAvailableException {
		return XdspNative.masking_request(sockid, timeout, dbmid, plain);
	}

	public String encrypt64(byte[] plain) throws XdspException,
			XdspIOException, XdspServerNotAvailableException {
		return XdspNative.encrypt64_request(sockid, timeout, dbmid, plain);
	}

	public byte[] decrypt64(String cipher64) throws XdspException,
			XdspIOException, XdspServerNotAvailableException {
		return XdspNative.decrypt64_request(sockid, timeout, dbmid, cipher64);
	}

	public byte[] masking64(String cipher64) throws XdspException,
			XdspIOException, XdspServerNotAvailableException {
		return XdspNative.masking64_request(sockid, timeout, dbmid, cipher64);
	}
}
