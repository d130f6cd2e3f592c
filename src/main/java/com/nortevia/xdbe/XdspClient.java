package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspClient
 * 
 * <b>Overview:</b> 
 * Single stream 단위로 DB Server의 Cryption Engine에 대한 제어 클래스
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value  | Description                                                           |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * | public | encrypt                    | byte[]        | Encrypt data                                                          |
 * | public | decrypt                    | byte[]        | Decrypt data                                                          |
 * | public | masking                    | byte[]        | Masking data                                                          |
 * | public | encrypt64                  | String        | Encrypt data by Base64 형식으로 return                                  |
 * | public | decrypt64                  | byte[]        | Decrypt data by Base64 형식의 data에 대한 decrypt                       |
 * | public | masking64                  | byte[]        | Masking data by Base64                                                |
 * +--------+----------------------------+---------------+-----------------------------------------------------------------------+
 * ..
 * </pre> 
 */
public class XdspClient {
	
	/**
	 * @uml.property  name="pool_name"
	 */
	String pool_name;
	
	/**
	 * The name is not checked here; it is resolved on every operation, so an unknown name fails
	 * only on the first call.
	 */
	public XdspClient(String pool_name) {
		this.pool_name = pool_name;
	}

	
	/**
	 * Encrypt data
	 * 
	 * @param database database name
	 * @param owner owner name
	 * @param table table name
	 * @param column column name
	 * @param data 입력 데이터
	 * @return encrypted data
	 * @throws XdspException  atcrypt operation error
	 */
	public byte[] encrypt(String database, String owner, String table, String column, byte[] data) throws XdspException {
		// Each call borrows one connection context, runs a single statement and hands the context
		// back. Caught failures are printed and swallowed, so the method returns null instead of
		// throwing; only a missing manager or context throws.
		XdspConnection connection = null;
		XdspConnectionContext conn_context = null;
		XdspConnectionManager conn_manager = null;
		byte[] result = null;
		boolean toRetry = true;

		// toRetry is cleared in finally, so the body runs exactly once whatever happens.
		while (toRetry) {
			connection = null;
			conn_context = null;
			conn_manager = null;
			result = null;
			
			// The manager is fetched on every call rather than kept in the client.
			conn_manager = XdspConnectionManager.getInstance();
			
			if(conn_manager == null) {
				throw new XdspException("Can not get Connection Manager");
			}
			conn_context = conn_manager.getConnectionContext(pool_name);
		
			// A null context means the pool name did not resolve; this is thrown, not swallowed
			// like the errors below.
			if(conn_context == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}
		
			try {
				connection = conn_context.getConnection();
				XdspPreparedStatement stmt = connection.prepareStatement(database, owner, table, column);
				result = stmt.encrypt(data);
			} catch (XdspIOException xdspioexception) {
				// For I/O errors the connection is closed before its pool is released.
				xdspioexception.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspServerNotAvailableException xdspnae) {
				// Server-unavailable errors release the pool but leave the connection open.
				xdspnae.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspException xdspexception) {
				// This catch must follow the XdspIOException one: XdspIOException extends
				// XdspException, and Java rejects a subclass catch placed after its superclass.
				xdspexception.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} finally {
				// Runs on success and failure alike, after any close or release above, so the
				// context is freed even when its connection has just been closed.
				conn_manager.freeConnectionContext(conn_context);				
				toRetry = false;
			}
		}
		// Null here means one of the exceptions above was caught.
		return result;
	}
	
	/**
	 * Decrypt data
	 * 
	 * @param database database name
	 * @param owner onwer name
	 * @param table table name
	 * @param column column name
	 * @param data 입력 데이터
	 * @return decrypted data
	 * @throws XdspException  atcrypt operation error
	 */
	public byte[] decrypt(String database, String owner, String table, String column, byte[] data) throws XdspException {
		// Same single-pass borrow and swallow-to-null handling as encrypt; a null result signals a
		// caught failure.
		XdspConnection connection = null;
		XdspConnectionContext conn_context = null;
		XdspConnectionManager conn_manager = null;
		byte[] result = null;
		boolean toRetry = true;

		while (toRetry) {
			connection = null;
			conn_context = null;
			conn_manager = null;
			result = null;
			
			conn_manager = XdspConnectionManager.getInstance();
			
			if(conn_manager == null) {
				throw new XdspException("Can not get Connection Manager");
			}
			conn_context = conn_manager.getConnectionContext(pool_name);
		
			if(conn_context == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}
		
			try {
				connection = conn_context.getConnection();
				XdspPreparedStatement stmt = connection.prepareStatement(database, owner, table, column);
				result = stmt.decrypt(data);
			} catch (XdspIOException xdspioexception) {
				xdspioexception.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspServerNotAvailableException xdspnae) {
				xdspnae.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspException xdspexception) {
				xdspexception.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} finally {
				conn_manager.freeConnectionContext(conn_context);				
				toRetry = false;
			}
		}
		return result;
	}

	/**
	 * Masking data
	 * 
	 * @param database database name
	 * @param owner owner name
	 * @param table table name
	 * @param column column name
	 * @param data 입력 데이터
	 * @return masked data
	 * @throws XdspException atcrypt operation error
	 */
	public byte[] masking(String database, String owner, String table, String column, byte[] data) throws XdspException {
		// Same connection handling as encrypt; the result is null on any caught failure.
		XdspConnection connection = null;
		XdspConnectionContext conn_context = null;
		XdspConnectionManager conn_manager = null;
		byte[] result = null;
		boolean toRetry = true;

		while (toRetry) {
			connection = null;
			conn_context = null;
			conn_manager = null;
			result = null;
			
			conn_manager = XdspConnectionManager.getInstance();
			
			if(conn_manager == null) {
				throw new XdspException("Can not get Connection Manager");
			}
			conn_context = conn_manager.getConnectionContext(pool_name);
		
			if(conn_context == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}
		
			try {
				connection = conn_context.getConnection();
				XdspPreparedStatement stmt = connection.prepareStatement(database, owner, table, column);
				result = stmt.masking(data);
			} catch (XdspIOException xdspioexception) {
				xdspioexception.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspServerNotAvailableException xdspnae) {
				xdspnae.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspException xdspexception) {
				xdspexception.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} finally {
				conn_manager.freeConnectionContext(conn_context);				
				toRetry = false;
			}
		}
		return result;
	}

	/**
	 * Encrypt data by Base64 형식으로 return
	 * 
	 * @param database database name
	 * @param owner onwer name
	 * @param table table name
	 * @param column column name
	 * @param data 입력 데이터
	 * @return encrypted data by base64 string
	 * @throws XdspException atcrypt operation error
	 */
	public String encrypt64(String database, String owner, String table, String column, byte[] data) throws XdspException {
		// Base64 text variant with the same handling as encrypt; null on any caught failure.
		XdspConnection connection = null;
		XdspConnectionContext conn_context = null;
		XdspConnectionManager conn_manager = null;
		String result = null;
		boolean toRetry = true;

		while (toRetry) {
			connection = null;
			conn_context = null;
			conn_manager = null;
			result = null;
			
			conn_manager = XdspConnectionManager.getInstance();
			
			if(conn_manager == null) {
				throw new XdspException("Can not get Connection Manager");
			}
			conn_context = conn_manager.getConnectionContext(pool_name);
		
			if(conn_context == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}
		
			try {
				connection = conn_context.getConnection();
				XdspPreparedStatement stmt = connection.prepareStatement(database, owner, table, column);
				result = stmt.encrypt64(data);
			} catch (XdspIOException xdspioexception) {
				xdspioexception.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspServerNotAvailableException xdspnae) {
				xdspnae.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspException xdspexception) {
				xdspexception.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} finally {
				conn_manager.freeConnectionContext(conn_context);				
				toRetry = false;
			}
		}
		return result;
	}
		
	/**
	 * Base64형식의 데이터를 decrypt
	 * 
	 * @param database database name 
	 * @param owner onwer name
	 * @param table table name
	 * @param column column name
	 * @param data 입력 데이터 
	 * @return decrypted encoded data by base64
	 * @throws XdspException atcrypt operation error
	 */
	public byte[] decrypt64(String database, String owner, String table, String column, String data) throws XdspException {
		// Takes Base64 text; same single-pass handling, returning null on any caught failure.
		XdspConnection connection = null;
		XdspConnectionContext conn_context = null;
		XdspConnectionManager conn_manager = null;
		byte[] result = null;
		boolean toRetry = true;

		while (toRetry) {
			connection = null;
			conn_context = null;
			conn_manager = null;
			result = null;
			
			conn_manager = XdspConnectionManager.getInstance();
			
			if(conn_manager == null) {
				throw new XdspException("Can not get Connection Manager");
			}
			conn_context = conn_manager.getConnectionContext(pool_name);
		
			if(conn_context == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}
		
			try {
				connection = conn_context.getConnection();
				XdspPreparedStatement stmt = connection.prepareStatement(database, owner, table, column);
				result = stmt.decrypt64(data);
			} catch (XdspIOException xdspioexception) {
				xdspioexception.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspServerNotAvailableException xdspnae) {
				xdspnae.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspException xdspexception) {
				xdspexception.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} finally {
				conn_manager.freeConnectionContext(conn_context);				
				toRetry = false;
			}
		}
		return result;
	}
	
	/**
	 * Masking data by Base64
	 * 
	 * @param database database name
	 * @param owner owner name
	 * @param table table name
	 * @param column column name
	 * @param data 입력 데이터
	 * @return masked data by base64 string
	 * @throws XdspException  atcrypt operation error
	 */
	public byte[] masking64(String database, String owner, String table, String column, String data) throws XdspException {
		// Same connection handling as the other operations; null on any caught failure.
		XdspConnection connection = null;
		XdspConnectionContext conn_context = null;
		XdspConnectionManager conn_manager = null;
		byte[] result = null;
		boolean toRetry = true;

		while (toRetry) {
			connection = null;
			conn_context = null;
			conn_manager = null;
			result = null;
			
			conn_manager = XdspConnectionManager.getInstance();
			
			if(conn_manager == null) {
				throw new XdspException("Can not get Connection Manager");
			}
			conn_context = conn_manager.getConnectionContext(pool_name);
		
			if(conn_context == null) {
				throw new XdspException("Can not get Connection From Pool, check pool name or log file");
			}
		
			try {
				connection = conn_context.getConnection();
				XdspPreparedStatement stmt = connection.prepareStatement(database, owner, table, column);
				result = stmt.masking64(data);
			} catch (XdspIOException xdspioexception) {
				xdspioexception.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspServerNotAvailableException xdspnae) {
				xdspnae.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
			} catch (XdspException xdspexception) {
				xdspexception.printStackTrace();
				conn_manager.releasePool(conn_context.completePoolName);
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
				connection.close();
				conn_manager.releasePool(conn_context.completePoolName);
			} finally {
				conn_manager.freeConnectionContext(conn_context);				
				toRetry = false;
			}
		}
		return result;
	}
}
