/*
 * Keeps one TCP session to a sync-management server and exchanges tag-length-value encoded
 * requests and replies over it. connect() sends an authentication request carrying a time-salted
 * MD5 password digest, and the two request() overloads reuse the same socket and streams to send
 * crypto commands or a key fetch named by a SHA-1 based DBMID. Each exchange runs
 * XDSP_REQ_CRYPTO_Encode, XDSP_TCP_Send, XDSP_TCP_Recv and XDSP_REP_CRYPTO_Decode in that order.
 * When a method returns null, the reason is a code left in the shared errorCode field and read
 * through getErrorCode(). The request methods use the streams that connect() opens, so connect()
 * must run first. Static helpers hash passwords and DBMIDs and parse a key file header.
 */
package com.nortevia.xdbe.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * 동기화 관리 API 연결을 위한 자원들을 가지고 있는 클래스
 *
 */
public class BatchSyncConnect
{
	/**
	 * Connection and login settings, filled only by the full constructor; the no-argument
	 * constructor leaves them null or zero.
	 */
	private String ip;  
	private int port;
	/**
	 * Seconds; connect() multiplies this by 1000 for the socket read timeout.
	 */
	private int timeout;
	/**
	 * Chooses which authentication tags XDSP_REQ_CRYPTO_Encode writes; a value of 0 or less writes
	 * none.
	 */
	private int authType;  	 
	private String keyPath;
	private String keyPassword;
	private String userid; 
	private String userPassword;
	/**
	 * These four names are upper-cased and hashed into the DBMID by request().
	 */
	private String database;
	private String owner; 	 
	private String table; 	 
	private String column;  
	
	/**
	 * Set by request() to the DBMID it computed, so callers can reuse it with request(int, String,
	 * byte[], int).
	 */
	public String dbmid = null;

	/**
	 * Socket and buffered streams shared by connect, send, receive and close; each connect
	 * replaces them.
	 */
	SocketAddress soAddress;
	Socket so;
	BufferedInputStream is;
	BufferedOutputStream os;
	
	/**
	 * Last failure code. It is set by send, receive and the request methods, and request(int,
	 * String, byte[], int) also stores the server return code here.
	 */
	private int errorCode = 0;
   
    /**
     * Sent as the only source item of the key fetch in request().
     */
    public static final byte[] arIv = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10};    ;
    public static final byte[] arKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; ;


	/**
	 * 동기화 관리 API 연결 클래스 생성자 
	 * 
	 * @param ip String 서버 주소
	 * @param port int 연결 포트
	 * @param timeout int 타임아웃 값
	 * @param authType int 인증 타입
	 * @param keyPath String KF 키 경로
	 * @param keyPassword String 키 패스워드
	 * @param userid String 사용자 아이디 문자열
	 * @param userPassword String 사용자 패스워드
	 * @param database String 데이터베이스 이름
	 * @param owner String 사용자 이름
	 * @param table String 테이블 이름
	 * @param column String 컬럼 이름
	 */
	public BatchSyncConnect(String ip, int port, int timeout, int authType,
			String keyPath, String keyPassword, String userid, String userPassword, 
			String database, String owner, String table, String column) {

		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
		this.authType = authType;
		this.keyPath = keyPath;
		this.keyPassword = keyPassword;
		this.userid = userid;
		this.userPassword = userPassword;
		this.database = database;
		this.owner = owner;
		this.table = table;
		this.column = column;
	}
	
	public BatchSyncConnect(){	
	}
	
	/**
	 * 동기화 관리 API 서버에 연결하는 메소드
	 *
	 * @return 리턴값 (성공:0,실패:에러코드)
	 */
	public int connect()
    {
		// One request object carries the authentication fields; no command is set on it.
		XdspReqCrypto argReq = new XdspReqCrypto();;
		XdspRepCrypto argRep = new XdspRepCrypto();    		
		byte[] encode_buf;
		byte[] response;
		int retcode;
		
		// The millisecond clock is cast to int. That same value is sent as the auth time and
		// prefixed to the password before hashing, so with time 12345 and password "pw" the hashed
		// text is "12345pw".
		int time_s = (int) new Date().getTime();

		argReq.setAuth_time(time_s);  
		argReq.setAuth_type(authType); 
		argReq.setAuth_algid(Constants.XE_CSP_HASHID_MD5);
        // The user id is always sent upper-cased, whatever case the caller used.
        argReq.setUser_id(userid.toUpperCase());
        argReq.setPassword(digestPassword(time_s + userPassword));

        
    	try{
			// An encoding failure returns -9951 before any socket is opened.
			encode_buf = XDSP_REQ_CRYPTO_Encode(argReq);	
    	} catch(Exception e2) {
    		e2.printStackTrace();    		
    		return -9951;
    	}

		try{
	    	soAddress = new InetSocketAddress(ip, port);
	    	so = new Socket();
	    	// The read timeout applies to every later read on this socket. With timeout 30, reads
	    	// wait up to 30000 ms and then throw SocketTimeoutException, which is mapped to -9916.
	    	so.setSoTimeout(timeout * 1000);	
			so.setReuseAddress(true);
			// Linger on with zero seconds makes close() drop the connection at once instead of
			// waiting for unsent data.
			so.setSoLinger(true, 0);
			so.connect(soAddress);
			is = new BufferedInputStream(so.getInputStream());
			os = new BufferedOutputStream(so.getOutputStream());
			
			XDSP_TCP_Send(encode_buf);		
			// connFlag 1 stops the receive loop from calling reConnect, which would call connect
			// again from inside connect.
			response = XDSP_TCP_Recv(1, encode_buf);    	
		} catch(UnknownHostException uhe){
			uhe.printStackTrace();
    			return -9903;
    	} catch(SocketTimeoutException ste){
    		ste.printStackTrace();
    		return -9916;
    	} catch(IOException ie){
    		ie.printStackTrace();		
    		return -9906;
    	} catch(Exception e1){
    		e1.printStackTrace();
    		return -9901;		
    	}
    	
    	// XDSP_TCP_Recv returns null only after storing its failure code, so that code is
    	// returned.
    	if(response == null)
    		return errorCode;
    	
    	// decode response
    	try{
			argRep = XDSP_REP_CRYPTO_Decode(response);
    	} catch(StlvException e2){
    		e2.printStackTrace();		
    		return -9952;
    	}
    	// Server code 0 means success. Code 104 is mapped to -9920, and any other code is returned
    	// unchanged.
    	retcode = argRep.getRetcode(); 
    	
		// authentication failure reported by the server
		if(retcode == 104)
			return -9920;
		
		return argRep.getRetcode();
    }
	
	/**
	 * Runs the full login again, not just a socket reopen, and returns connect()'s code.
	 * XDSP_TCP_Recv calls this to recover a dropped connection.
	 */
	public int reConnect(){
		int rv = 0;
		this.close();
		rv = this.connect();
		return rv;
	}
	
	/**
	 * Writes the whole buffer and flushes, so the request leaves at once rather than waiting in
	 * the buffer. On failure it stores -9913 and rethrows; the callers' catch blocks then set
	 * their own codes.
	 */
	public void XDSP_TCP_Send(byte[] send_buf) throws Exception
    {
    	try{
			os.write(send_buf, 0, send_buf.length);
			os.flush();    				
    	}catch(Exception sn){
    		sn.printStackTrace();
    		errorCode = -9913;
    		throw sn;
    	}
    }
    
    /**
     * Reads one frame: an 8-byte header whose bytes 4 to 7 hold the body length, then the body. It
     * returns header and body joined. With connFlag 0, end of stream or a SocketException during
     * the header triggers reConnect and a resend of encbufofdata, a limited number of times; with
     * connFlag 1 it fails with -9932.
     */
    public byte[] XDSP_TCP_Recv(int connFlag, byte[] encbufofdata)
    {    	  	    	
    	int l = 0;
    	int remain = 0, count = 0;
    	int readsize = 0;
    	int errCnt = 0;
    	byte[] ret = null;
    		
    	// 8-byte message header; bytes 4..7 hold the body length
    	byte[] readbuf = new byte[8];
    	
		try { 				
			remain = 8;
			// read may return fewer bytes than asked, so count and remain track progress until all
			// 8 header bytes are in.
			while (remain > 0)
			{    			
				try{
					readsize = is.read(readbuf, count, remain);
		
					if (readsize < 0) {
						// A negative result means the peer closed the stream. For request traffic
						// the connection is rebuilt and the same encoded request is sent again
						// before reading resumes.
						if(connFlag == 0 && errCnt < 5){
							this.reConnect();
							XDSP_TCP_Send(encbufofdata);
							errCnt++;
						}else{
		    				errorCode = -9932;
		    				return null;		    				
						}						
					} else if (readsize == 0) {
						break;
					} else {
						remain -= readsize;
						count += readsize;
					}
				}catch(SocketException se){
					// A SocketException past the retry limit is rethrown to the outer IOException
					// handler, which reports -9912.
					if(errCnt > 5){
						throw se;
					}else{
						errCnt++;
						if(connFlag == 0){
							this.reConnect();
							XDSP_TCP_Send(encbufofdata);							
						}else{
		    				errorCode = -9932;
		    				return null;	
						}
					}
				}
			}
		    
			// Big-endian 32-bit length; masking each shifted byte undoes Java's sign extension.
			// Header bytes 00 00 01 2C give 256 + 44 = 300.
			l = ((readbuf[4] << 24) & 0xFF000000)
			    | ((readbuf[5] << 16) & 0x00FF0000)
			    | ((readbuf[6] << 8) & 0x0000FF00)
			    | (readbuf[7] & 0x000000FF);
			    
			// Zero, or a top bit that makes the int negative, is rejected with -9931 before any
			// buffer is allocated.
			if(l <= 0){ // When 'STLV Length' is invalid...
	    		errorCode = -9931;
	    		return null;
			}
			byte[] buf = new byte[l];
			// The frame is kept whole, header included, because the decoder scans the full byte
			// array.
			ret = new byte[l + 8];  

			remain = l;
			count = 0;
			while (remain > 0) {
				// End of stream in the middle of the body fails with -9933, with no reconnect.
				if ((readsize = is.read(buf, count, remain)) < 0) {
					errorCode = -9933;
	    			return null;
				} else if (readsize == 0) {
					break;
				} else {
					remain -= readsize;
					count += readsize;
				}
			}
	
			System.arraycopy(readbuf, 0, ret, 0, 8);
			System.arraycopy(buf, 0, ret, 8, l);
    	}catch(UnknownHostException uhe){
    		uhe.printStackTrace();
    		errorCode = -9903;
    		return null;
    	}catch(SocketTimeoutException ste){
    		ste.printStackTrace();
    		errorCode = -9916;
    		return null;
    	}catch(IOException ie){
    		ie.printStackTrace();
    		errorCode = -9912;
    		return null;
    	}catch(Exception e1){
    		e1.printStackTrace();
    		errorCode = -9901;	
    		return null;
    	}
		
		return ret;
    	
    }
	
    /**
     * Sends one command on one data item and returns the first result item. On a nonzero server
     * code it returns null and maps the code by command type.
     */
    public byte[] request(int command, String dbmid, byte[] data, int mode) {
        XdspReqCrypto argReq = new XdspReqCrypto();
        XdspRepCrypto argRep = new XdspRepCrypto();
        byte[] encode_buf = null;
        byte[] response = null;
        
        argReq.setCommand(command);
        argReq.setMode(mode);
        argReq.setDbmid(dbmid);		
		
		ArrayList p_src_list = new ArrayList();
		
		// ByteBuffer.wrap shares the caller's array, and the encoder reads it back through
		// array().
		p_src_list.add(java.nio.ByteBuffer.wrap(data));
		argReq.setP_src_list(p_src_list);
    
    	try{
			encode_buf = XDSP_REQ_CRYPTO_Encode(argReq);	
    	}catch(Exception e2){
    		e2.printStackTrace();
    		errorCode = -9951;
    		return null;
    	}    	
    	
		try{
			XDSP_TCP_Send(encode_buf);		
			// connFlag 0 lets the receive step reconnect and resend if the server closed the
			// connection.
			response = XDSP_TCP_Recv(0, encode_buf);        		
		} catch(UnknownHostException uhe){
			uhe.printStackTrace();
			errorCode = -9903;
			return null;
		} catch(SocketTimeoutException ste){
			ste.printStackTrace();
			errorCode = -9916;
			return null;
		} catch(IOException ie){
			ie.printStackTrace();
			errorCode = -9912;
			return null;
		} catch(Exception e1){
			e1.printStackTrace();
			errorCode = -9901;	
			return null;
		}

    	if(response == null)
    		return null;
    	
    	// decode response
    	try{
			argRep = XDSP_REP_CRYPTO_Decode(response);
    	}catch(StlvException e2){
    		e2.printStackTrace();
    		errorCode = -9907;
    		return null;
    	}

		// Drops the only source item, so the list is now empty and the isEmpty branch below always
		// takes the reply's destination list.
		p_src_list.remove(0);	// remove "dummy src STLV"

    	
    	this.errorCode = argRep.getRetcode(); 		
    	if(errorCode == 0){
	    	if(p_src_list.isEmpty()){
	        	p_src_list = argRep.getP_dest_list();
        	}
        	// A null destination list gives an empty array rather than null, so success without
        	// data can be told apart from failure.
        	if(p_src_list == null)
        		return new byte[0];
        	// The decoder wraps each destination item with ByteBuffer.wrap, so array() returns
        	// exactly that item's bytes.
        	return ((ByteBuffer)p_src_list.get(0)).array();        	
    	}else{
    		// The server's code is replaced: 402 for either encrypt command, 403 for either
    		// decrypt command, 401 for anything else.
    		if (command == Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT || command == Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT64)
				this.errorCode = 402;
			else if (command == Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT || command == Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT64)
				this.errorCode = 403;
			else
				this.errorCode = 401;
    	}
    	
		return null;
    }
    
    public byte[] request() {
		XdspReqCrypto argReq = new XdspReqCrypto();
    	XdspRepCrypto argRep = new XdspRepCrypto();
    	byte[] encode_buf = null;
    	byte[] response = null;
    	
		// Key fetch: the DBMID comes from the configured names, and arIv is the only source item.
		argReq.setCommand(Constants.XDSP_CONST_COMMAND_GETKEY);

    	
		// Upper-casing makes names that differ only in case map to the same DBMID.
		this.dbmid = BatchSyncConnect.XDSP_API_GetDBMID(database.toUpperCase(), owner.toUpperCase(),table.toUpperCase(),column.toUpperCase());
		
		argReq.setDbmid(this.dbmid);		
		
		ArrayList p_src_list = new ArrayList();
		
		p_src_list.add(java.nio.ByteBuffer.wrap(BatchSyncConnect.arIv));
		argReq.setP_src_list(p_src_list);
    	
    
    	try{
			encode_buf = XDSP_REQ_CRYPTO_Encode(argReq);	
    	}catch(Exception e2){
    		e2.printStackTrace();
    		errorCode = -9951;
    		return null;
    	}

    	
		try{
			XDSP_TCP_Send(encode_buf);		
			response = XDSP_TCP_Recv(0, encode_buf);        		
		} catch(UnknownHostException uhe){
			uhe.printStackTrace();
			errorCode = -9903;
			return null;
		} catch(SocketTimeoutException ste){
			ste.printStackTrace();
			errorCode = -9916;
			return null;
		} catch(IOException ie){
			ie.printStackTrace();
			// An I/O failure here reports -9906, the code connect() uses, not the -9912 of the
			// other overload.
			errorCode = -9906;
			return null;
		} catch(Exception e1){
			e1.printStackTrace();
			errorCode = -9901;	
			return null;
		}
    	
    	if(response == null)
    		return null;
    	
    	// decode response
    	try{
			argRep = XDSP_REP_CRYPTO_Decode(response);
    	}catch(StlvException e2){
    		e2.printStackTrace();
    		errorCode = -9907;
    		return null;
    	}
 	
		p_src_list.remove(0);	// remove "dummy src STLV"
    	
    	// Unlike the other overload, a nonzero server code is kept as it is in errorCode.
    	this.errorCode = argRep.getRetcode(); 		
    	if(errorCode == 0){
	    	if(p_src_list.isEmpty()){
	        	p_src_list = argRep.getP_dest_list();
        	}
        	if(p_src_list == null)
        		return new byte[0];
        	return ((ByteBuffer)p_src_list.get(0)).array();        	
    	}
    	
    	return null;
    } 
    
	/**
	 * Closes input, output and socket in that order. Exceptions are printed, not thrown, so
	 * reConnect always goes on to connect.
	 */
	public void close()
    {
    	try{
    		if(is != null){
    			is.close();
    		}
    		if(os != null){
    			os.close();
    		}
    		if(so != null){
    			so.close();
    		}
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Meaningful after a method returns null or a nonzero code.
	 */
	public int getErrorCode(){
		return this.errorCode;
	}
	
	
	//////////////////////////////////
	///        STATIC METHOD        //
	//////////////////////////////////    
    /**
     * Guide의 패스워드 핑거프린팅 메소드
     *
     * @param textData String 핑거프린팅 할 String 데이터
     * @return String Base64로 Encode된 핑거프린팅된 String
     */
    public static String digestPassword(String textData)
    {
		// getBytes uses the JVM's default charset, so the hashed bytes of non-ASCII text depend on
		// that setting.
		byte[] src = textData.getBytes();
		byte[] result = null;
		
		Digest digest = new MD5Digest();    		
		digest.reset();
		digest.update(src, 0, src.length);
		result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);		
		
		// MD5 gives 16 bytes, which Base64 turns into a 24-character string.
		return new String(org.bouncycastle.util.encoders.Base64.encode(result));
    	
    }
    
	/**
	 * 요청 STLV의 <Database Name>, <DB Owner Name>, <Table Name>, <Column Name>을 이용해
	 * <DBMID>를 만들어 내는 API
	 * 
	 * @param database String 데이터베이스 이름
	 * @param owner String 소유자 이름 
	 * @param table String 테이블 이름
	 * @param column String 컬럼 이름
	 * @return String <DBMID>문자열 (Base64 encoding되어있는 값)
	 */
	public static String XDSP_API_GetDBMID(String database, String owner,
			String table, String column) {
		
    	
    	// The four names are joined with newlines, for example "DB1\nOWN\nTBL\nCOL". The SHA-1
    	// result of 20 bytes becomes a 28-character Base64 string.
    	String indata ="" + database + "\n"
		+ owner + "\n"
		+ table + "\n"
		+ column;
		
		Digest digest = new SHA1Digest();
		byte[] src = indata.getBytes();
		byte[] result = null;
		digest.reset();
		digest.update(src, 0, src.length);
		result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);	
		return new String(org.bouncycastle.util.encoders.Base64.encode(result));
	}
    
	/**
	 * unsigned 4-byte 변환 메소드<br>
	 * 자바에서 byte는 Signed로 처리되므로 Unsigned 변환을 위해 사용한다.<br>
	 * 
	 * @param aNumber int 변환할 int 값
	 * @return long Unsigned Integer로 변환된 값
	 */
	public static long unsigned32(int aNumber) {

		// Masking with 0xFFFFFFFFL keeps the low 32 bits without sign extension, so -1 becomes
		// 4294967295.
		long result = aNumber & 0xFFFFFFFFL;

		return result;
	}
    
    /**
     * Parses a key file stream. The header is 8 bytes, or XDSP_CONST_KF_HEADER_SIZE bytes with a
     * key id in bytes 8 and 9 when XdspVersion is above 2735. Byte 0 holds the opcode and flags,
     * byte 2 the IV length, byte 3 a checksum, and bytes 4 to 7 the algorithm and mode ids. The IV
     * follows the header, and every remaining byte is the key. Errors are reported in the returned
     * object: -100 for a bad checksum, -200 for a zero IV length, -300 for an unknown opcode.
     */
    static public XdspKF XDSP_KF_Decode(ByteArrayInputStream inf)
    {    	    	    
		int opcode = 0;
		int key_id = 0;
		int ivLen = 0;
		int keyLen = 0;
		int firstForCheckSum, secondForCheckSum, thirdForCheckSum, fourthForCheckSum, fifthForCheckSum, sixthForCheckSum, sevenForCheckSum, eightForCheckSum, nineForCheckSum;
		int checkSum = 0;
		
		int headerIndexForLength = 8;

		XdspKF kf = new XdspKF();
		int keyBytesLen;
		int keyOffset;
		// The size is taken before any read, so the key length is the total minus header and IV.
		// For example, 56 bytes with an 8-byte header and a 16-byte IV leave a 32-byte key.
		keyBytesLen = inf.available();
		keyOffset  = Constants.Xdsp_Type.XDSP_CONST_KF_HEADER_SIZE;

		if (XdspVersion.getVersion() > 2735)
		{
			headerIndexForLength = Constants.Xdsp_Type.XDSP_CONST_KF_HEADER_SIZE;
		}		
		else
		{
			headerIndexForLength = 8;
			keyOffset = 8;
		}	

		byte[] headerBuf = new byte[headerIndexForLength]; 	

		inf.read(headerBuf, 0, headerIndexForLength);
		kf.setHeader(headerBuf);

		firstForCheckSum  = headerBuf[0] & 0xFF;
		secondForCheckSum = headerBuf[1] & 0xFF;
		thirdForCheckSum  = headerBuf[2] & 0xFF;
		// Byte 3 is the stored checksum and is left out of the XOR below.
		checkSum          = headerBuf[3] & 0xFF;
		fourthForCheckSum = headerBuf[4] & 0xFF;
		fifthForCheckSum  = headerBuf[5] & 0xFF;
		sixthForCheckSum  = headerBuf[6] & 0xFF;
		sevenForCheckSum = headerBuf[7] & 0xFF;


		if(XdspVersion.getVersion() > 2735 ){
			eightForCheckSum = headerBuf[8] & 0xFF;
			nineForCheckSum = headerBuf[9] & 0xFF;
		}else{
			eightForCheckSum = 0; 
			nineForCheckSum = 0;
		}	


		opcode       = Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE & firstForCheckSum;
		kf.setOpcode(opcode);


		if (opcode == Constants.Xdsp_Type.XDSP_CONST_KF_OPCODE1)
		{        	 
			int verifiedCheckSum;
			
			if(XdspVersion.getVersion() > 2735 ){
				verifiedCheckSum = firstForCheckSum ^ secondForCheckSum ^ thirdForCheckSum ^ fourthForCheckSum ^ fifthForCheckSum ^ sixthForCheckSum ^ sevenForCheckSum ^ eightForCheckSum ^ nineForCheckSum;					
			}else{
				verifiedCheckSum = firstForCheckSum ^ secondForCheckSum ^ thirdForCheckSum ^ fourthForCheckSum ^ fifthForCheckSum ^ sixthForCheckSum ^ sevenForCheckSum;
			}
			
			// The XOR of all other header bytes, masked, must equal the stored byte 3.
			verifiedCheckSum = verifiedCheckSum & Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE1_PARITY;
			if (verifiedCheckSum != checkSum)
			{
				kf.setError_code(-100);
				return kf;
			}
        	
			if ((Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE1_DF_ENCODING & firstForCheckSum) == Constants.Xdsp_Type.XDSP_CONST_KF_OPCODE1_SET_DF_ENCODING)
			{
				kf.setIs_df_encoding(1);
			}
			else
			{
				kf.setIs_df_encoding(0);
			}

			if ((Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE1_RANDOM_IV & firstForCheckSum) == Constants.Xdsp_Type.XDSP_CONST_KF_OPCODE1_SET_RANDOM_IV)
			{
				kf.setIs_random_iv(1);
			}
			else
			{
				kf.setIs_random_iv(0);
			}

			fourthForCheckSum = Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE1_ENC_ALGID & fourthForCheckSum;
			kf.setEnc_algid(fourthForCheckSum);

			fifthForCheckSum = Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE1_OP_MODE & fifthForCheckSum;
			kf.setOp_mode(fifthForCheckSum);

			sixthForCheckSum = Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE1_PD_MODE & sixthForCheckSum;
			kf.setPd_mode(sixthForCheckSum);

			sevenForCheckSum = Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE1_MAC_ALGID & sevenForCheckSum;
			kf.setMac_algid(sevenForCheckSum);

			if(XdspVersion.getVersion() > 2735 ){
				// Big-endian 16-bit id: bytes 0x01 and 0x02 give 258.
				key_id = (eightForCheckSum << 8)  + nineForCheckSum;
				kf.setKey_id(key_id);
			}

			// The IV length comes from byte 2 under a mask, and it sets where the key starts.
			ivLen = Constants.Xdsp_Type.XDSP_CONST_KF_MASK_OPCODE1_IV_LEN & thirdForCheckSum;
			if (ivLen > 0)
			{
				int keyOffsetNext = keyOffset+ivLen;

				byte[] byteArrIv = new byte[ivLen];

				inf.read(byteArrIv, 0, ivLen);
				kf.setIv(byteArrIv);           

				keyLen = keyBytesLen-keyOffsetNext;
				byte[] byteArrKey = new byte[keyLen];
				inf.read(byteArrKey, 0, keyLen);

				kf.setKey(byteArrKey);
			}
			else
			{
				kf.setError_code(-200);
			}
		}
		else
		{
			kf.setError_code(-300);
		}
		return kf;
	}
    
	/**
	 * Builds nested TLVs: version, optional login fields and optional command fields go into
	 * bufOut. Source items are first grouped in their own wrapper, and the whole body is wrapped
	 * once more in the general wrapper. A negative status from any Stlv call throws an Exception
	 * whose message names the step.
	 */
	private static byte[] XDSP_REQ_CRYPTO_Encode(XdspReqCrypto arg) throws Exception
	{
		int status = 0;
		ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
		
		status = Stlv.tlvEncodeInt(bufOut, Constants.XDSP_TAG_REQ_VERSION, arg.getVersion());
		if(status < 0)
		{
			throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_VERSION:-1167");
		}
		
		// Authentication Info
				if(arg.getAuth_type() > 0)
				{
					status = Stlv.tlvEncodeInt(bufOut, Constants.XDSP_TAG_AUTH_TYPE, arg.getAuth_type());
					if(status < 0)
					{
						// If the auth type tag fails to encode, the type is reset to 0 before the
						// checks below.
						arg.setAuth_type(0);
					}
					if(( arg.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_PLAIN_PASSWORD )
							|| ( arg.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_SYMM_ENC_PASSWORD )
							||  (arg.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_ASYM_ENC_PASSWORD) 
							||  (arg.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_ORACLE_PASSWORD) 
							||  (arg.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_DIGEST_PASSWORD ))
					{
						// A plain password is sent without auth time and algorithm id; the other
						// listed types send both.
						if(arg.getAuth_type() != Constants.XDSP_CONST_AUTH_TYPE_PLAIN_PASSWORD)
						{
							status = Stlv.tlvEncodeInt(bufOut, Constants.XDSP_TAG_AUTH_TIME, arg.getAuth_time());
							if(status < 0)
							{
								throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1169");
							}
							status = Stlv.tlvEncodeInt(bufOut, Constants.XDSP_TAG_AUTH_ALGID, arg.getAuth_algid());
							if(status < 0)
							{
								throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1170");
							}
						}
						status = Stlv.tlvEncodeStr(bufOut, Constants.XDSP_TAG_USER_ID, arg.getUser_id());
						if(status < 0)
						{
							throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1171");
						}
						status = Stlv.tlvEncodeStr(bufOut, Constants.XDSP_TAG_USER_PASSWORD, arg.getPassword());
						if(status < 0)
						{
							throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1172");
						}
					}   	 	
				}

				// Command & Mode & Input Text & DBMID
				if(arg.getCommand() > 0)
				{
					// Command, mode, DBMID and source items are written only when the command is
					// positive.
					status = Stlv.tlvEncodeInt(bufOut, Constants.XDSP_TAG_COMMAND, arg.getCommand());
					if(status < 0)
					{
						throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1181");
					}

					status = Stlv.tlvEncodeInt(bufOut, Constants.XDSP_TAG_MODE, arg.getMode());

					if(status < 0)
					{
						throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_MODE:-1182");
					}

					if(arg.getDbmid() != null)
					{
						status = Stlv.tlvEncodeStr(bufOut, Constants.XDSP_TAG_CRYPTO_DBMID, arg.getDbmid()); 
						if(status < 0)
						{
							throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_DBMID:-1183");
						}
					}

					ArrayList p_src_list = arg.getP_src_list();
					int src_list_count = p_src_list.size();
					
					// The item count is written even when it is zero, but the wrapper is written
					// only when there are items.
					status = Stlv.tlvEncodeInt(bufOut, Constants.XDSP_TAG_CRYPTO_N_SRC_TEXT, src_list_count);
					
					if(status < 0)
					{
						throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_DBMID:-1183");
					}					
					if(src_list_count > 0)
					{
						ByteArrayOutputStream innerBufOut = new ByteArrayOutputStream();
						
						ByteBuffer binSrcText = null;
						for(Iterator j = p_src_list.iterator(); j.hasNext();)
						{
							binSrcText = (ByteBuffer)j.next();
							status = Stlv.tlvEncodeBin(innerBufOut, Constants.XDSP_TAG_CRYPTO_SRC_TEXT, binSrcText.array());

							if(status < 0)
							{
								throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_SRC_TEXT:-1190");
							}
						}
						
						status = Stlv.tlvEncodeBin(bufOut, Constants.XDSP_TAG_CRYPTO_SRC_TEXT_WRAPPER, innerBufOut.toByteArray());

						if(status < 0)
						{
							throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_SRC_TEXT_WRAPPER:-1187");
						}
					}
				}

				ByteArrayOutputStream generalBufOut = new ByteArrayOutputStream();
				// The outer wrapper is the frame that the reply decoder also expects first.
				status = Stlv.tlvEncodeBin(generalBufOut, Constants.XDSP_TAG_GENERAL_WRAPPER, bufOut.toByteArray());	
				if(status < 0)
				{
					throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_GENERAL_WRAPPER:-1166");
				}
				return generalBufOut.toByteArray();
			}
    
    /**
     * Scans the general wrapper for version, command, return code and destination count. When the
     * count is positive, it reads that many destination items in order from the destination
     * wrapper and keeps them as wrapped ByteBuffers.
     */
    private static XdspRepCrypto XDSP_REP_CRYPTO_Decode(byte[] encodebuf) throws StlvException
    {
		byte[] genericBuf = null;
		byte[] srcText = null;
		byte[] destBuf = null;
		ByteBuffer tmpBB = null;
		
		int dest_count = 0;

		ArrayList p_dest_list = new ArrayList();
		XdspRepCrypto retObj = new XdspRepCrypto();

		genericBuf = Stlv.tlvScanBin(encodebuf, Constants.XDSP_TAG_GENERAL_WRAPPER);
		retObj.setVersion(Stlv.tlvScanInt(genericBuf, Constants.XDSP_TAG_REP_VERSION));
		retObj.setCommand(Stlv.tlvScanInt(genericBuf, Constants.XDSP_TAG_COMMAND));

		// 사용자 인증
		retObj.setRetcode(Stlv.tlvScanInt(genericBuf, Constants.XDSP_TAG_RETURN_CODE));

		dest_count = Stlv.tlvScanInt(genericBuf, Constants.XDSP_TAG_CRYPTO_N_DEST_TEXT);

		if(dest_count > 0)
		{
			destBuf = Stlv.tlvScanBin(genericBuf, Constants.XDSP_TAG_CRYPTO_DEST_TEXT_WRAPPER);
			srcText = destBuf;
			int length = srcText.length;

			for (int i = 0; i < dest_count; i++)
			{
				// Each scan finds the first destination item left in srcText.
				destBuf = Stlv.tlvScanBin(srcText, Constants.XDSP_TAG_CRYPTO_DEST_TEXT);
				if (i < dest_count-1)
				{
					int valueLen = destBuf.length;
					int totalLen = Stlv.getBinLen(valueLen);

					// Before the next item, the encoded item just read, whose size comes from
					// Stlv.getBinLen, is cut off so the following scan finds the next one. The
					// last item needs no cut.
					srcText = Stlv.cutByteArr(srcText, totalLen-1, srcText.length - totalLen);
				}

				tmpBB = java.nio.ByteBuffer.wrap(destBuf);

				p_dest_list.add(tmpBB);
			}
			retObj.setP_dest_list(p_dest_list);
		}
		return retObj;
	}  
}
