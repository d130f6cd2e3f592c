package com.nortevia.xdbe;

import java.io.UnsupportedEncodingException;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspBatchStream
 * 
 * <b>Overview:</b> 
 * Batch stream 단위로 DB Server의 Cryption Engine에 대한 제어 클래스
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | public | getInstance                | XdspBatchStream | XdspBatchStream return 								                   |
 * | public | encrypt                    | byte[]        | Encrypt data											                               |
 * | public | decrypt                    | byte[]        | Decrypt data											                               |
 * | public | encrypt64                  | String        | Encrypt data by Base64 형식으로 return		                              |
 * | public | decrypt64                  | byte[]        | Decrypt data by Base64 형식의 data에 대한 decrypt                       |
 * | public | close                      | void          | Batch close											                               |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * ..
 * </pre> 
 */
public class XdspBatchStream {
	
	/**
	 * @uml.property  name="pool_name"
	 */
	String pool_name;
	/**
	 * @uml.property  name="handle"
	 */
	int handle;
	/**
	 * Set true by the first getInstance and never reset in this class; getInstance proceeds the
	 * same whether or not it was already true.
	 */
	public static boolean initialized = false;
	
	/**
	 * Private, so instances come only from getInstance, which supplies the batch handle.
	 */
	private XdspBatchStream(String pool_name, int handle) {
		this.pool_name = pool_name;
		this.handle = handle;
	}
	
	/**
	 * pool 이름, database, owner, table, 컬럼이름을 통해 XdspBatchStream 는 반환
	 * 
	 * @param pool_name pool 이름
	 * @param database database name
	 * @param owner owner name
	 * @param table table name
	 * @param column column name
	 * @return XdspBatchStream
	 * @throws XdspException XdspException
	 */
	public static XdspBatchStream getInstance(String pool_name, String database, String owner, String table, String column) throws XdspException {
		
		if(!initialized) {
			initialized = true;
		}
		
		XdspBatchContext batch_context = null;
		
		// A missing manager or context throws instead of returning null, so every returned stream
		// holds a handle from a non-null context.
		XdspConnectionManager conn_manager = XdspConnectionManager.getInstance();
		
		if(conn_manager == null) {
			throw new XdspException("Can not get Connection Manager");
		}
		batch_context = conn_manager.createBatchContext(pool_name, database, owner, table, column);
	
		if(batch_context == null) {
			throw new XdspException("Can not create batch context, check pool name or log file");
		}
		
		// The caller's pool_name is stored, not the context's completePoolName.
		return new XdspBatchStream(pool_name, batch_context.getHandle());
	}
	
	
	/**
	 * Encrypt data
	 * 
	 * @param data 입력 데이터
	 * @return encrypted data
	 * @throws XdspException atcrypt operation error
	 */
	public byte[] encrypt(byte[] data) throws XdspException {
		byte[] result = null;
		
		try {
			result = XdspNative.batch_encrypt(handle, data);
		} catch (XdspIOException xdspioexception) {
				// The API code survives, but getLocalizedMessage already holds formatted text, so
				// code 7 with reason "x" is rethrown as "[API_ERROR CODE: 7] [REASON: [API_ERROR
				// CODE: 7] [REASON: x]]".
				throw new XdspException(xdspioexception.getAPIErrorCode(), xdspioexception.getLocalizedMessage());
		} catch (XdspServerNotAvailableException xdspnae) {
			throw new XdspException(xdspnae.getServerErrorCode(), xdspnae.getLocalizedMessage());
		} catch (Exception e) {
			// Catch-all, including runtime exceptions: the cause is dropped and only its message
			// survives, with code -1.
			throw new XdspException(e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Decrypt data
	 * 
	 * @param data 입력 데이터
	 * @return decrypted data
	 * @throws XdspException atcrypt operation error
	 */
	public byte[] decrypt(byte[] data) throws XdspException {
		byte[] result = null;
		
		try {
			result = XdspNative.batch_decrypt(handle, data);
		} catch (XdspIOException xdspioexception) {
				throw new XdspException(xdspioexception.getAPIErrorCode(), xdspioexception.getLocalizedMessage());
		} catch (XdspServerNotAvailableException xdspnae) {
			throw new XdspException(xdspnae.getServerErrorCode(), xdspnae.getLocalizedMessage());
		} catch (Exception e) {
			throw new XdspException(e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Encrypt data by Base64 형식으로 return
	 * 
	 * @param data 입력 데이터
	 * @return encrypted data by Base64 string
	 * @throws XdspException  atcrypt operation error
	 */
	public String encrypt64(byte[] data) throws XdspException {
		String result = null;
		
		try {
			result = XdspNative.batch_encrypt64(handle, data);
		} catch (XdspIOException xdspioexception) {
			throw new XdspException(xdspioexception.getAPIErrorCode(), xdspioexception.getLocalizedMessage());
		} catch (XdspServerNotAvailableException xdspnae) {
			throw new XdspException(xdspnae.getServerErrorCode(), xdspnae.getLocalizedMessage());
		} catch (Exception e) {
			throw new XdspException(e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Encrypt data by Base64 형식으로 return (encoding 지정, 없으면 EUC-KR)
	 * 
	 * @param data 입력 데이터
	 * @param encoding encoding name
	 * @return encrypted data by Base64 string
	 * @throws XdspException  atcrypt operation error
	 * @throws UnsupportedEncodingException UnsupportedEncodingException
	 */
	public String encrypt64(byte[] data, String encoding) throws XdspException, UnsupportedEncodingException{
		String result = null;
		
		// A null or empty encoding falls back to EUC-KR; any other name goes to the native call
		// unchecked here.
		if(encoding == null || encoding.equals("")) encoding = "EUC-KR";
		
		try {
			result = XdspNative.batch_encrypt64(handle, data, encoding);
		} catch (XdspIOException xdspioexception) {
			throw new XdspException(xdspioexception.getAPIErrorCode(), xdspioexception.getLocalizedMessage());
		} catch (XdspServerNotAvailableException xdspnae) {
			throw new XdspException(xdspnae.getServerErrorCode(), xdspnae.getLocalizedMessage());
		} catch (Exception e) {
			throw new XdspException(e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Base64형식의 데이터를 decrypt
	 * 
	 * @param data 입력 데이터
	 * @return decrypted encoded data by base64 
	 * @throws XdspException atcrypt operation error
	 */
	public byte[] decrypt64(String data) throws XdspException {
		byte[] result = null;
		
		try {
			result = XdspNative.batch_decrypt64(handle, data);
		} catch (XdspIOException xdspioexception) {
			throw new XdspException(xdspioexception.getAPIErrorCode(), xdspioexception.getLocalizedMessage());
		} catch (XdspServerNotAvailableException xdspnae) {
			throw new XdspException(xdspnae.getServerErrorCode(), xdspnae.getLocalizedMessage());
		} catch (Exception e) {
			throw new XdspException(e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Base64 decrypt with an explicit character set; mirrors encrypt64(byte[], String), including
	 * the EUC-KR default.
	 */
	public byte[] decrypt64(String data, String encoding) throws XdspException, UnsupportedEncodingException {
		byte[] result = null;
		
		if(encoding == null || encoding.equals("")) encoding = "EUC-KR";
		
		try {
			result = XdspNative.batch_decrypt64(handle, data, encoding);
		} catch (XdspIOException xdspioexception) {
			throw new XdspException(xdspioexception.getAPIErrorCode(), xdspioexception.getLocalizedMessage());
		} catch (XdspServerNotAvailableException xdspnae) {
			throw new XdspException(xdspnae.getServerErrorCode(), xdspnae.getLocalizedMessage());
		} catch (Exception e) {
			throw new XdspException(e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * batch close
	 * 
	 * @throws XdspException atcrypt operation error
	 */
	public void close() throws XdspException {
		// Unlike the other methods, errors from the native close are not rewrapped into
		// XdspException here.
		XdspNative.batch_close(handle);
	}
}
