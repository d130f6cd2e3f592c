/*
 * Keeps one process-wide manager that builds named server pools from a settings file and hands out
 * connections or native batch and sync handles, falling back from one pool to the next. init or
 * init(location) reads the settings, passes the native options to XdspNative, and loads the pool
 * definitions, decrypting them when content_type is cipher. createPools then builds one
 * XdspConnectionPool and one daemon XdspHealthChecker for each property ending in .ip. Callers
 * give a base name, and the lookup methods try name.primary, name.secondary and so on in order,
 * skipping pools marked unavailable. A pool marks itself unavailable when it still cannot connect
 * after faultNo retries while nothing is checked out. Its health checker marks it available again
 * once a probe connection succeeds.
 */
package com.nortevia.xdbe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * <h4>병렬 서버(Pool)정보를 가지고 있다가 데이타 전송을 위한 연결 방법을 제공함.</h4>
 */
public class XdspConnectionManager {
	/**
	 * log level 0, fatal
	 */
	private static final int LOG_LEVEL_FATAL = 0;
	/**
	 * log level 1, warning
	 */
	private static final int LOG_LEVEL_WARNING = 1;
	/**
	 * log level 2, information
	 */
	private static final int LOG_LEVEL_INFO =2;
	/**
	 * log level 3, trace
	 */
	private static final int LOG_LEVEL_TRACE =3;
	/**
	 * log level 4, debug
	 */
	private static final int LOG_LEVEL_DEBUG =4;

	/**
	 * Name used when log_file is absent; log() inserts the day before the extension, so this
	 * becomes XdspConnectionManager_yyyyMMdd.log under xdsp_logpath.
	 */
	private static final String DEFAULT_LOG_FILE_NAME = "XdspConnectionManager.log";
	/**
	 * The single shared manager. It stays null while construction fails, so a later getInstance
	 * call runs init again.
	 */
	private static XdspConnectionManager instance = null;
	/**
	 * File-name part of the log path, from log_file; log() joins it to xdsp_logpath with the
	 * platform separator.
	 */
	private String logFilePath = null;
	/**
	 * Log directory taken from xdsp_log_path; log() creates it when it is not already a directory.
	 */
	private String xdsp_logpath = null;
	/**
	 * Messages whose level number is above this are dropped: with 2, FATAL, WARNING and INFO are
	 * written and TRACE and DEBUG are not.
	 */
	private int logLevel;
	/**
	 * Keyed by the full pool name, the property prefix before .ip, for example db.primary; lookups
	 * use base name plus suffix.
	 */
	private Hashtable<String, XdspConnectionPool> pools = new Hashtable<String, XdspConnectionPool>();
	/**
	 * One checker for each entry in pools, under the same key; release() stops each of them.
	 */
	private Hashtable<String, XdspHealthChecker> checkers = new Hashtable<String, XdspHealthChecker>();


	/**
	 * GetInstance XdspConnectionManager(SingleTon Pattern)전용 프로세서
	 * @return 객체
	 */
	public static synchronized XdspConnectionManager getInstance() {
		// Builds the manager from the classpath resource /xdsp_pool.properties on the first call;
		// later calls return the existing manager, however it was built. An exception from the
		// constructor, including an init failure, is swallowed and null is returned.
		try {
			if (instance == null)
			{
				instance = new XdspConnectionManager();
			}
		} catch (Exception ex) {
			instance = null;
		}
		return instance;
	}

	/**
	 * 환경설정 파일로 XdspConnectionManager 객체를 가져옴.
	 * @param config 환경설정 파일
	 * @return 객체
	 */
	public static synchronized XdspConnectionManager getInstance(String config) {
		// config is a file system path read by init(location), and it is used only when no manager
		// exists yet; otherwise it is ignored and the existing instance is returned.
		try {
			if (instance == null)
			{
				instance = new XdspConnectionManager(config);
			}
		} catch (Exception ex) {
			instance = null;
		}
		return instance;
	}


	/**
	 * Same effect as getInstance(): builds from the classpath resource on the first call only.
	 */
	public static synchronized XdspConnectionManager propertyInitialize() {
		try {
			if (instance == null)
			{
				instance = new XdspConnectionManager();
			}
		} catch (Exception ex) {
			instance = null;
		}
		return instance;
	}

	/**
	 * None of the ten arguments is used; the manager is built from the classpath resource exactly
	 * as getInstance() does.
	 */
	public static synchronized XdspConnectionManager getInstance(String config, String ip, String user,String password,
	String passwordFile, int port, int timeout, int bufferSize, long fileSize, int flag) {
		try {
			if (instance == null)
			{
				instance = new XdspConnectionManager();
			}
		} catch (Exception ex) {
			instance = null;
		}
		return instance;
	}


	/**
	 * 디폴트 생성자
	 * @throws Exception
	 */
	private XdspConnectionManager() throws Exception {
		// init returns 0 on success and -1 on failure; the exception makes getInstance leave
		// instance null.
		int ret = this.init();

		if (ret != 0) {
			throw new Exception("XdspConnectionManager init fail");
		}
	}

	/**
	 * XdspConnectionManager 생성자
	 * @param config 환경설정
	 * @throws Exception
	 */
	private XdspConnectionManager(String config) throws Exception {
		// Same as the default constructor, but the settings come from the given file path instead
		// of the classpath.
		int ret = this.init(config);

		if (ret != 0) {
			throw new Exception("XdspConnectionManager init fail");
		}
	}

	/**
	 * 로그레벨 설정. 로그레벨 우선순위<br>
     * LOG_LEVEL_FATAL = 0; LOG_LEVEL_WARNING = 1; <br>
	 * LOG_LEVEL_INFO = 2; LOG_LEVEL_TRACE = 3; LOG_LEVEL_DEBUG = 4;<br>
	 * @param logLevel 로그레벨
	 */
	void setLogLevel(int logLevel) {
		// Takes effect on the next log call and has no range check: a negative value suppresses
		// even FATAL messages, and 4 or more also prints stack traces in log(level, e, msg).
		this.logLevel = logLevel;
	}

	/**
	 * getConnectionContext 를 이용해서 얻은 connection context를 반환함.
	 * @param context XdspConnectionContext
	 */
	public void freeConnectionContext(XdspConnectionContext context) {
		// The context holds the full name of the pool that served it, such as db.secondary, so the
		// connection goes back to that same pool's free list.
		String name = context.getCompletePoolName();
		XdspConnection connection = context.getConnection();
		XdspConnectionPool pool = pools.get(name);
		if (pool != null) {
			pool.freeConnection(connection);
		}
		else {
			log(LOG_LEVEL_WARNING, "Can not found pool name, " + name
					+ " in XdspConnectionManager.freeConnectionContext()");
		}
	}

	/**
	 * 모든 풀에 대해 해당 데이타베이스/스키마/테이블/컬럼의 커넥션을 반환함.
	 * @param database 암호화데이터 처리를 위한 데이타베이스명
	 * @param owner 암호화데이터 처리를 위한 데이타베이스 스키마명
	 * @param table 암호화데이터 처리를 위한 데이타베이스 데이터베이스 테이블명
	 * @param column 암호화데이터 처리를 위한 데이타베이스 데이터베이스 컬럼명
	 * @exception XdspException 다양한 에러가 모아서 발생함.
	 */
	public void freeConnection(String database, String owner, String table, String column) throws XdspException {
		// Every pool is asked, whatever its base name; each one only searches its fast list for
		// these four names and wakes one waiting thread.
		Enumeration<XdspConnectionPool> enumComp = pools.elements();
		XdspConnectionPool pool = null;
		while (enumComp.hasMoreElements()) {
			pool = enumComp.nextElement();
			pool.freeConnection(database, owner, table, column);
		}
	}


	/**
	 * context의 풀에 해당 데이타베이스/스키마/테이블/컬럼의 커넥션을 반환함.
	 * @param context XdspBatchContext
	 * @param database 암호화데이터 처리를 위한 데이타베이스명
	 * @param owner 암호화데이터 처리를 위한 데이타베이스 스키마명
	 * @param table 암호화데이터 처리를 위한 데이타베이스 데이터베이스 테이블명
	 * @param column 암호화데이터 처리를 위한 데이타베이스 데이터베이스 컬럼명
	 * @exception XdspException 다양한 에러가 모아서 발생함.
	 */
	public void freeConnection(XdspBatchContext context, String database, String owner, String table, String column)
		throws XdspException {
		// Only the pool recorded in the batch context is touched, again by its full name.
		String name = context.getCompletePoolName();
		XdspConnectionPool pool = pools.get(name);

		if (pool != null) {
			pool.freeConnection(database, owner, table, column);
		}
		else {
			log(LOG_LEVEL_WARNING, "Can not found pool name, " + name
					+ " in XdspConnectionManager.freeConnectionContext()");
		}
	}

	/**
	 * 사용한 커넥션을 반환할 때 사용.
	 * @param name 커넥션풀 명
	 * @param connection XdspConnection
	 */
	public synchronized void addFreeConnection(String name, XdspConnection connection) {
		// Synchronized on the manager; createBatchContext and createSyncContext call it while
		// already holding this lock, which works because Java monitors are reentrant.
		XdspConnectionPool pool = pools.get(name);
		if (pool != null) {
			pool.addFreeConnection(connection);
		}
		else {

			log(LOG_LEVEL_WARNING, "Can not found pool name, " + name + " in XdspConnectionManager.freeConnection()");
		}
	}


	/**
	 * Batch데이타 전송설정.
	 * @param name 커넥션풀 명
	 * @param database 암호화데이터 처리를 위한 데이타베이스명
	 * @param schema 암호화데이터 처리를 위한 데이타베이스 스키마명
	 * @param table 암호화데이터 처리를 위한 데이타베이스 데이터베이스 테이블명
	 * @param column 암호화데이터 처리를 위한 데이타베이스 데이터베이스 컬럼명
	 * @exception XdspException 다양한 에러가 모아서 발생함.
	 * @return 핸들.
	 */
	public synchronized int getBatchConnectHandle(String name, String database,
		String schema, String table, String column)	throws XdspException {

		// The batch context carries the full pool name and the native handle; only the int handle
		// reaches the caller.
		XdspBatchContext context = this.createBatchContext(name, database, schema, table, column);


        // createBatchContext returns null when no pool under this base name gave a connection,
        // including when every pool failed or none exist.
        if (context == null ) {
            throw new XdspException("Can not get Connection From Pool, check pool name or log file");
        }
        return context.getHandle();

    }


	/**
	 * Sync 데이타 전송설정.
	 * @param name 커넥션풀 명
	 * @param database 암호화데이터 처리를 위한 데이타베이스명
	 * @param owner 암호화데이터 처리를 위한 데이타베이스 스키마명
	 * @param table 암호화데이터 처리를 위한 데이타베이스 데이터베이스 테이블명
	 * @param column 암호화데이터 처리를 위한 데이타베이스 데이터베이스 컬럼명
	 * @exception XdspException 다양한 에러가 모아서 발생함.
	 * @return 핸들.
	 */

	public synchronized int getSyncConnectHandle(String name, String database,
		String owner, String table, String column)
	throws XdspException {

		// Same path as getBatchConnectHandle, but the pool is asked for a sync connection.
		XdspSyncContext context = this.createSyncContext(name, database, owner, table, column);


        if (context == null ) {
            throw new XdspException("Can not get Connection From Pool, check pool name or log file");
        }
        return context.getHandle();
	}

	/**
	 * 커넥션을 가져올때 사용.
	 * @param name 커넥션풀 명
	 * @return XdspConnectionContext
	 */
	public XdspConnectionContext getConnectionContext(String name) {

		// Holds the full pool name being tried; it is also what the returned context records.
		String pooltmp = "";
		XdspConnectionContext context = null;
		XdspConnection connection = null;
		XdspConnectionPool pool = null;

		{
		// The bound is the number of pools of all base names, and i picks the suffix: 0 primary, 1
		// secondary, up to 9 tenth. With pools db.primary, db.secondary and other.primary, i runs
		// 0 to 2, and i = 2 looks up db.third, finds nothing and ends the loop. For i of 10 or
		// more, the default case leaves pooltmp unchanged, so the tenth name is tried again.
		for(int i = 0 ; i < pools.size() ; i++)
		{
			switch (i) {
			case 0 : pooltmp =   name + ".primary";	break;
			case 1 :pooltmp = name + ".secondary";	break;
			case 2 :pooltmp =  name + ".third";	break;
			case 3 :pooltmp =  name + ".fourth"; break;
			case 4 :pooltmp =  name + ".fifth";	break;
			case 5 :pooltmp =  name + ".sixth";	break;
			case 6 :pooltmp =  name + ".seventh";	break;
			case 7 :pooltmp =  name + ".eighth";	break;
			case 8 :pooltmp =  name + ".ninth";	break;
			case 9 :pooltmp =  name + ".tenth";	break;
			default : break;
			}


		// Each attempted name is logged at WARNING level, so it shows whenever log_level is 1 or
		// more.
		log(LOG_LEVEL_WARNING, "connection poolname is = " + pooltmp);
		pool = pools.get(pooltmp);

		if (pool == null) {
			log(LOG_LEVEL_WARNING, "Can not find pool name, " + pooltmp
					+ " in XdspConnectionManager.getConnection()");
			// The first missing suffix ends the search; with primary and third but no secondary,
			// third is never tried.
			break;
		}

		// Unavailable pools are skipped without being contacted; only their health checker makes
		// them available again.
		if (pool.isAvailable()) {
			try {
				// This method does not lock the manager, so a caller blocked in the pool's wait()
				// holds up only that pool's monitor, and wait() releases it.
				connection = pool.getConnection();
				if (connection == null) {
					context = null;
					log(LOG_LEVEL_INFO, "pool connection fail, " + pooltmp
							+ " in XdspConnectionManager.getConnection()");
				}
				else {
					// Recording pooltmp lets freeConnectionContext find the pool that lent the
					// connection.
					context = new XdspConnectionContext(pooltmp, connection);
					log(LOG_LEVEL_DEBUG, "pool connection success, " + pooltmp
							+ " in XdspConnectionManager.getConnection()");
					break;
				}

			}
			catch (XdspConnectionFaultException e) {
				context = null;
				log(LOG_LEVEL_WARNING, "pool connection fault occured, " + pooltmp
						+ " in XdspConnectionManager.getConnection()");
			}
		}
		else {
			log(LOG_LEVEL_WARNING, "connectionPool is not availbale poolname is = " + pooltmp );
			}
		}
	}
		// Null when no pool under name gave a connection, or when the manager has no pools.
		return context;
	}
	/**
	 * Batch데이타 전송설정.
	 * @param name 커넥션풀 명
	 * @param database 암호화데이터 처리를 위한 데이타베이스명
	 * @param owner 암호화데이터 처리를 위한 데이타베이스 스키마명
	 * @param table 암호화데이터 처리를 위한 데이타베이스 데이터베이스 테이블명
	 * @param column 암호화데이터 처리를 위한 데이타베이스 데이터베이스 컬럼명
	 * @return XdspBatchContext.
	 */
	public synchronized XdspBatchContext createBatchContext(String name, String database,
		String owner, String table, String column) {

		String pooltmp = "";
		XdspBatchContext context = null;
		XdspConnection connection = null;
		XdspConnectionPool pool = null;
		// Stays -1 until a connection supplies a native handle.
		int handle = -1;
		{
		for(int i = 0 ; i < pools.size() ; i++)
		{
			switch (i) {
			case 0 : pooltmp =   name + ".primary";	break;
			case 1 :pooltmp = name + ".secondary";	break;
			case 2 :pooltmp =  name + ".third";	break;
			case 3 :pooltmp =  name + ".fourth"; break;
			case 4 :pooltmp =  name + ".fifth";	break;
			case 5 :pooltmp =  name + ".sixth";	break;
			case 6 :pooltmp =  name + ".seventh";	break;
			case 7 :pooltmp =  name + ".eighth";	break;
			case 8 :pooltmp =  name + ".ninth";	break;
			case 9 :pooltmp =  name + ".tenth";	break;
			default : break;
			}


		log(LOG_LEVEL_WARNING, "connection poolname is = " + pooltmp);
		pool = pools.get(pooltmp);

		if (pool == null) {
			log(LOG_LEVEL_WARNING, "Can not find pool name, " + pooltmp
					+ " in XdspConnectionManager.getConnection()");
			break;
		}

		if (pool.isAvailable()) {
			try {
				// false asks for a batch connection; getHandle may return an open connection from
				// the pool's fast list whose database, owner, table and column match.
				connection = pool.getHandle(database, owner, table, column, false);
				if (connection == null) {
					context = null;
					log(LOG_LEVEL_INFO, "pool connection fail, " + pooltmp
							+ " in XdspConnectionManager.createBatchContext()");
				}
				else {
					handle = connection.getHandle();
					context = new XdspBatchContext(pooltmp, handle);
					log(LOG_LEVEL_DEBUG, "pool connection success, " + pooltmp
							+ " in XdspConnectionManager.createBatchContext()");

					// The connection goes straight back into the pool's fast list, so a later
					// request for the same column can reuse it, and checkedOut drops by one,
					// undoing the rise in getHandle. The caller keeps only the handle.
					this.addFreeConnection(pooltmp, connection);
					break;
				}
			} catch (Exception e) {
				context = null;

				log(LOG_LEVEL_WARNING, "pool connection fault occured, " + pooltmp
						+ " in XdspConnectionManager.createBatchContext()" + e.toString());
			}
		}
		else {
			log(LOG_LEVEL_WARNING, "connectionPool is not availbale poolname is = " + pooltmp );
			}
		 }
		}
		return context;
	}

	/**
	 * sync데이타 전송설정.
	 * @param name 커넥션풀 명
	 * @param database 암호화데이터 처리를 위한 데이타베이스명
	 * @param owner 암호화데이터 처리를 위한 데이타베이스 스키마명
	 * @param table 암호화데이터 처리를 위한 데이타베이스 데이터베이스 테이블명
	 * @param column 암호화데이터 처리를 위한 데이타베이스 데이터베이스 컬럼명
	 * @return XdspSyncContext.
	 */
	public synchronized XdspSyncContext createSyncContext(String name, String database,
		String owner, String table, String column) {

		String pooltmp = "";
		XdspSyncContext context = null;
		XdspConnection connection = null;
		XdspConnectionPool pool = null;
		int handle = -1;
		{
		for(int i = 0 ; i < pools.size() ; i++)
		{
			switch (i) {
			case 0 : pooltmp =   name + ".primary";	break;
			case 1 :pooltmp = name + ".secondary";	break;
			case 2 :pooltmp =  name + ".third";	break;
			case 3 :pooltmp =  name + ".fourth"; break;
			case 4 :pooltmp =  name + ".fifth";	break;
			case 5 :pooltmp =  name + ".sixth";	break;
			case 6 :pooltmp =  name + ".seventh";	break;
			case 7 :pooltmp =  name + ".eighth";	break;
			case 8 :pooltmp =  name + ".ninth";	break;
			case 9 :pooltmp =  name + ".tenth";	break;
			default : break;
			}


		log(LOG_LEVEL_WARNING, "connection poolname is = " + pooltmp);
		pool = pools.get(pooltmp);

		if (pool == null) {
			log(LOG_LEVEL_WARNING, "Can not find pool name, " + pooltmp
					+ " in XdspConnectionManager.getConnection()");
			break;
		}

		if (pool.isAvailable()) {
			try {
				// true asks for a sync connection; apart from that and the context type, this
				// matches createBatchContext.
				connection = pool.getHandle(database, owner, table, column, true);
				if (connection == null) {
					context = null;
					log(LOG_LEVEL_INFO, "pool connection fail, " + pooltmp
							+ " in XdspConnectionManager.createSyncContext()");
				}
				else {
					handle = connection.getHandle();
					context = new XdspSyncContext(pooltmp, handle);

					log(LOG_LEVEL_DEBUG, "pool connection success, " + pooltmp
							+ " in XdspConnectionManager.createSyncContext()");

					// As in the batch path, the connection returns to the fast list at once and
					// only the handle stays with the caller.
					this.addFreeConnection(pooltmp, connection);
					break;
				}
			} catch (Exception e) {
				context = null;

				log(LOG_LEVEL_WARNING, "pool connection fault occured, " + pooltmp
						+ " in XdspConnectionManager.createSyncContext()");
			}
		}
		else {
			log(LOG_LEVEL_WARNING, "connectionPool is not availbale poolname is = " + pooltmp );
			}
		 }
		}

		return context;
	}

	/**
	 * Tearing down
	 */
	public synchronized void release() {
		// Free connections of every pool are closed first; then each checker is told to stop,
		// which interrupts its thread when run has started, so it ends without waiting out
		// recoveryTime.
		Enumeration<XdspConnectionPool> enumComp = pools.elements();
		XdspConnectionPool pool = null;
		while (enumComp.hasMoreElements()) {
			pool = enumComp.nextElement();
			pool.release();
		}
		Enumeration<XdspHealthChecker> checkersList = checkers.elements();
		XdspHealthChecker checker = null;
		while (checkersList.hasMoreElements()) {
			checker = checkersList.nextElement();
			checker.setRunnable(false);
		}
	}


	/**
	 * 풀 릴리즈
	 * @param name XdspConnectionPool명
	 */
	public synchronized void releasePool(String name) {
		// Only marks the pool unavailable so that lookups skip it; its connections stay open, and
		// its health checker sets it available again at the next successful probe.
		XdspConnectionPool pool = pools.get(name);
		if (pool != null) {
			pool.setAvailable(false);
		}
	}

	private void createPools(Properties props) {
		Enumeration<?> propNames = props.propertyNames();
		XdspConnectionPool pool;

		int poolCount = 0;

		while (propNames.hasMoreElements()) {
			String name = (String) propNames.nextElement();
			// Each property ending in .ip defines one pool named by everything before the last
			// dot: db.primary.ip gives db.primary, whose other settings are db.primary.port,
			// db.primary.user and so on.
			if (name.endsWith(".ip")) {
				String poolName = name.substring(0, name.lastIndexOf("."));

				String ip = props.getProperty(poolName + ".ip");
				if (ip == null) {
					log(LOG_LEVEL_FATAL, "No IP specified for " + poolName);
					continue;
				}

				// port, user and password have no default. If one is missing, trim() throws, and
				// the exception ends createPools and reaches the catch in init, which returns -1.
				String portField  = (props.getProperty(poolName + ".port")).trim();
				String userField  = (props.getProperty(poolName + ".user")).trim();
				String passField  = (props.getProperty(poolName + ".password")).trim();
				// Defaults: minconn, maxconn and faultno 0, recoverytime 60 seconds, logintimeout
				// 30 seconds. A maxconn of 0 means no limit in the pool's getConnection and
				// getHandle.
				String minField   = (props.getProperty(poolName + ".minconn", "0")).trim();
				String maxField   = (props.getProperty(poolName + ".maxconn", "0")).trim();
				String faultField  = (props.getProperty(poolName + ".faultno",  "0")).trim();
				String recoveryTimeField = (props.getProperty(poolName + ".recoverytime",  "60")).trim();
				String loginTimeoutField = (props.getProperty(poolName + ".logintimeout",  "30")).trim();

				int minconn = 0;
				int maxconn = 0;
				int faultno = 0;
				int logintimeout = 0;
				long recoverytime = 0;


				/* Number 검사 */
				try {
					// An unparsable minconn, maxconn or faultno is logged and left at 0, so the
					// pool is still built.
					minconn = Integer.parseInt(minField);
				}
				catch (NumberFormatException e) {
					log(LOG_LEVEL_FATAL, "Invalid minconn value [" + minField + "] for "
							+ poolName);
				}
				try {
					maxconn = Integer.parseInt(maxField);
				}
				catch (NumberFormatException e) {
					log(LOG_LEVEL_FATAL, "Invalid maxconn value [" + maxField + "] for "
							+ poolName);
				}
				try {
					faultno = Integer.parseInt(faultField);
				}
				catch (NumberFormatException e) {
					log(LOG_LEVEL_FATAL, "Invalid waittime value [" + faultField + "] (sec) for "
							+ poolName);
				}
				try {
					recoverytime = Integer.parseInt(recoveryTimeField);
				}
				catch (NumberFormatException e) {
					log(LOG_LEVEL_FATAL, "Invalid logintimeout value [" + recoveryTimeField + "] (sec) for "
							+ poolName);
					recoverytime = 60;
				}
				// Seconds become milliseconds: recoverytime=5 gives 5000, used as the health
				// checker's sleep and the isRecoveryTime window.
				recoverytime = recoverytime * 1000;

				try {
					logintimeout = Integer.parseInt(loginTimeoutField);
				}
				catch (NumberFormatException e) {
					log(LOG_LEVEL_FATAL, "Invalid logintimeout value [" + loginTimeoutField + "] (sec) for "
							+ poolName);
					logintimeout = 30;
				}

				// maxconn is raised to minconn; with minconn 3 and maxconn left at its default 0,
				// maxconn becomes 3, so the pool is capped at three instead of unlimited.
				if (minconn > maxconn) {
					log(LOG_LEVEL_FATAL, "maxconn must greater than minconn for " + poolName);
					maxconn = minconn;
				}

				// An unparsable port is logged and the pool is still built with port -1.
				int port = -1;

				try {
					port = Integer.parseInt(portField);
				}
				catch (NumberFormatException e) {
					log(LOG_LEVEL_FATAL, "Invalid port value [" + portField + "] for "
							+ poolName);
				}

				pool = new XdspConnectionPool(poolName, ip, port, userField, passField,
						minconn, maxconn, faultno, recoverytime, logintimeout);

				pools.put(poolName, pool);

				// One health checker a pool, on a daemon thread; release() stops it.
				XdspHealthChecker checker = new XdspHealthChecker(pool);
				checkers.put(poolName, checker);
				Thread thread = new Thread(checker, "XdspHealthChecker-" + poolName);
				thread.setDaemon(true);
				thread.start();

				poolCount++;
			}
		}

		// Having no pools is logged but does not fail init, so the manager is still created and
		// every lookup then yields null or -1.
		if (poolCount == 0) {
			log(LOG_LEVEL_FATAL, "there is no pool");
		}
	}

	private int init() {
		// A missing resource yields null, and Properties.load(null) throws, so the catch below
		// reports it and init returns -1.
		InputStream fis = this.getClass().getResourceAsStream("/xdsp_pool.properties");
		Properties props = new Properties();
		int ret = -1;

		try {
			props.load(fis);
			fis.close();
		}
		catch (Exception e) {
			System.err.println("[XDSP_CONNECTION_MANAGER] Can't read the properties file."
					+ " Make sure xdsp_pool.properties is in the CLASSPATH");
			return ret;
		}

		// getProperty with a default never returns null here, so logFilePath is always set after
		// this line.
		logFilePath = props.getProperty("log_file", DEFAULT_LOG_FILE_NAME);

		try {
			// A non-numeric log_level falls back to 0, so only FATAL messages are written.
			logLevel = Integer.parseInt(props.getProperty("log_level", "0"));
		}
		catch (NumberFormatException e) {
			logLevel = LOG_LEVEL_FATAL;
		}

		// Only the exact value cipher selects the encrypted branch; any other value, or none,
		// takes the plain branch.
		String r_content_type = props.getProperty("content_type", "plain");
		String r_conf_file = null;
		String r_key_file = null;
		String r_update_time  = null;
		String r_encrypt_switch = "on";
		String r_log_path = null;
		String r_key_index = "off";
		String r_log_switch = "off";

		String readConfClasspath = null;

		InputStream confStrem = null;
		Properties confProps = new Properties();

		if(r_content_type.equals("cipher")) {
			try {
				r_update_time  = props.getProperty("xdsp_sync_update_time");
				r_encrypt_switch = props.getProperty("xdsp_encrypt_switch");
				// The xdsp_log_path value is kept in r_log_path for the native call and in
				// xdsp_logpath as the log directory. It has to be set before createPools logs
				// anything.
				r_log_path = props.getProperty("xdsp_log_path");
				xdsp_logpath = r_log_path;
				r_log_switch =  props.getProperty("xdsp_log_switch");
				r_conf_file = props.getProperty("conf_file");
				String r_data_path = props.getProperty("xdsp_data_path");
				String r_sync_switch = props.getProperty("xdsp_sync_switch");

				r_key_index = props.getProperty("xdsp_use_key_index");
				if( r_key_index == null ) r_key_index = "on";

 				{
					// Only the exact value on switches to the classpath file; a missing value is
					// treated as off.
					readConfClasspath = props.getProperty("read_conf_classpath");
					if ( readConfClasspath == null)
					readConfClasspath = "off";
				}

				// key_file is read only in this branch; the plain branch passes r_key_file to
				// get_properties as null.
				r_key_file = props.getProperty("key_file");
				// Native settings are applied before the pool file is read; if a later step throws,
				// the catch below reports the failure.
				ret = XdspNative.get_properties(r_conf_file, r_key_file, r_content_type, r_update_time,
					r_encrypt_switch, r_log_path, r_log_switch, r_data_path, r_sync_switch, r_key_index);
				/** extern Key 복호화 */
				byte[] conf = XdspNative.decrypt_conf(r_conf_file, r_key_file);

				/* read_conf_classpath가 on이면 classpath의 설정 파일을, 아니면 conf_file을 읽음 */
				if (readConfClasspath.equals("on"))
				{
					// With read_conf_classpath on, pools come from xdsp_plain.conf at the
					// classpath root. Otherwise they come from conf_file as decrypted above.
					confStrem = this.getClass().getResourceAsStream("/xdsp_plain.conf");
				}
				else
				{
					// The decrypted bytes are parsed as properties in the same key=value form as a
					// plain file.
					confStrem = new ByteArrayInputStream(conf);
				}
				confProps.load(confStrem);
				confStrem.close();

				// Pools and their checker threads are started only after the definitions were
				// read; an exception inside createPools still reaches the catch below.
				createPools(confProps);
			} catch (Exception e) {
				log(LOG_LEVEL_FATAL, "Make sure the encrypted configration file and encrypt key path written in xdsp_pool.properties"
						+ " And encrypted configuration content [ERROR REASON: " + e.toString() + "]");
				// -1 makes the constructor throw, so getInstance returns null and a later call
				// retries.
				return -1;
			}
		}else {
			try {
				r_update_time  = props.getProperty("xdsp_sync_update_time");
				r_encrypt_switch = props.getProperty("xdsp_encrypt_switch");
				r_log_path = props.getProperty("xdsp_log_path");
				xdsp_logpath = r_log_path;
				r_log_switch =  props.getProperty("xdsp_log_switch");
				r_conf_file = props.getProperty("conf_file");
				String r_data_path = props.getProperty("xdsp_data_path");
				String r_sync_switch = props.getProperty("xdsp_sync_switch");

				r_key_index = props.getProperty("xdsp_use_key_index");
				if( r_key_index == null ) r_key_index = "on";

                {
					readConfClasspath = props.getProperty("read_conf_classpath");
					if ( readConfClasspath == null)
                                        readConfClasspath = "off";
				}

				// In the plain branch get_properties receives key_file as null, since only the
				// cipher branch reads it.
				ret = XdspNative.get_properties(r_conf_file, r_key_file, r_content_type, r_update_time,
					r_encrypt_switch, r_log_path, r_log_switch, r_data_path, r_sync_switch, r_key_index);

				/* read_conf_classpath가 on이면 classpath의 설정 파일을, 아니면 conf_file을 읽음 */
				if (readConfClasspath.equals("on"))
				{
					confStrem = this.getClass().getResourceAsStream("/xdsp_plain.conf");
				}
				else
				{
					// The plain branch reads conf_file as raw bytes through XdspUtil.readFile,
					// with no decryption step.
					byte[] conf1 = XdspUtil.readFile(r_conf_file);
					confStrem = new ByteArrayInputStream(conf1);
				}
				confProps.load(confStrem);
				confStrem.close();

				createPools(confProps);
			} catch (Exception e) {
				log(LOG_LEVEL_FATAL, e, "Make sure the plain configration file written in xdsp_pool.properties"
						+ " And plain configuration content [ERROR REASON: " + e.toString() + "]");
				return -1;
			}

		}
		// Written at FATAL level so they appear whenever log_level is 0 or more, recording the
		// effective settings after each successful init.
		log(LOG_LEVEL_FATAL, XdspNative.get_source_revision());
		log(LOG_LEVEL_FATAL, "content_type is " + r_content_type);
		log(LOG_LEVEL_FATAL, "log_file is " + logFilePath);
		log(LOG_LEVEL_FATAL, "log_level is " + logLevel);
		log(LOG_LEVEL_FATAL, "conf_file is " + r_conf_file);
		log(LOG_LEVEL_FATAL, "key_file is " + r_key_file);
		log(LOG_LEVEL_FATAL, "updateTime is " + r_update_time);
		log(LOG_LEVEL_FATAL, "encrypt_switch is " + r_encrypt_switch);
		log(LOG_LEVEL_FATAL, "log_path " + r_log_path);
		log(LOG_LEVEL_FATAL, "log_switch " + r_log_switch);
		log(LOG_LEVEL_FATAL, "xdsp_use_key_index " + r_key_index);

		// Reaching here returns 0 whatever value get_properties stored in ret; only an exception
		// in the steps above yields -1.
		return 0;
	}

	/**
	 * Same flow as init(), except the settings come from a file system path and the pool
	 * definitions always come from conf_file, decrypted for cipher and read raw otherwise;
	 * read_conf_classpath is not consulted.
	 */
	private int init(String location) {

		Properties props = new Properties();
		FileInputStream f1 = null;
		int ret = -1;

		try {
			f1 = new FileInputStream(location);
			props.load(f1);
			f1.close();
		}
		catch (Exception e) {
			System.err.println("[XDSP_CONNECTION_MANAGER] Can't read the properties file."
					+ " Make sure xdsp_pool.properties is in the CLASSPATH");
			return ret;
		}

		logFilePath = props.getProperty("log_file", DEFAULT_LOG_FILE_NAME);

		try {
			logLevel = Integer.parseInt(props.getProperty("log_level", "0"));
		}
		catch (NumberFormatException e) {
			logLevel = LOG_LEVEL_FATAL;
		}

		String r_content_type = props.getProperty("content_type", "plain");
		String r_conf_file = null;
		String r_key_file = null;
		String r_update_time  = null;
		String r_encrypt_switch = "on";
		String r_log_path = null;
		String r_key_index =  "off";
		String r_log_switch = "on";


		Properties confProps = new Properties();

		byte[] conf = null;

		if(r_content_type.equals("cipher")) {
			try {
				r_update_time  = props.getProperty("xdsp_sync_update_time");
				r_encrypt_switch = props.getProperty("xdsp_encrypt_switch");
				r_log_path = props.getProperty("xdsp_log_path");
				xdsp_logpath = r_log_path;
				r_log_switch =  props.getProperty("xdsp_log_switch");
				r_conf_file = props.getProperty("conf_file");
				String r_data_path = props.getProperty("xdsp_data_path");
				String r_sync_switch = props.getProperty("xdsp_sync_switch");

				r_key_index = props.getProperty("xdsp_use_key_index");
				if( r_key_index == null ) r_key_index = "on";

				r_key_file = props.getProperty("key_file");
				ret = XdspNative.get_properties(r_conf_file, r_key_file, r_content_type, r_update_time,
					r_encrypt_switch, r_log_path, r_log_switch, r_data_path, r_sync_switch, r_key_index);
				/** extern Key 복호화 */
				conf = XdspNative.decrypt_conf(r_conf_file, r_key_file);

				// A ByteArrayInputStream holds no system resource, so it is not closed here.
				confProps.load(new ByteArrayInputStream(conf));
				createPools(confProps);

			} catch (Exception e) {
				log(LOG_LEVEL_FATAL, "Make sure the encrypted configration file and encrypt key path written in xdsp_pool.properties"
						+ " And encrypted configuration content [ERROR REASON: " + e.toString() + "]");
				return -1;
			}
		}else {
			try {
				r_update_time  = props.getProperty("xdsp_sync_update_time");
				r_encrypt_switch = props.getProperty("xdsp_encrypt_switch");
				r_log_path = props.getProperty("xdsp_log_path");
				xdsp_logpath = r_log_path;
				r_log_switch =  props.getProperty("xdsp_log_switch");
				r_conf_file = props.getProperty("conf_file");
				String r_data_path = props.getProperty("xdsp_data_path");
				String r_sync_switch = props.getProperty("xdsp_sync_switch");

				r_key_index = props.getProperty("xdsp_use_key_index");
				if( r_key_index == null ) r_key_index = "on";

				ret = XdspNative.get_properties(r_conf_file, r_key_file, r_content_type, r_update_time,
					r_encrypt_switch, r_log_path, r_log_switch, r_data_path, r_sync_switch, r_key_index);

				conf = XdspUtil.readFile(r_conf_file);
				confProps.load(new ByteArrayInputStream(conf));
				createPools(confProps);

			} catch (Exception e) {
				log(LOG_LEVEL_FATAL, e, "Make sure the plain configration file written in xdsp_pool.properties"
						+ " And plain configuration content [ERROR REASON: " + e.toString() + "]");
				return -1;
			}
		}
		log(LOG_LEVEL_FATAL, XdspNative.get_source_revision());
		log(LOG_LEVEL_FATAL, "content_type is " + r_content_type);
		log(LOG_LEVEL_FATAL, "log_file is " + logFilePath);
		log(LOG_LEVEL_FATAL, "log_level is " + logLevel);
		log(LOG_LEVEL_FATAL, "conf_file is " + r_conf_file);
		log(LOG_LEVEL_FATAL, "key_file is " + r_key_file);
		log(LOG_LEVEL_FATAL, "updateTime is " + r_update_time);
		log(LOG_LEVEL_FATAL, "encrypt_switch is " + r_encrypt_switch);
		log(LOG_LEVEL_FATAL, "log_path " + r_log_path);
		log(LOG_LEVEL_FATAL, "log_switch " + r_log_switch);
		log(LOG_LEVEL_FATAL, "xdsp_use_key_index " + r_key_index);

		return 0;
	}



	/**
	 * Each call opens the dated file in append mode, writes one line and closes it, so no handle
	 * is kept and the first call of a new day starts a new file. The directory is created before
	 * the level check, so filtered calls can create it too.
	 */
	private void log(int level, String msg) {
		PrintWriter out = null;
		boolean toErr = false;
		File f = new File(xdsp_logpath);

		if(!f.isDirectory())
		{
			f.mkdirs();
		}
		String path = xdsp_logpath + File.separator + logFilePath;

		// Filtering is by number: a level above logLevel is dropped, so lower numbers are more
		// urgent.
		if (level > logLevel)
			return;

		if (logFilePath != null) {
			{
				/* 로그 파일명에 날짜(yyyyMMdd)를 붙임 */
				String logFile = path;
				try {
					SimpleDateFormat df = new SimpleDateFormat ("yyyyMMdd");
					String today = df.format (new Date());
					// Puts the day in the name: app becomes app_yyyyMMdd.log and app.log becomes
					// app_yyyyMMdd.log. The split cuts at the first .log anywhere in the full
					// path, so st[0] is everything before that point.
					if (!logFile. endsWith(".log")) {
						logFile += ("_" + today + ".log");
					}
					else {

						String[] st = logFile. split ( "\\.log" );
						logFile = st [0 ] + "_" + today + ".log";
					}
					// true on FileWriter appends to an existing file; true on PrintWriter flushes
					// on each println.
					out = new PrintWriter(new FileWriter( logFile , true), true);

				} catch (IOException e) {
					System.err.println("Can't open the log file, " + logFile + " [ERROR REASON: " + e.toString() + "]");
					// If the file cannot be opened, the line still goes to System.err, which is
					// flushed below but not closed.
					out = new PrintWriter(System.err);
					toErr = true;
				}
			}
		}
		else {
			System.err.println("log file is null");
			out = new PrintWriter(System.err);
			toErr = true;
		}

		// Line format: Date.toString(), the level number in brackets, then the message.
		out.println(new Date() + " [" + level + "]: " + msg);
		if (toErr)
			out.flush();
		else
			out.close();
	}

	/**
	 * Same as log(level, msg), but also prints the stack trace of e when logLevel is 4 (DEBUG) or
	 * higher.
	 */
	private void log(int level, Throwable e, String msg) {
		PrintWriter out = null;
		boolean toErr = false;

		File f = new File(xdsp_logpath);

		if(!f.isDirectory())
		{
			f.mkdirs();
		}

		String path = xdsp_logpath + File.separator + logFilePath;

		if (level > logLevel)
			return;

		if (logFilePath != null) {
			{
				/* 로그 파일명에 날짜(yyyyMMdd)를 붙임 */
				String logFile = path;
				try {
					SimpleDateFormat df = new SimpleDateFormat ("yyyyMMdd");
					String today = df.format (new Date());
					if (!logFile. endsWith(".log")) {
						logFile += ("_" + today + ".log");
					}
					else {

						String[] st = logFile. split ( "\\.log" );
						logFile = st [0 ] + "_" + today + ".log";
					}
					out = new PrintWriter(new FileWriter(logFile, true), true);
				}
				catch (IOException ex) {
					System.err.println("Can't open the log file, " + logFile + " [ERROR REASON: " + ex.toString() + "]");
					out = new PrintWriter(System.err);
					toErr = true;
				}
			}
		}
		else {
			System.err.println("log file is null");
			out = new PrintWriter(System.err);
			toErr = true;
		}

		out.println(new Date() + " [" + level + "]: " + msg);
		// The trace goes to the same writer, so it lands in the dated file or on System.err with
		// the message line.
		if (logLevel >= LOG_LEVEL_DEBUG)
			e.printStackTrace(out);
		if (toErr)
			out.flush();
		else
			out.close();
	}



	/* inner class XdspConnectionPool */
	class XdspConnectionPool {

		/**
		 * Full pool name such as db.primary, used in every log line of this pool.
		 */
		private String name; //env의 poolname
		private String ip;
		private int port;
		private String user;
		private String password;
		/**
		 * Connections handed out by getConnection or getHandle and not yet given back; compared
		 * with maxConn, and a value of 0 or less lets a failed attempt count toward faultNo.
		 */
		private int checkedOut;

		/**
		 * General connections for getConnection, taken from the front and put back at the end.
		 */
		private Vector<XdspConnection> freeConnections = new Vector<XdspConnection>();
		/**
		 * Per-column connections; getHandle reuses a matching entry without removing it, so one
		 * connection can serve several callers.
		 */
		private Vector<XdspConnection> fastFreeConnections = new Vector<XdspConnection>();

		private int minConn;
		private int maxConn;
		/**
		 * Extra attempts allowed after a failed one before the pool gives up; 0 means a single
		 * attempt.
		 */
		private int faultNo;
		/**
		 * Milliseconds; the health checker sleeps this long between checks.
		 */
		private long recoveryTime;
		boolean available;
		/**
		 * Time in milliseconds of the last give-up; reset to 0 by each successful get.
		 */
		private long errorTime;
		private int loginTimeout;

		/**
		 * True at most once per recoveryTime window, since a true result moves errorTime to now.
		 * With recoveryTime 60000 and errorTime T, a call at T+30000 is false and one at T+61000
		 * is true, setting errorTime to T+61000.
		 */
		public synchronized boolean isRecoveryTime() {
			long time = new Date().getTime();
			if ((time - errorTime) > recoveryTime) {
				errorTime = time;
				return true;
			}
			return false;
		}

		public synchronized boolean isAvailable() {
			return available;
		}

		public synchronized void setAvailable(boolean available) {
			this.available = available;
		}

		public String getName() {
			return name;
		}

		public long getRecoveryTime() {
			return recoveryTime;
		}

		/**
		 * A new pool starts available with errorTime 0, so the first lookup tries it; no
		 * connection is opened here.
		 */
		public XdspConnectionPool(String name, String ip, int port, String user,
				String password, int minConn, int maxConn,
				int faultNo, long recoveryTime, int loginTimeout) {
			this.name = name;
			this.ip = ip;
			this.port = port;
			this.user = user;
			this.password = password;
			this.minConn = minConn;
			this.maxConn = maxConn;
			this.faultNo = faultNo;
			this.recoveryTime = recoveryTime;
			this.loginTimeout = loginTimeout;
			this.available = true;
			this.errorTime = 0;

			// Logged at FATAL so each pool's settings appear whenever log_level is 0 or more; the
			// line has the user but not the password.
			log(LOG_LEVEL_FATAL, "Construct a Pool [POOL_NAME: " + name + "] "
					+ "[IP: " + ip + "] " + "[PORT: " + port + "] "
					+ "[USER: " + user + "] " + "[MIN: "
					+ minConn + "] " + "[MAX: " + maxConn + "] " + "[FAULT_NO: "
					+ faultNo + "] " + "[RECOVERY_TIME: " + recoveryTime
					+ "(msec)] " + "[LOGINTIMEOUT: "
					+ loginTimeout + "(sec)]");

		}

		public synchronized void addFreeConnection(XdspConnection connection) {

			boolean flag = false;

			// When an entry with identical (==) database, table, column and owner is already in
			// the list, nothing is added; either way the connection is no longer checked out.
			for (int i = 0; i < fastFreeConnections.size(); i++) {
				XdspConnection con = fastFreeConnections.get(i);
				// An entry with any null field is left out of the comparison but kept in the list.
				if (con.getDatabase() == null
						|| con.getOwner() == null
						|| con.getTable() == null
						|| con.getColumn() == null) {
					log(LOG_LEVEL_INFO, "XdspConnection info is null in " +
							"XdspConnectionPool.addFreeConnection()");
					con = null;
					continue;
				}

				if (con.getDatabase() == connection.getDatabase()
						&& con.getTable() == connection.getTable()
						&& con.getColumn() == connection.getColumn()
						&& con.getOwner() == connection.getOwner()) {
					flag = true;
					break;
				}
			}
			if (flag == false) {
				fastFreeConnections.addElement(connection);
			}
			checkedOut--;
			// notifyAll wakes every thread waiting in getConnection on this pool, and each
			// rechecks its free list.
			notifyAll();
		}

		/**
		 * A connection already in the free list, matched by socket id, is neither added again nor
		 * counted, so freeing one connection twice lowers checkedOut only once.
		 */
		public synchronized void freeConnection(XdspConnection connection) {
			log(LOG_LEVEL_DEBUG, "Free Connection from " + name
					+ " [CHECKED_OUT: " + checkedOut + " -> " + (checkedOut - 1)
					+ "]");
			// check current connection in pool
			// Put the connection at the end of the Vector
			boolean flag = false;
			for (int i=0; i< freeConnections.size(); i++) {
				XdspConnection temp = freeConnections.get(i);
				if (temp.getSockId() == connection.getSockId()) {
					flag = true;
					break;
				}
			}
			// The notify below wakes one thread waiting in getConnection, which then takes the
			// connection from the front of the list.
			if (flag == false) {
				freeConnections.addElement(connection);
				checkedOut--;
			}

			// notify
			notify();
		}


		public synchronized void freeConnection(String database, String owner, String table,
			String column) throws XdspException {
			XdspConnection con = null;
			boolean flag = false;

			// Matching here compares string content with compareTo. A match means a connection for
			// those four names is already in the free list; without one there is nothing to give back.
			for (int i=0; i< fastFreeConnections.size(); i++) {
				con = fastFreeConnections.get(i);
				if (con == null) {
					continue;
				}

				if (con.getDatabase() == null
						|| con.getOwner() == null
						|| con.getTable() == null
						|| con.getColumn() == null) {
					log(LOG_LEVEL_INFO, "fast Free Connection info is null ");
					con = null;
					continue;
				}

				/* 접속 해제일 경우에는 이미 있는 connect를 반환 하게 된다. */
				if ( database.compareTo(con.getDatabase()) == 0
						&&  owner.compareTo(con.getOwner()) == 0
						&&  table.compareTo(con.getTable()) == 0
						&&  column.compareTo(con.getColumn()) == 0) {
					flag = true;
					break;
				}
			}
			// Wakes one thread waiting in getConnection on this pool; the free lists themselves
			// are left as they were.
			notify();
		}

		/**
		 * Looks for an open connection with the same four names in the fast list, else opens a new
		 * per-column connection; on success checkedOut rises by one and the pool is marked
		 * available.
		 */
		public synchronized XdspConnection getHandle(String database, String owner, String table,
			String column, boolean sync) throws XdspConnectionFaultException {

			XdspConnection con = null;
			boolean flag = false;
			int count = 0;
			int k = 0;

			// The loop body runs once per fast-list entry while scanning, or once per attempt when
			// the list is empty; each path ends in a break, a continue or a throw.
			while (true) {
				if (fastFreeConnections.size() > 0) {
					// Every entry checked without a match: the loop ends with flag still false.
					if (k == fastFreeConnections.size()) {
						break;
					}

					con = fastFreeConnections.get(k);
					k++;

					if (con == null) {
						continue;
					}

					if (con.getDatabase() == null
							|| con.getOwner() == null
							|| con.getTable() == null
							|| con.getColumn() == null) {
						log(LOG_LEVEL_INFO, "XdspConnection info is null " + name
								+ " [CHECKED_OUT: " + checkedOut + "]");
						con = null;
						continue;
					}

					// Matching compares string content, and the matched entry stays in the list
					// for later callers.
					if (database.compareTo(con.getDatabase()) != 0
							|| owner.compareTo(con.getOwner()) != 0
							|| table.compareTo(con.getTable()) != 0
							|| column.compareTo(con.getColumn()) != 0)
						continue;
					else {
						flag = true;
					}
				}
				else {
					// With an empty fast list, a new connection is opened only while under the
					// cap; maxConn 0 means no cap.
					if (maxConn == 0 || checkedOut < maxConn) {
						log(LOG_LEVEL_INFO, "Get new Connection from " + name
								+ " [CHECKED_OUT: " + checkedOut);

						con = newFastConnection(database, owner, table, column, sync);
						flag = true;
					}
				}

				// Retries count only while nothing is checked out. With faultNo 2, three attempts
				// fail and then the pool marks itself unavailable and throws.
				if (con == null && checkedOut <= 0) {
					if (count < faultNo) {
						count++;
						con = null;
						continue;
					}
					else {
						// errorTime records when the pool gave up; the health checker probes it
						// again after recoveryTime.
						setAvailable(false);
						errorTime = new Date().getTime();
						throw new XdspConnectionFaultException("Fail to connect the server");
					}
				}

				if (con != null) {
					log(LOG_LEVEL_DEBUG, "Get Connection from " + name + " [CHECKED_OUT: "
							+ checkedOut + " -> " + (checkedOut + 1) + "]");
					setAvailable(true);
					// A success clears the recorded give-up time.
					errorTime = 0;
					checkedOut++;
				}
				else {
					log(LOG_LEVEL_INFO, "fail to get connection from " + name + " [CHECKED_OUT: " + checkedOut + "]");
				}
				break;
			}

			// When the fast list held entries but none matched, flag is still false here, so a new
			// per-column connection is opened outside the retry count and a null result is
			// returned as is.
			if (flag == false) {
				log(LOG_LEVEL_INFO, "Get new Connection from " + name
						+ " [CHECKED_OUT: " + checkedOut);
				con = newFastConnection(database, owner, table, column, sync);
				if (con != null)
					checkedOut++;
			}

			return con;
		}

		/**
		 * Takes a free connection or opens one under the cap; when none can be had while others
		 * are checked out, it waits for one to be returned instead of failing.
		 */
		public synchronized XdspConnection getConnection()
				throws XdspConnectionFaultException {

			XdspConnection con = null;
			int count = 0;

			while (true) {
				// Taking from the front while freeConnection appends at the end spreads use over
				// all free connections in turn.
				if (freeConnections.size() > 0) {
					// Pick the first Connection in the Vector
					// to get round-robin usage
					con = freeConnections.firstElement();
					freeConnections.removeElementAt(0);
					try {
						// A closed or unchecked connection is dropped; it was free, so checkedOut
						// is unchanged, and the loop tries the next one.
						if (con.isClosed()) {
							log(LOG_LEVEL_INFO, "Removed bad connection from " + name
									+ " [CHECKED_OUT: " + checkedOut + "]");
							// Try again
							con = null;
							continue;
						}
					} catch (XdspException e) {
						log(LOG_LEVEL_INFO, "Removed bad connection from " + name
								+ " [CHECKED_OUT: " + checkedOut + "]");
						// Try again
						con = null;
						continue;
					}
				}
				else {
					// maxConn 0 means no cap; otherwise a new connection is opened only while
					// checkedOut is below it.
					if ((maxConn == 0 || checkedOut < maxConn)) {
						log(LOG_LEVEL_INFO, "Get new Connection from " + name
								+ " [CHECKED_OUT: " + checkedOut);
						con = newConnection();
					}
				}

				// Retries happen only with nothing checked out: with faultNo 1, two failed
				// attempts lead to an unavailable pool and the exception.
				if (con == null && checkedOut <= 0) {
					if (count < faultNo) {
						count++;
						con = null;
						continue;
					}
					else {
						setAvailable(false);
						errorTime = new Date().getTime();
						throw new XdspConnectionFaultException("Fail to connect the server");

					}
				}

				if (con != null) {
					log(LOG_LEVEL_DEBUG, "Get Connection from " + name + " [CHECKED_OUT: "
							+ checkedOut + " -> " + (checkedOut + 1) + "]");
					setAvailable(true);
					errorTime = 0;
					checkedOut++;
					return con;
				}

				// Reached with no connection while others are out, either at the cap or after a
				// failed open; the thread then waits for one to come back.
				log(LOG_LEVEL_INFO, "fail to get connection from " + name + " [CHECKED_OUT: " + checkedOut + "]");
				// wait until a connection is freed, then try again
				try {
					log(LOG_LEVEL_INFO, "wait for freeConnection.... from " + name);
					// wait releases the pool's monitor until freeConnection, freeConnection by
					// names or addFreeConnection notifies; the loop then starts over with a fresh
					// attempt.
					wait();
					log(LOG_LEVEL_INFO, "awake!! Now go get freeConnection " + name);
                } catch (InterruptedException e) {
                	// An interrupted caller stops waiting and gets no connection.
                	Thread.currentThread().interrupt();
                	return null;
                } catch (Exception e) {
                	// Any other exception is printed and the loop tries again.
                	e.printStackTrace();
                }
			}
		}

		/**
		 * Closes and clears only freeConnections; connections in fastFreeConnections or checked
		 * out are left as they are, and checkedOut is unchanged.
		 */
		public synchronized void release() {
			Enumeration<XdspConnection> allConnections = freeConnections.elements();
			XdspConnection con = null;
			while (allConnections.hasMoreElements()) {
				con = allConnections.nextElement();
				try {
					log(LOG_LEVEL_FATAL, "Closed connection for pool " + name
							+ " [CHECKED_OUT: " + checkedOut + "]");
					if (con != null)
						con.close();
				}
				catch (XdspException e) {
					log(LOG_LEVEL_FATAL, "Can't close connection for pool " + name
							+ " [CHECKED_OUT: " + checkedOut + "] [ERROR REASON: " + e.toString() + "]");
				}
			}
			log(LOG_LEVEL_FATAL, "Released a pool " + name);
			// Clear out the Vectors
			freeConnections.removeAllElements();
		}

		/* XdspConnection Batch Object를 생성해서 Context형태로 넘겨 주는 메소드 */
		public XdspBatchContext createBatchContext(String database, String owner, String table,
			String column) throws XdspIOException, XdspServerNotAvailableException,
			XdspException, Exception {
			// Opens a native batch handle on this pool's server with the pool's login settings; -1
			// from the native call gives null.
			XdspBatchContext context = null;
			int handle  = -1;

			handle  = XdspNative.batch_connect(this.ip, this.port, this.loginTimeout, this.user, this.password,
					database, owner, table, column);
			if (handle != -1) {
				context = new XdspBatchContext(this.name, handle);
			}
			return context;
		}

		public void finalBatchContext(XdspBatchContext context) throws XdspException {
			// Closes the native handle held in the context.
			XdspNative.batch_close(context.getHandle());
		}

		public XdspSyncContext createSyncContext(String database, String owner, String table,
			String column) throws XdspIOException, XdspServerNotAvailableException,
			XdspException, Exception {
			XdspSyncContext context = null;
			int handle  = -1;

			// Same as createBatchContext but opens a sync handle; -1 again gives null.
			handle  = XdspNative.sync_connect(this.ip, this.port, this.loginTimeout,
				this.user, this.password, database, owner, table, column);

			if (handle != -1) {
				context = new XdspSyncContext(this.name, handle);
			}
			return context;
		}

		public void finalSyncContext(XdspSyncContext context) throws XdspException {
			// Closes the native sync handle held in the context.
			XdspNative.sync_close(context.getHandle());
		}


		/**
		 * Any exception is logged and turned into null, which the callers treat as a failed
		 * attempt.
		 */
		private XdspConnection newConnection() {

			XdspConnection con = null;

			try {

				con = XdspManager.getConnection(ip, port, user, password, loginTimeout);

			}
			catch (Exception e) {
				log(LOG_LEVEL_WARNING, "Can't create a new connection for " + name
						+ " [CHECKED_OUT: " + checkedOut
						+ "] [ERROR REASON: " + e.toString() + "]");
				return null;
			}

			return con;
		}

		/**
		 * sync is passed through to choose a sync or batch connection; failures are logged and
		 * become null like newConnection.
		 */
		private XdspConnection newFastConnection(String database, String owner,
			String table, String column, boolean sync) {
			XdspConnection con = null;

			try {
				con = XdspManager.getFastConnection(ip, port, loginTimeout, user, password,
						database, owner, table, column, sync);
			}
			catch (Exception e) {
				log(LOG_LEVEL_WARNING, "Can't create a new batch connection for " + name
						+ " [CHECKED_OUT: " + checkedOut
						+ "] [ERROR REASON: " + e.toString() + "]");
				return null;
			}
			return con;
		}

		/**
		 * Probe used by the health checker; its failures are logged only at TRACE so repeated
		 * probes stay quiet at lower levels.
		 */
		private XdspConnection checkConnection() {
			XdspConnection con = null;

			try {
				con = XdspManager.getConnection(ip, port, user, password, loginTimeout);
			} catch (Exception e) {
				log(LOG_LEVEL_TRACE, "Can't create a check connection for " + name
						+ " [ERROR REASON: " + e.toString() + "]");
				return null;
			}

			return con;
		}
	}

	/* inner class XdspHealthChecker */
	class XdspHealthChecker implements Runnable {
		/**
		 * The pool this checker watches; run() ends at once when it is null.
		 */
		private XdspConnectionPool pool;
		/**
		 * Loop flag read by run(); setRunnable(false) ends the loop.
		 */
		private boolean runnable;
		/**
		 * Set when run() starts and cleared when it ends, so setRunnable can interrupt a sleeping
		 * thread.
		 */
		private Thread thread;

		public XdspHealthChecker(XdspConnectionPool pool) {
			this.runnable = true;
			this.thread = null;
			this.pool = pool;
		}

		/**
		 * If called before run() has stored its thread, no interrupt happens and the loop stops
		 * after its current sleep.
		 */
		public synchronized void setRunnable(boolean runnable) {
			this.runnable = runnable;
			if (runnable == false && thread != null) {
				thread.interrupt();
			}
		}

		public XdspConnectionPool getConnPool() {
			return pool;
		}

		/**
		 * Wakes every recoveryTime and probes only while the pool is unavailable; a successful
		 * probe is the only path in this class that makes the pool available again.
		 */
		public void run() {
			if (pool == null) {
				log(LOG_LEVEL_WARNING, "Health Checker can not start because pool is null");
				return;
			}

			thread = Thread.currentThread();
			System.out.println("Health Check Thread Start wsk");
			while(runnable) {
				log(LOG_LEVEL_DEBUG, "Health Checking ... for " + pool.getName());
				try {
					// The sleep comes first, so the first probe happens one full recoveryTime
					// after start, 60000 ms with the default setting.
					Thread.sleep(pool.getRecoveryTime());
					if (!pool.isAvailable()) {

						try {
							// Available pools are never contacted; a probe is opened only for a
							// pool that gave up or was released.
							XdspConnection con = pool.checkConnection();
							if (con != null) {
								// The probe served only to test the server and is closed at once;
								// the pool's lists are untouched.
								pool.setAvailable(true);
								con.close();
								log(LOG_LEVEL_WARNING, "Health Checker connection success, "
										+ pool.getName());
							}
							else {
								log(LOG_LEVEL_TRACE, "Health Checker connection fail, "
										+ pool.getName());
							}
						}
						catch (XdspException e) {
							log(LOG_LEVEL_WARNING, "Health Checker connection fault occured, "
									+ pool.getName());
						} catch (Exception e) {
						}
					}
				} catch (InterruptedException e) {
					// The interrupt from setRunnable(false) lands here and the loop condition then
					// ends the thread; an interrupt while runnable is still true just starts the
					// next sleep.
					log(LOG_LEVEL_WARNING, "Health Checker sleep fail, " + pool.getName());
				}

			}

			// Cleared so a later setRunnable has no thread to interrupt.
			thread = null;
		}
	}

//===============================================

	/**
	 * getBatchHandle() : batch, sync connection handle 가져오기 성공여부 로그안 남김.
	 *
	 *
	 * return : 성공 - handle
	 *          실패 - -1
	 *
	 */
	public int getBatchHandle(String name, String database, String owner, String table,
			String column, boolean sync ) {
        // Tries the same name.primary, name.secondary order as the other lookups, but calls the
        // native connect directly: no availability check, no fast list, and checkedOut unchanged.
        String pooltmp = "";
        int handle = -1;
        {
        for(int i = 0 ; i < pools.size() ; i++)
        {
            switch (i) {
            case 0 : pooltmp =   name + ".primary";    break;
            case 1 :pooltmp = name + ".secondary";     break;
            case 2 :pooltmp =  name + ".third";        break;
            case 3 :pooltmp =  name + ".fourth"; break;
            case 4 :pooltmp =  name + ".fifth";        break;
            case 5 :pooltmp =  name + ".sixth";        break;
            case 6 :pooltmp =  name + ".seventh";      break;
            case 7 :pooltmp =  name + ".eighth";       break;
            case 8 :pooltmp =  name + ".ninth";        break;
            case 9 :pooltmp =  name + ".tenth";        break;
            default : break;
            }

        log(LOG_LEVEL_WARNING, "connection poolname is = " + pooltmp);
        XdspConnectionPool pool = pools.get(pooltmp);
        if (pool == null) {
            log(LOG_LEVEL_WARNING, "Can not find pool name, " + pooltmp
                    + " in XdspConnectionManager.getConnection()");
            break;
        }
        try {
        	// The outer class can read the inner pool's private fields directly; each call opens a
        	// new native handle.
        	if(sync)
        	{
        		/* sync Connection */
        		handle  = XdspNative.sync_connect(pool.ip, pool.port, pool.loginTimeout, pool.user, pool.password, database, owner, table, column);
        	}
        	else
        	{
        		/* Batch Connection */
        		handle  = XdspNative.batch_connect(pool.ip, pool.port, pool.loginTimeout, pool.user, pool.password, database, owner, table, column);
        	}
            // The first handle other than -1 ends the search; -1 moves on to the next suffix.
            if (handle!=-1)
            {
            	break;
            }

        } catch (Exception e) {
        	// An exception counts as a failed pool: handle goes back to -1 and the next suffix is
        	// tried.
        	handle = -1;
            log(LOG_LEVEL_WARNING, "pool connection fault occured, " + pooltmp
                    + " in XdspConnectionManager.createSyncContext()" + e.toString());
        }
        }
        }
        // -1 when every pool under name failed, the first suffix was missing, or the manager has
        // no pools.
        return handle;
    }

}
