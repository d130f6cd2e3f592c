/*
 * Implements the XDSP calls in Java over two static id tables: socket ids map to a util.Connect
 * that sends each value to the server for encrypt, decrypt or masking, and handle ids map to an
 * XdspHandle holding a column's BatchSyncConnect and the key it fetched when it opened. Batch
 * calls encrypt and decrypt locally with that key, sync calls send the value to the server over
 * the handle's connection and reconnect after a close, and comp calls put Deflate in front of
 * either. Both tables take their ids from one counter, so a socket id and a handle id differ. File
 * encryption, hashing, the encrypted pool file and a daily log are built on the same pieces.
 */
package com.nortevia.xdbe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.util.encoders.Base64;

import com.nortevia.xdbe.util.BatchSyncConnect;
import com.nortevia.xdbe.util.Connect;
import com.nortevia.xdbe.util.Constants;
import com.nortevia.xdbe.util.XdspKF;
import com.nortevia.xdbe.util.XdspVersion;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspNative
 * 
 * <b>Overview:</b> 
 * XDSP API 호출 클래스 (Java 구현)<br>
 * socket id로 util.Connect 연결을, handle로 util.BatchSyncConnect 연결과 그 컬럼의 키(KF)를 관리
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | static | connect / close            | int / void    | socket connection 생성, 종료                                           |
 * | static | *_request                  | byte[]/String | socket connection으로 server에 암호화, 복호화, masking 요청            |
 * | static | batch_connect, sync_connect| int           | 컬럼 handle 생성 (server 연결 + 키 받기)                                |
 * | static | batch_*                    | byte[]/String | handle의 키로 local 암호화, 복호화                                       |
 * | static | sync_*                     | byte[]/String | handle의 연결로 server에 암호화, 복호화 요청                             |
 * | static | comp_*                     | byte[]/String | 압축(Deflate) 후 암호화, 복호화 후 압축 해제                             |
 * | static | hash64                     | String        | Base64 hash                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * ..
 * </pre> 
 */
public class XdspNative {

	/**
	 * A column handle keeps its server connection and the key it got from it. A closed handle
	 * keeps the key, and a sync call on it connects again.
	 */
	static class XdspHandle {
		/**
		 * Used both for the one-time key fetch in openHandle and for every sync request;
		 * batch_close closes it, and syncRequest calls connect() on the same object to reopen it.
		 */
		BatchSyncConnect connect;
		/**
		 * Decoded once in openHandle and kept for the handle's whole life; batch calls read only
		 * this and never look at the connection or the closed flag.
		 */
		XdspKF kf;
		/**
		 * Set by batch_close and cleared by syncRequest only after a reconnect succeeds, both
		 * while holding the handle's monitor.
		 */
		boolean closed;
	}

	/**
	 * Hashtable, so single get, put and remove calls need no outer lock; close removes an id, so a
	 * later request with that id fails in socket().
	 */
	private static Hashtable<Integer, Connect> sockets = new Hashtable<Integer, Connect>();
	/**
	 * Entries are only ever added here; closing a handle marks it closed but leaves it in the
	 * table, so the id stays usable for batch calls and for sync calls that reconnect.
	 */
	private static Hashtable<Integer, XdspHandle> handles = new Hashtable<Integer, XdspHandle>();
	/**
	 * Shared by connect and openHandle, which are both static synchronized on the class, so
	 * increments never interleave; it starts at 0, so the first id handed out is 1.
	 */
	private static int lastId = 0;

	/**
	 * Defaults until get_properties runs; with the switch "off", log writes nothing.
	 */
	private static String logPath = "./";
	private static String logSwitch = "off";

	/**
	 * Per instance, unlike the tables above; read through getLangSet, which supplies the default.
	 */
	private String langSet = null;

	/**
	 * xdsp_pool.properties 파일로 XdspConnectionManager 설정
	 * @param poolPropertiesFile xdsp_pool.properties 경로
	 */
	public XdspNative(String poolPropertiesFile) throws XdspException {
		// Only used for its check: a null manager from getInstance turns into an XdspException
		// here.
		manager(XdspConnectionManager.getInstance(poolPropertiesFile));
	}

	private static XdspConnectionManager manager(XdspConnectionManager conn_manager) throws XdspException {
		if (conn_manager == null) {
			throw new XdspException("Can not get Connection Manager");
		}
		// Returned unchanged so callers can chain the manager call on the checked value.
		return conn_manager;
	}

	/**
	 * -9908 (connection refused) is a server that is not available, other negative codes are
	 * socket errors, and the rest are errors the server answered.
	 */
	private static XdspException error(int error_code, String msg) {
		// For example -9908 gives XdspServerNotAvailableException, -1 gives XdspIOException, and
		// 500 gives a plain XdspException; all three keep the code.
		if (error_code == -9908) {
			return new XdspServerNotAvailableException(error_code, msg);
		}
		if (error_code < 0) {
			return new XdspIOException(error_code, msg);
		}
		return new XdspException(error_code, msg);
	}

	//===============================================
	// socket connection

	public static synchronized int connect(String ip, int port, int timeout, String user, String password)
			throws XdspException {
		// Each socket id gets its own Connect using digest password authentication, with no
		// certificate arguments.
		Connect con = new Connect(ip, port, timeout, Constants.Xdsp_Type.XDSP_CONST_AUTH_TYPE_DIGEST_PASSWORD,
				null, null, user, password);
		int ret = con.connect();

		// A failed connect closes the half-open Connect and throws before the counter moves, so
		// failures use up no id.
		if (ret != 0) {
			con.close();
			throw error(ret, "connect fail [" + ip + ":" + port + "]");
		}
		lastId++;
		// The id is stored on the Connect too, so the connection knows the key it sits under in
		// sockets.
		con.setSocketID(lastId);
		sockets.put(lastId, con);
		return lastId;
	}

	public static void close(int sockid) throws XdspException {
		// socket() throws for an unknown id before anything is closed or removed.
		socket(sockid).close();
		sockets.remove(sockid);
	}

	private static Connect socket(int sockid) throws XdspException {
		Connect con = sockets.get(sockid);
		if (con == null) {
			throw new XdspException("unknown socket id " + sockid);
		}
		return con;
	}

	private static byte[] request(int sockid, int command, String dbmid, byte[] data) throws XdspException {
		Connect con = socket(sockid);
		// The whole array is sent; a null result is the only failure signal, and the reason must
		// then be read from the same Connect.
		byte[] result = con.request(command, dbmid, data, data.length);

		if (result == null) {
			int code = con.getErrorCode();
			// 401-403: the server refused the request, with its return code beside it
			if (code >= 401 && code <= 403) {
				// This constructor keeps both numbers, the server's return code and the 401-403
				// error code, while other codes go through error() for their exception type.
				throw new XdspException(con.getReturnCode(), code, "request fail, command " + command);
			}
			throw error(code, "request fail, command " + command);
		}
		return result;
	}

	public static String get_dbmid(String database, String owner, String table, String column) {
		// The dbmid names one column; the *_request methods take it in place of the four names.
		return BatchSyncConnect.XDSP_API_GetDBMID(database, owner, table, column);
	}

	public static byte[] encrypt_request(int sockid, int timeout, String dbmid, byte[] data) throws XdspException {
		return request(sockid, Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT, dbmid, data);
	}

	public static byte[] decrypt_request(int sockid, int timeout, String dbmid, byte[] data) throws XdspException {
		return request(sockid, Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT, dbmid, data);
	}

	public static byte[] masking_request(int sockid, int timeout, String dbmid, byte[] data) throws XdspException {
		return request(sockid, Constants.Xdsp_Type.XDSP_CONST_COMMAND_MASKING, dbmid, data);
	}

	public static String encrypt64_request(int sockid, int timeout, String dbmid, byte[] data) throws XdspException {
		// The server's reply bytes become a String with the platform default charset.
		return new String(request(sockid, Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT64, dbmid, data));
	}

	public static byte[] decrypt64_request(int sockid, int timeout, String dbmid, String data) throws XdspException {
		// The Base64 text is turned to bytes with the platform default charset before it is sent.
		return request(sockid, Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT64, dbmid, data.getBytes());
	}

	public static byte[] masking64_request(int sockid, int timeout, String dbmid, String data) throws XdspException {
		return request(sockid, Constants.Xdsp_Type.XDSP_CONST_COMMAND_MASKING64, dbmid, data.getBytes());
	}

	//===============================================
	// column handle

	public static int batch_connect(String ip, int port, int timeout, String user, String password,
			String database, String owner, String table, String column) throws XdspException {
		// Both connect methods open the same kind of handle; whether its values are handled
		// locally or by the server depends only on whether batch_ or sync_ methods are later
		// called with it.
		return openHandle(ip, port, timeout, user, password, database, owner, table, column);
	}

	public static int sync_connect(String ip, int port, int timeout, String user, String password,
			String database, String owner, String table, String column) throws XdspException {
		return openHandle(ip, port, timeout, user, password, database, owner, table, column);
	}

	/**
	 * Connects, asks for the column's key (GETKEY) and keeps both under a new handle.
	 */
	private static synchronized int openHandle(String ip, int port, int timeout, String user, String password,
			String database, String owner, String table, String column) throws XdspException {
		// The handle is built fully before an id is taken, so a failure leaves neither tables nor
		// counter changed.
		XdspHandle h = new XdspHandle();
		h.connect = new BatchSyncConnect(ip, port, timeout, Constants.Xdsp_Type.XDSP_CONST_AUTH_TYPE_DIGEST_PASSWORD,
				null, null, user, password, database, owner, table, column);

		// On a failed connect the connection is closed and the error code mapped by error(), as in
		// connect.
		int ret = h.connect.connect();
		if (ret != 0) {
			h.connect.close();
			throw error(ret, "connect fail [" + ip + ":" + port + "]");
		}
		// The argument-less request asks the server for this column's key; null means it was
		// refused or failed.
		byte[] key = h.connect.request();
		if (key == null) {
			h.connect.close();
			throw error(h.connect.getErrorCode(), "get key fail [" + database + "." + owner + "."
					+ table + "." + column + "]");
		}
		// A key that does not decode throws here, before the handle is stored.
		h.kf = decodeKey(key);

		// The handle becomes visible to other threads only after its key is in place, so no caller
		// ever sees a handle with a null kf.
		lastId++;
		handles.put(lastId, h);
		return lastId;
	}

	private static XdspHandle handle(int handle) throws XdspException {
		XdspHandle h = handles.get(handle);
		if (h == null) {
			throw new XdspException("unknown handle " + handle);
		}
		return h;
	}

	private static byte[] syncRequest(int handle, int command, byte[] data) throws XdspException {
		XdspHandle h = handle(handle);

		// Locking on the handle keeps a close, a reconnect and a request on one handle from
		// interleaving, while different handles run in parallel.
		synchronized (h) {
			if (h.closed) {
				// The same BatchSyncConnect object that batch_close closed is reconnected; if that
				// fails the flag stays set and the next call tries again.
				int ret = h.connect.connect();
				if (ret != 0) {
					throw error(ret, "reconnect fail, handle " + handle);
				}
				h.closed = false;
			}
			// The column's dbmid stored on the connection is used, so callers pass only the handle
			// and the data.
			byte[] result = h.connect.request(command, h.connect.dbmid, data, 0);
			if (result == null) {
				throw error(h.connect.getErrorCode(), "request fail, command " + command);
			}
			return result;
		}
	}

	public static void batch_close(int handle) throws XdspException {
		XdspHandle h = handle(handle);

		synchronized (h) {
			// Closes only the server connection; kf stays, so batch calls on this handle keep
			// working with the stored key after a close.
			h.connect.close();
			h.closed = true;
		}
	}

	public static void sync_close(int handle) throws XdspException {
		// All four close methods end the same way, whichever connect or comp method the handle was
		// used with.
		batch_close(handle);
	}

	public static void comp_batch_close(int handle) throws XdspException {
		batch_close(handle);
	}

	public static void comp_sync_close(int handle) throws XdspException {
		batch_close(handle);
	}

	public static int batch_connect_multi(String pool, String database, String owner, String table,
			String column) throws XdspException {
		// Uses the manager already set up; the multi2 forms below set it up from a properties file
		// first.
		return manager(XdspConnectionManager.getInstance()).getBatchConnectHandle(pool, database, owner, table, column);
	}

	public static int sync_connect_multi(String pool, String database, String owner, String table,
			String column) throws XdspException {
		return manager(XdspConnectionManager.getInstance()).getSyncConnectHandle(pool, database, owner, table, column);
	}

	public static int batch_connect_multi2(String propertiesFile, String pool, String database, String owner,
			String table, String column) throws XdspException {
		return manager(XdspConnectionManager.getInstance(propertiesFile)).getBatchConnectHandle(pool, database,
				owner, table, column);
	}

	public static int sync_connect_multi2(String propertiesFile, String pool, String database, String owner,
			String table, String column) throws XdspException {
		return manager(XdspConnectionManager.getInstance(propertiesFile)).getSyncConnectHandle(pool, database,
				owner, table, column);
	}

	//===============================================
	// batch: local crypto with the handle's key

	public static byte[] batch_encrypt(int handle, byte[] data) throws XdspException {
		// No server contact and no closed check: the work is done by encryptData with the key
		// fetched at open.
		return encryptData(handle(handle).kf, data);
	}

	public static byte[] batch_decrypt(int handle, byte[] data) throws XdspException {
		return decryptData(handle(handle).kf, data);
	}

	public static String batch_encrypt64(int handle, byte[] data) throws XdspException {
		// Base64 output is ASCII, so the default charset and the encoding overload below give the
		// same text for ASCII-compatible charsets.
		return new String(Base64.encode(batch_encrypt(handle, data)));
	}

	public static String batch_encrypt64(int handle, byte[] data, String encoding)
			throws XdspException, UnsupportedEncodingException {
		return new String(Base64.encode(batch_encrypt(handle, data)), encoding);
	}

	public static byte[] batch_decrypt64(int handle, String data) throws XdspException {
		// Decoding the text before decryption means the key-id prefix added by encryptData is back
		// in place for decryptData to skip.
		return batch_decrypt(handle, Base64.decode(data));
	}

	public static byte[] batch_decrypt64(int handle, String data, String encoding)
			throws XdspException, UnsupportedEncodingException {
		return batch_decrypt(handle, Base64.decode(data.getBytes(encoding)));
	}

	//===============================================
	// sync: crypto by the server over the handle's connection

	public static byte[] sync_encrypt(int handle, byte[] data) throws XdspException {
		return syncRequest(handle, Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT, data);
	}

	public static byte[] sync_decrypt(int handle, byte[] data) throws XdspException {
		return syncRequest(handle, Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT, data);
	}

	public static String sync_encrypt64(int handle, byte[] data) throws XdspException {
		return new String(syncRequest(handle, Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT64, data));
	}

	public static String sync_encrypt64(int handle, byte[] data, String encoding)
			throws XdspException, UnsupportedEncodingException {
		return new String(syncRequest(handle, Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT64, data), encoding);
	}

	public static byte[] sync_decrypt64(int handle, String data) throws XdspException {
		return syncRequest(handle, Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT64, data.getBytes());
	}

	public static byte[] sync_decrypt64(int handle, String data, String encoding)
			throws XdspException, UnsupportedEncodingException {
		return syncRequest(handle, Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT64, data.getBytes(encoding));
	}

	//===============================================
	// comp: Deflate before encrypting, Inflate after decrypting

	public static String comp_batch_encrypt64(int handle, byte[] data) throws XdspException {
		// Compression has to come before encryption because cipher text does not shrink; for
		// example 200 equal bytes deflate to a few bytes and then take a single encrypted block.
		return batch_encrypt64(handle, deflate(data));
	}

	public static byte[] comp_batch_decrypt64(int handle, String data) throws XdspException {
		// The reverse order: decrypt first, then inflate the result back to the original bytes.
		return inflate(batch_decrypt64(handle, data));
	}

	public static String comp_sync_encrypt64(int handle, byte[] data) throws XdspException {
		return sync_encrypt64(handle, deflate(data));
	}

	public static byte[] comp_sync_decrypt64(int handle, String data) throws XdspException {
		return inflate(sync_decrypt64(handle, data));
	}

	private static byte[] deflate(byte[] data) throws XdspException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DeflaterOutputStream deflater = new DeflaterOutputStream(out);
			deflater.write(data);
			// close() finishes the Deflate stream and writes its last bytes into out; reading out
			// before this would give an incomplete stream.
			deflater.close();
		} catch (IOException e) {
			throw new XdspException(e.toString());
		}
		return out.toByteArray();
	}

	private static byte[] inflate(byte[] data) throws XdspException {
		try {
			// Input that is not Deflate data makes the stream throw an IOException, which is
			// rethrown as XdspException.
			return new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
		} catch (IOException e) {
			throw new XdspException(e.toString());
		}
	}

	//===============================================
	// key file (KF) and data format: 2-byte key id, then the cipher text

	private static XdspKF decodeKey(byte[] key) throws XdspException {
		XdspKF kf = BatchSyncConnect.XDSP_KF_Decode(new ByteArrayInputStream(key));
		// Decode failures come back as an error code inside the returned key object, not as an
		// exception, so the code must be checked here.
		if (kf.getError_code() != 0) {
			throw new XdspException(kf.getError_code(), "key decode fail");
		}
		return kf;
	}

	/**
	 * Maps the KF cipher, mode and padding ids to a JCE transformation.
	 */
	private static String transformation(XdspKF kf) throws XdspException {
		String alg = null;
		String mode = null;
		String padding = null;

		// Each of the three ids is mapped on its own; for example AES with CBC and RFC1423 gives
		// "AES/CBC/PKCS5Padding", and any unmapped id leaves a null that throws below.
		switch (kf.getEnc_algid()) {
		case Constants.Xdsp_Type.XDSP_CONST_CIPHERID_AES : alg = "AES"; break;
		default : break;
		}
		switch (kf.getOp_mode()) {
		case Constants.Xdsp_Type.XDSP_CONST_MODEID_CBC : mode = "CBC"; break;
		case Constants.Xdsp_Type.XDSP_CONST_MODEID_CFB : mode = "CFB"; break;
		case Constants.Xdsp_Type.XDSP_CONST_MODEID_OFB : mode = "OFB"; break;
		default : break;
		}
		switch (kf.getPd_mode()) {
		case Constants.Xdsp_Type.XDSP_CONST_PADDINGID_NO : padding = "NoPadding"; break;
		case Constants.Xdsp_Type.XDSP_CONST_PADDINGID_RFC1423 : padding = "PKCS5Padding"; break;
		default : break;
		}
		if (alg == null || mode == null || padding == null) {
			throw new XdspException("unsupported key [cipher: " + kf.getEnc_algid() + "] [mode: "
					+ kf.getOp_mode() + "] [padding: " + kf.getPd_mode() + "]");
		}
		return alg + "/" + mode + "/" + padding;
	}

	private static byte[] crypt(XdspKF kf, int mode, byte[] data, int offset) throws XdspException {
		String transformation = transformation(kf);
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			// A new Cipher is built per call, so no cipher state is shared between threads; key
			// and IV both come from the key object.
			cipher.init(mode, new SecretKeySpec(kf.getKey(), "AES"), new IvParameterSpec(kf.getIv()));
			// The first offset bytes are skipped: 0 for encryption, 2 for decryption to pass over
			// the key id; whatever the cipher throws, including for an array shorter than the
			// offset, becomes an XdspException.
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (Exception e) {
			throw new XdspException(e.toString());
		}
	}

	private static byte[] encryptData(XdspKF kf, byte[] plain) throws XdspException {
		byte[] cipher = crypt(kf, Cipher.ENCRYPT_MODE, plain, 0);
		byte[] data = new byte[cipher.length + 2];

		// The key id is stored as two bytes, high byte first; for example id 259 (0x0103) gives
		// 0x01 then 0x03, and only the low 16 bits of the id are kept.
		data[0] = (byte) (kf.getKey_id() >> 8);
		data[1] = (byte) kf.getKey_id();
		System.arraycopy(cipher, 0, data, 2, cipher.length);
		return data;
	}

	private static byte[] decryptData(XdspKF kf, byte[] data) throws XdspException {
		// The two id bytes are skipped without comparing them to this key's id, so decryption
		// always uses the key passed in.
		return crypt(kf, Cipher.DECRYPT_MODE, data, 2);
	}

	/**
	 * content_type=cipher: conf_file is the pool file encrypted with the key in key_file.
	 */
	public static byte[] decrypt_conf(String conf_file, String key_file) throws XdspException, IOException {
		// The key file is decoded like a key from the server, and the settings file uses the same
		// layout, two id bytes then cipher text.
		XdspKF kf = decodeKey(XdspUtil.readFile(key_file));
		return decryptData(kf, XdspUtil.readFile(conf_file));
	}

	//===============================================
	// hash

	public static String hash64(int algid, byte[] data) throws XdspException {
		Digest digest = null;

		switch (algid) {
		case Constants.Xdsp_Type.XDSP_CONST_MAC_ALGID_MD5 : digest = new MD5Digest(); break;
		case Constants.Xdsp_Type.XDSP_CONST_MAC_ALGID_SHA1 : digest = new SHA1Digest(); break;
		case Constants.Xdsp_Type.XDSP_CONST_MAC_ALGID_RIPEMD160 : digest = new RIPEMD160Digest(); break;
		case Constants.Xdsp_Type.XDSP_CONST_MAC_ALGID_SHA256 : digest = new SHA256Digest(); break;
		case Constants.Xdsp_Type.XDSP_CONST_MAC_ALGID_SHA384 : digest = new SHA384Digest(); break;
		case Constants.Xdsp_Type.XDSP_CONST_MAC_ALGID_SHA512 : digest = new SHA512Digest(); break;
		// CRC32 needs no Digest object: its 32-bit value is written as 4 bytes, high byte first,
		// and Base64 of 4 bytes is always 8 characters.
		case Constants.Xdsp_Type.XDSP_CONST_MAC_ALGID_CRC32 :
			CRC32 crc = new CRC32();
			crc.update(data);
			return new String(Base64.encode(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()));
		default :
			throw new XdspException("unsupported hash algorithm id " + algid);
		}
		// The output length follows the algorithm; for example SHA-256 gives 32 bytes, which
		// Base64 turns into 44 characters.
		byte[] result = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(result, 0);
		return new String(Base64.encode(result));
	}

	//===============================================
	// file: the binary file header of xdb_pure, then 1024-byte blocks, each encrypted on its own

	public static int sync_fileencrypt(int handle, String src, String dest, int verify)
			throws XdspException, IOException {
		return cryptFile(handle, src, dest, verify, true);
	}

	public static int sync_filedecrypt(int handle, String src, String dest, int verify)
			throws XdspException, IOException {
		return cryptFile(handle, src, dest, verify, false);
	}

	/**
	 * 0 success, -1 not an encrypted file (decrypt), -2 same source and destination, -4 open
	 * fail, -5 read/write error, -6 the verify pass could not run, -7 the verify did not match.
	 */
	private static int cryptFile(int handle, String src, String dest, int verify, boolean encrypt)
			throws XdspException, IOException {
		// Canonical paths catch one file written two ways, such as "./a.txt" and "a.txt"; opening
		// the destination for writing would empty the source before it is read.
		if (new File(src).getCanonicalPath().equals(new File(dest).getCanonicalPath())) {
			return -2;
		}
		int ret = cryptFile(handle, src, dest, encrypt);

		// Only verify == 1 turns the check on; any other value skips it.
		if (ret == 0 && verify == 1) {
			File check = File.createTempFile("xdsp_verify", ".tmp");
			try {
				// The check runs the opposite direction on dest into a temp file; for a decrypt
				// this means re-encrypting, so -7 follows unless that re-encryption gives back
				// exactly the source bytes.
				if (cryptFile(handle, dest, check.getPath(), !encrypt) != 0) {
					return -6;
				}
				if (!Arrays.equals(Files.readAllBytes(check.toPath()), Files.readAllBytes(new File(src).toPath()))) {
					return -7;
				}
			} finally {
				// The temp file is deleted on every path out, including the early -6 and -7
				// returns.
				check.delete();
			}
		}
		return ret;
	}

	private static int cryptFile(int handle, String src, String dest, boolean encrypt) throws XdspException {
		// Built the same way as in isEncryptFile, so both agree on which bytes mark an encrypted
		// file.
		byte[] header = new String(xdb_pure.binHeader).getBytes();
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
		} catch (FileNotFoundException e) {
			// If src could not be opened, in is still null and closeQuietly skips it; if dest
			// failed, the opened src is closed.
			closeQuietly(in);
			return -4;
		}
		try {
			if (encrypt) {
				out.write(header);
			}
			else if (!Arrays.equals(in.readNBytes(header.length), header)) {
				return -1;
			}
			byte[] block = null;
			// An empty read means end of file; the last block may be short. Encryption reads
			// 1024-byte blocks and decryption 1042-byte blocks, so decryption relies on every
			// encrypted block but the last having been written at exactly 1042 bytes.
			while ((block = in.readNBytes(encrypt ? 1024 : 1042)).length > 0) {
				// Each block is a separate server request over the handle; an XdspException from
				// it is not caught here and leaves the method after the finally block closes both
				// streams.
				out.write(encrypt ? sync_encrypt(handle, block) : sync_decrypt(handle, block));
			}
		} catch (IOException e) {
			// Only I/O errors become -5; server errors are thrown rather than returned as a code.
			return -5;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return 0;
	}

	/**
	 * Used where a close error cannot change the result already decided.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * 1 for a file that starts with the encrypted binary file header, else 0.
	 */
	public static int isEncryptFile(String path) throws IOException {
		byte[] header = new String(xdb_pure.binHeader).getBytes();
		InputStream in = new FileInputStream(path);

		try {
			// A missing file throws FileNotFoundException; a short or different file gives 0.
			return Arrays.equals(in.readNBytes(header.length), header) ? 1 : 0;
		} finally {
			in.close();
		}
	}

	//===============================================
	// settings and log

	/**
	 * Keeps the log path and the log switch of xdsp_pool.properties for log().
	 */
	public static int get_properties(String conf_file, String key_file, String content_type, String update_time,
			String encrypt_switch, String log_path, String log_switch, String data_path, String sync_switch,
			String key_index) {
		logPath = log_path;
		logSwitch = log_switch;
		// Always returns 0, whatever values it is given.
		return 0;
	}

	public static String get_source_revision() {
		return "XDSP API source revision " + XdspVersion.getVersion();
	}

	/**
	 * log path의 xdsp_api_yyyyMMdd.log에 한 줄 추가 (log switch가 on일 때)
	 */
	public void log(int level, String msg) {
		// The match is exact and case-sensitive, so "ON" or a null switch turn logging off.
		if (!"on".equals(logSwitch)) {
			return;
		}
		// The file name changes with the local date, so each day gets its own file.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// If the folder cannot be made, the FileWriter below fails and the error goes to standard
		// error instead of throwing.
		new File(logPath).mkdirs();
		try {
			// Opened in append mode and closed after each line, so no file stays open between
			// calls.
			PrintWriter out = new PrintWriter(new FileWriter(logPath + File.separator + "xdsp_api_" + today + ".log", true));
			out.println(new Date() + " [" + level + "]: " + msg);
			out.close();
		} catch (IOException e) {
			System.err.println("Can't open the log file, " + logPath + " [ERROR REASON: " + e.toString() + "]");
		}
	}

	/**
	 * text의 character set; null이나 ""이면 EUC-KR
	 */
	public void setLangSet(String langSet) {
		this.langSet = langSet;
	}

	public String getLangSet() {
		// An empty string counts as unset, like null.
		if (langSet == null || langSet.equals("")) {
			return "EUC-KR";
		}
		return langSet;
	}

	public String bytesToHex(byte[] bytes) {
		StringBuffer out = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble is masked after the shift so the sign bits of a negative byte drop
			// out; for example 0xAF gives 0xA and 0xF, printed as "AF".
			out.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0x0F, 16)));
			out.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0x0F, 16)));
		}
		return out.toString();
	}

	public String current_encoding() {
		// Reports the JVM's default charset, the one the no-encoding String conversions in this
		// class use.
		return Charset.defaultCharset().name();
	}
}
