/*
 * Client for a request/reply protocol over TCP. It opens a socket, sends a login request, then
 * sends crypto commands tied to a column identifier and returns the reply payload. Requests are
 * built through Stlv as tag records nested inside a general wrapper. Replies are read as an 8-byte
 * header, whose bytes 4 to 7 give the body length, followed by the body, which is decoded into an
 * XdspRepCrypto. connect must run before request, because it creates the socket streams that
 * XDSP_TCP_Send and XDSP_TCP_Recv share. Failures become negative codes: connect returns them,
 * while request returns null and leaves them in errorCode.
 */
package com.nortevia.xdbe.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class Connect {
    private String ip;
    private int port;
    private int timeout;
    private int authType;
    private String keyPath;
    private String keyPassword;
    private String userid;
    private String userPassword;
    /**
     * Set and read only through setOccufied and getOccufied; connect and request never consult it.
     */
    private boolean is_occufied = false;
    private int sockid = -1;
    /**
     * Last failure code, written by XDSP_TCP_Send, XDSP_TCP_Recv and request, and read back
     * through getErrorCode.
     */
    private int errorCode = 0;
    /**
     * Server retcode from the most recent decoded request reply, kept apart from errorCode.
     */
    private int returnCode = 0;
    SocketAddress soAddress;
    /**
     * Socket and buffered streams are created by connect and shared by the send and receive
     * methods, so those methods need a prior successful connect.
     */
    Socket so;
    BufferedInputStream is;
    BufferedOutputStream os;
    public static final byte arIv[] = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 ,0xA, 0xB, 0xC, 0xD, 0xE, 0xF, 0x10 };
    public static final byte arKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 ,0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    public Connect(String ip, int port, int timeout, int authType, String keyPath, String keyPassword, String userid, String userPassword) {
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
        this.authType = authType;
        this.keyPath = keyPath;
        this.keyPassword = keyPassword;
        this.userid = userid;
        this.userPassword = userPassword;
    }

    /**
     * Leaves every field at its default, so userid must be set some other way before connect,
     * which calls toUpperCase on it.
     */
    public Connect() {
        ;
    }

    /**
     * Returns the server's retcode from the login reply, or a negative code: -9951 or -9952 for
     * encode or decode failures, a socket-specific code for connection errors, or errorCode when
     * the receive step gives no message.
     */
    public int connect() {
        XdspReqCrypto reqCrypto = new XdspReqCrypto();
        XdspRepCrypto repCrypto = new XdspRepCrypto();
        // Keeps only the low 32 bits of the millisecond clock, so the value can be negative; the
        // same number is both sent and mixed into the password digest.
        int authTime = (int)(new Date()).getTime();
        reqCrypto.setAuth_time(authTime);
        reqCrypto.setAuth_type(this.authType);
        reqCrypto.setAuth_algid(Constants.XE_CSP_HASHID_MD5);
        reqCrypto.setUser_id(this.userid.toUpperCase());
        // The digested string is the decimal auth time followed by the password, for example 12345
        // and "pw" give the MD5 of "12345pw".
        String plainPw = "" + authTime + this.userPassword;
        String digestPw = digestPassword(plainPw);
        reqCrypto.setPassword(digestPw);
        byte[] plainMsg = null;
        try {
            plainMsg = XDSP_REQ_CRYPTO_Encode(reqCrypto);
        } catch (Exception e) {
            e.printStackTrace();
            return -9951;
        }
        byte[] recvMsg = null;
        try {
            soAddress = new InetSocketAddress(ip, port);
            so = new Socket();
            // timeout is in seconds, so 5 gives a 5000 ms read timeout, and 0 makes reads wait
            // indefinitely.
            so.setSoTimeout(timeout * 1000);
            so.setReuseAddress(true);
            // Linger of zero makes close drop unsent data and reset the connection instead of a
            // graceful shutdown.
            so.setSoLinger(true, 0);
            so.connect(soAddress);
            is = new BufferedInputStream(so.getInputStream());
            os = new BufferedOutputStream(so.getOutputStream());
            XDSP_TCP_Send(plainMsg);
            // Passing 1 stops XDSP_TCP_Recv from reconnecting and resending, which would otherwise
            // call connect again from inside connect.
            recvMsg = XDSP_TCP_Recv(1, plainMsg);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -9903;
        } catch (SocketTimeoutException e) {
            try { so.close(); } catch (IOException e2) {}
            e.printStackTrace();
            return -9916;
        } catch (ConnectException e) {
            e.printStackTrace();
            return -9908;
        } catch (IOException e) {
            close();
            e.printStackTrace();
            return -9906;
        } catch (Exception e) {
            close();
            e.printStackTrace();
            return -9901;
        }
        // XDSP_TCP_Recv signals failure with null and leaves the reason in errorCode.
        if(recvMsg == null) {
            return errorCode;
        }
        try {
            repCrypto = XDSP_REP_CRYPTO_Decode(recvMsg);
        } catch (StlvException e) {
            e.printStackTrace();
            return -9952;
        }
        return repCrypto.getRetcode();
    }
    
    public void setOccufied(boolean is_occufied) {
        this.is_occufied = is_occufied;
    }
    
    public boolean getOccufied() {
        return is_occufied;
    }
    
    public void setSocketID(int sockid) {
        this.sockid = sockid;
    }
    
    public int getSocketID() {
        return sockid;
    }

    /**
     * close does not null the fields; connect replaces the socket and both streams with new ones.
     */
    public int reConnect() { 
        this.close();
        return this.connect();
    }

    /**
     * Writes the whole message and flushes the buffered stream so it leaves at once; on failure it
     * records -9913 and rethrows.
     */
    public void XDSP_TCP_Send(byte[] plainMsg) throws Exception {
        try {
            os.write(plainMsg, 0, plainMsg.length);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -9913;
            throw e;
        }
        return;
    }

    /**
     * When ret is 0, end of stream or a socket error during the header read triggers reConnect and
     * a resend of plainMsg before reading again. The result is the 8-byte header and the body
     * joined, or null with errorCode set.
     */
    public byte[] XDSP_TCP_Recv(int ret, byte[] plainMsg) {
        int readSize = 0;
        int msgLen = 0, headerLen = 8;
        int total = 0;
        int recv = 0;
        int reSendCount = 0;
        byte[] header = new byte[8];
        byte[] plainBody = null;
        byte[] recvMsg = null;
        try {
            readSize = headerLen;
            while(readSize > 0) {
                try {
                    recv = is.read(header, total, readSize);
                    if(recv < 0) {
                        // Up to five resends on end of stream for request calls; login calls (ret
                        // 1) fail at once with -9932.
                        if(ret == 0 && reSendCount < 5) {
                            this.reConnect();
                            this.XDSP_TCP_Send(plainMsg);
                            reSendCount++;
                            continue;
                        }
                        errorCode = -9932;
                        return null;
                    }
                    else if(recv == 0) {
                        break;
                    }
                } catch(ConnectException e) {
                    errorCode = -9908;
                    return null;
                } catch(SocketException e) {
                    // Socket errors are retried until the count exceeds five, then rethrown to the
                    // outer handler, which records -9909.
                    if(reSendCount > 5) {
                        throw e;
                    }
                    reSendCount++;
                    if(ret == 0) {
                        if(this.reConnect() != 0) {
                            errorCode = -9908;
                            return null;
                        }
                        // A resend that throws reaches the outer handlers, which overwrite the
                        // -9913 set by XDSP_TCP_Send.
                        this.XDSP_TCP_Send(plainMsg);
                        continue;
                    }
                    errorCode = -9932;
                    return null;
                }
                // total is the fill position in the header, so a short read of 3 bytes leaves 5 to
                // read at offset 3.
                readSize = readSize - recv;
                total += recv;
            }

            // Big-endian length from bytes 4 to 7; the masks undo sign extension, so bytes 00 00
            // 01 02 give 258.
            msgLen = (header[4] << 24)&0xFF000000 | (header[5] << 16)&0xff0000 | (header[6] << 8)&0xff00 | header[7]&0xff;
            readSize = msgLen;
            // A zero length, or a negative one from a high first byte, is rejected with -9931.
            if(msgLen > 0) {
                plainBody = new byte[msgLen];
                // For a 258-byte body the combined message is 266 bytes, header first.
                recvMsg = new byte[8 + msgLen];
            } else {
                errorCode = -9931;
                return null;
            }

            total = 0;
            while(readSize > 0) {
                if((recv = is.read(plainBody, total, readSize)) < 0) {
                    errorCode = -9933;
                    return null;
                }
                else if(recv == 0) {
                    // A zero-byte read ends the loop early, and any unfilled tail of the body
                    // stays zero.
                    break;
                }
                readSize = readSize - recv;
                total += recv;
            }
            System.arraycopy(header, 0, recvMsg, 0, 8);
            System.arraycopy(plainBody, 0, recvMsg, 8, msgLen);
        } catch(ConnectException e) {
            e.printStackTrace();
            errorCode = -9908;
            return null;
        } catch(SocketException e) {
            e.printStackTrace();
            errorCode = -9909;
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            errorCode = -9903;
            return null;
        } catch(SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = -9916;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -9912;
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -9901;
            return null;
        }
        return recvMsg;
    }

    /**
     * Sends one command on the open connection and returns the first result item's bytes, an empty
     * array when the reply has no result list, or null with errorCode set. dataSize is not read;
     * the whole srcData array is sent.
     */
    public byte[] request(int command, String dbmid, byte[] srcData, int dataSize) {
        XdspReqCrypto reqCrypto = new XdspReqCrypto();
        XdspRepCrypto repCrypto = new XdspRepCrypto();
        reqCrypto.setCommand(command);
        reqCrypto.setDbmid(dbmid);
        ArrayList<ByteBuffer> src_tlv_list = new ArrayList<ByteBuffer>();
        // The request always carries exactly one source item, the wrapped srcData.
        src_tlv_list.add(ByteBuffer.wrap(srcData));
        reqCrypto.setP_src_list(src_tlv_list);
        byte[] sendMsg = null;
        byte[] recvData = null;
        try {
            sendMsg = XDSP_REQ_CRYPTO_Encode(reqCrypto);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -9951;
            return null;
        }
        try {
            XDSP_TCP_Send(sendMsg);
            // Passing 0 lets the receive step reconnect and resend this same message on dropped
            // connections.
            recvData = XDSP_TCP_Recv(0, sendMsg);
        } catch(ConnectException e) {
            e.printStackTrace();
            errorCode = -9908;
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            errorCode = -9903;
            return null;
        } catch(SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = -9916;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -9906;
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -9901;
            return null;
        }
        if(recvData == null) {
            return null;
        }
        try {
            repCrypto = XDSP_REP_CRYPTO_Decode(recvData);
        } catch (StlvException e) {
            e.printStackTrace();
            errorCode = -9907;
            return null;
        }
        // Removing the single source item empties the list, so on success it is always replaced by
        // the reply's destination list.
        src_tlv_list.remove(0);
        returnCode = repCrypto.getRetcode();
        if (returnCode == 0) {
            if(src_tlv_list.isEmpty()) {
                src_tlv_list = repCrypto.getP_dest_list();
            }
            if(src_tlv_list == null) {
                return new byte[0];
            }
            // Returns the backing array of the first result, which for a decoded reply is the byte
            // array returned by Stlv.tlvScanBin.
            return src_tlv_list.get(0).array();
        } else {
            // A nonzero server retcode is mapped to 402 for encrypt commands, 403 for decrypt
            // commands and 401 otherwise, while returnCode keeps the server's own value.
            switch (command) {
            case Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT:
            case Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT64:
                errorCode = 402;
                break;
            case Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT:
            case Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT64:
                errorCode = 403;
                break;
            default:
                errorCode = 401;
                break;
            }
            return null;
        }
    }

    /**
     * Closes each stream and then the socket; an exception stops the remaining closes and is only
     * printed.
     */
    public void close() {
        try{	    
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (so != null)
                so.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * MD5 over the string's bytes in the platform default charset, returned as Base64: 16 digest
     * bytes give a 24-character string.
     */
    public static String digestPassword(String srcString) {
        byte[] srcbuf = srcString.getBytes();
        org.bouncycastle.crypto.Digest digester = new org.bouncycastle.crypto.digests.MD5Digest();
        digester.reset();
        digester.update(srcbuf, 0, srcbuf.length);
        byte[] digest = new byte[digester.getDigestSize()];
        digester.doFinal(digest, 0);
        return new String(org.bouncycastle.util.encoders.Base64.encode(digest));
    }

    /**
     * Joins the four names with newlines, so "db", "own", "t", "c" hash the text "db\nown\nt\nc".
     * The SHA-1 result of 20 bytes becomes a 28-character Base64 identifier.
     */
    public static String XDSP_API_GetDBMID(String database, String owner, String table, String column) {
        String dbmid = database + "\n";
        dbmid = dbmid + owner + "\n";
        dbmid = dbmid + table + "\n";
        dbmid = dbmid + column;
        byte[] srcbuf = dbmid.getBytes();
        org.bouncycastle.crypto.Digest digester = new org.bouncycastle.crypto.digests.SHA1Digest();
        digester.reset();
        digester.update(srcbuf, 0, srcbuf.length);
        byte[] digest = new byte[digester.getDigestSize()];
        digester.doFinal(digest, 0);
        return new String(org.bouncycastle.util.encoders.Base64.encode(digest));
    }

    /**
     * Reads a fixed-size header, a 16-byte IV and a 16-byte key in that order from the stream's
     * current position; a short stream leaves the unread bytes as zero.
     */
    public static XdspKF XDSP_KF_Decode(ByteArrayInputStream msg) {
        XdspKF kf = new XdspKF();
        
        byte[] header = new byte[Constants.Xdsp_Type.XDSP_CONST_KF_HEADER_SIZE];
        msg.read(header, 0, Constants.Xdsp_Type.XDSP_CONST_KF_HEADER_SIZE);
        kf.setHeader(header);

        byte[] iv = new byte[16];
        msg.read(iv, 0, 16);
        kf.setIv(iv);

        byte[] key = new byte[16];
        msg.read(key, 0, 16);
        kf.setKey(key);

        return kf;
    }

    /**
     * Builds the inner records in order: version, optional authentication fields, optional command
     * block. It then wraps all of them in one general wrapper record. Each negative Stlv return
     * aborts with an exception carrying a fixed code.
     */
    private static byte[] XDSP_REQ_CRYPTO_Encode(XdspReqCrypto reqCrypto) throws Exception
    {
        int offset = 0;
        java.io.ByteArrayOutputStream baos = new ByteArrayOutputStream( );

        /* Encode XDSP Handling Version  */
        offset = Stlv.tlvEncodeInt(baos, Constants.XDSP_TAG_REQ_VERSION, reqCrypto.getVersion());
        if(offset < 0) {
            throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_VERSION:-1167");
        }

        /* set authentication  */
        if(reqCrypto.getAuth_type() > 0)
        {
            // A failed auth type encode sets the type to 0 instead of throwing, so the checks
            // below see 0.
            offset = Stlv.tlvEncodeInt(baos, Constants.XDSP_TAG_AUTH_TYPE, reqCrypto.getAuth_type());
            if(offset < 0) {
                reqCrypto.setAuth_type(0);
            }

            if((reqCrypto.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_PLAIN_PASSWORD) 
                || (reqCrypto.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_SYMM_ENC_PASSWORD)
                || (reqCrypto.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_ASYM_ENC_PASSWORD)
                || (reqCrypto.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_ORACLE_PASSWORD) 
                || (reqCrypto.getAuth_type() == Constants.XDSP_CONST_AUTH_TYPE_DIGEST_PASSWORD))
            {
                // Every listed type except plain password also sends the auth time and algorithm
                // id, which the server needs to check the time-salted digest.
                if(reqCrypto.getAuth_type() != Constants.XDSP_CONST_AUTH_TYPE_PLAIN_PASSWORD)
                {
                    offset = Stlv.tlvEncodeInt(baos, Constants.XDSP_TAG_AUTH_TIME, reqCrypto.getAuth_time());
                    if(offset < 0) {
                        throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1169");
                    }

                    offset = Stlv.tlvEncodeInt(baos, Constants.XDSP_TAG_AUTH_ALGID, reqCrypto.getAuth_algid());
                    if(offset < 0) {
                        throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1170");
                    }
                }

                offset = Stlv.tlvEncodeStr(baos, Constants.XDSP_TAG_USER_ID, reqCrypto.getUser_id());
                if (offset < 0) {
                    throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1171");
                }

                offset = Stlv.tlvEncodeStr(baos, Constants.XDSP_TAG_USER_PASSWORD, reqCrypto.getPassword());
                if(offset < 0) {
                    throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1172");
                }
            }
        }

        /* set crypto command */
        if(reqCrypto.getCommand() > 0)
        {
            offset = Stlv.tlvEncodeInt(baos, Constants.XDSP_TAG_COMMAND, reqCrypto.getCommand());
            if(offset < 0) {
                throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND:-1181");
            }

            offset = Stlv.tlvEncodeInt(baos, Constants.XDSP_TAG_MODE, reqCrypto.getMode());
            if (offset < 0) {
                throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_MODE:-1182");
            }

            // The command block is only written when the command is positive, so a login request
            // from connect carries authentication alone.
            if(reqCrypto.getDbmid() != null)
            {
                offset = Stlv.tlvEncodeStr(baos, Constants.XDSP_TAG_CRYPTO_DBMID, reqCrypto.getDbmid());
                if(offset < 0) {
                    throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_DBMID:-1183");
                }
            }

            // Each source item is encoded into a separate buffer first, so the wrapper record
            // below can hold all items with one length.
            ArrayList<ByteBuffer> p_src_list = reqCrypto.getP_src_list();
            int numOfSrc = p_src_list.size();
            offset = Stlv.tlvEncodeInt(baos, Constants.XDSP_TAG_CRYPTO_N_SRC_TEXT, numOfSrc);
            if(offset < 0) {
                throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_DBMID:-1183");
            }

            if(numOfSrc > 0)
            {
                java.io.ByteArrayOutputStream srcTLVList = new ByteArrayOutputStream( );
                for(ByteBuffer item : p_src_list) {
                    byte[] src = item.array();
                    offset = Stlv.tlvEncodeBin(srcTLVList, Constants.XDSP_TAG_CRYPTO_SRC_TEXT, src);
                    if(offset < 0) {
                        throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_SRC_TEXT:-1190");
                    }
                }
                offset = Stlv.tlvEncodeBin(baos, Constants.XDSP_TAG_CRYPTO_SRC_TEXT_WRAPPER, srcTLVList.toByteArray());
                if(offset < 0) {
                    throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_SRC_TEXT_WRAPPER:-1187");
                }
            }
        }

        java.io.ByteArrayOutputStream tlvMsg_baos = new ByteArrayOutputStream( );
        // The outer wrapper is what XDSP_REP_CRYPTO_Decode unwraps first on the reply side.
        offset = Stlv.tlvEncodeBin(tlvMsg_baos, Constants.XDSP_TAG_GENERAL_WRAPPER, baos.toByteArray());
        if(offset < 0) {
            throw new Exception("XDSP_ERR_ENCODE_REQ_CRYPTO_GENERAL_WRAPPER:-1166");
        }

        return tlvMsg_baos.toByteArray();
    } 

    /**
     * Unwraps the general wrapper, reads version, command and retcode, then extracts the declared
     * number of result items from the destination wrapper. Scan failures surface as StlvException.
     */
    private static XdspRepCrypto XDSP_REP_CRYPTO_Decode(byte[] repCryptoMsg) throws StlvException
    {
        XdspRepCrypto repCrypto = new XdspRepCrypto();
        byte[] tlvMsg = null;

        /* unpack the real XDSP message, from the XDSP_TVD_PKGDATA TLV */
        tlvMsg = Stlv.tlvScanBin(repCryptoMsg, Constants.XDSP_TAG_GENERAL_WRAPPER);
        repCrypto.setVersion(Stlv.tlvScanInt(tlvMsg, Constants.XDSP_TAG_REP_VERSION));
        repCrypto.setCommand(Stlv.tlvScanInt(tlvMsg, Constants.XDSP_TAG_COMMAND));
        repCrypto.setRetcode(Stlv.tlvScanInt(tlvMsg, Constants.XDSP_TAG_RETURN_CODE));

        // Parse Result TLV Data 
        int resultCnt =  Stlv.tlvScanInt(tlvMsg, Constants.XDSP_TAG_CRYPTO_N_DEST_TEXT);
        // With a count of zero or less no destination list is set, which request turns into an
        // empty array.
        if(resultCnt > 0) {
            byte[] resultText = Stlv.tlvScanBin(tlvMsg, Constants.XDSP_TAG_CRYPTO_DEST_TEXT_WRAPPER);
            byte[] remainTLV = resultText;

            int moveOfset = 0;

            ArrayList<ByteBuffer> p_dest_list = new ArrayList<ByteBuffer>();
            for(int repCnt = 0; repCnt < resultCnt; repCnt++) {
                byte[] result = Stlv.tlvScanBin(remainTLV, Constants.XDSP_TAG_CRYPTO_DEST_TEXT);
                // Before each following item, the record just read is cut off the front of the
                // remaining bytes, using a size that Stlv.getBinLen derives from the item's
                // length; the last item needs no cut.
                if(repCnt < resultCnt - 1) {
                    moveOfset = result.length;
                    moveOfset = Stlv.getBinLen(moveOfset);
                    remainTLV = Stlv.cutByteArr(remainTLV, moveOfset-1, remainTLV.length - moveOfset);
                }
                p_dest_list.add(ByteBuffer.wrap(result));
            }
            repCrypto.setP_dest_list(p_dest_list);
        }

        return repCrypto;
    }
}
