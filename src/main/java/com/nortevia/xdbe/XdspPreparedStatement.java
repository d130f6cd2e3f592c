package com.nortevia.xdbe;

public class XdspPreparedStatement {
	private XdspConnection con;
	private int sockid;
	private int timeout;
	private String dbmid;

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
		byte[] cipher = null;

		cipher = XdspNative.encrypt_request(sockid, timeout, dbmid, plain);

		return cipher;
	}

	public byte[] decrypt(byte[] cipher) throws XdspException, XdspIOException,
			XdspServerNotAvailableException {
		byte[] plain = null;

		plain = XdspNative.decrypt_request(sockid, timeout, dbmid, cipher);

		return plain;
	}

	public byte[] masking(byte[] plain) throws XdspException,
			XdspIOException, XdspServerNotAvailableException {
		byte[] mask = null;

		mask = XdspNative.masking_request(sockid, timeout, dbmid, plain);

		return mask;
	}

	public String encrypt64(byte[] plain) throws XdspException,
			XdspIOException, XdspServerNotAvailableException {
		String cipher64 = null;

		cipher64 = XdspNative.encrypt64_request(sockid, timeout, dbmid, plain);

		return cipher64;
	}

	public byte[] decrypt64(String cipher64) throws XdspException,
			XdspIOException, XdspServerNotAvailableException {
		byte[] plain = null;

		plain = XdspNative.decrypt64_request(sockid, timeout, dbmid, cipher64);

		return plain;
	}

	public byte[] masking64(String cipher64) throws XdspException,
			XdspIOException, XdspServerNotAvailableException {
		byte[] mask = null;

		mask = XdspNative.masking64_request(sockid, timeout, dbmid, cipher64);

		return mask;
	}
}
