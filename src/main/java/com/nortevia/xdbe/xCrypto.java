/*
 * Static wrapper around the XdspNative routines, holding all of its state in static fields.
 * RegisterEx runs first for an alias: it opens a native connection, then stores the returned
 * integer handle and a compression flag in two Hashtables keyed by that alias. The string,
 * byte-array and file methods look those values up by alias and pick the sync or batch, compressed
 * or plain native call. Native failures become XcryptoException codes in the string and file
 * methods, and 0, null or the input in the byte and path methods; caught exception text stays
 * readable through Error(). Hash needs no alias, and Close releases every handle, so RegisterEx
 * must run again before further use.
 */
package com.nortevia.xdbe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every caller in the JVM shares one alias table, one crypt mode and one last-error text.
 */
public class xCrypto {

    /**
     * Negative codes grouped by operation: registration -1000 to -1003, hashing -1004 and -1005,
     * string encrypt -1006 to -1008, string decrypt -1009 to -1011, file encrypt -1012 to -1020,
     * file decrypt -1021 to -1029, and IsEncryptFile -1030.
     */
    public static final int XCRYPTO_ERR_REG_ERROR = -1000;
    public static final int XCRYPTO_ERR_REG_PARAM_ERROR = -1001;
    public static final int XCRYPTO_ERR_REG_CONN_MODE_ERROR = -1002;
    public static final int XCRYPTO_ERR_REG_NATIVE_CONN_ERROR = -1003;
    public static final int XCRYPTO_ERR_HASH_PARAM_ERROR = -1004;
    public static final int XCRYPTO_ERR_HASH_NATIVE_FUNC_ERROR = -1005;
    public static final int XCRYPTO_ERR_STR_ENC_PARAM_ERROR = -1006;
    public static final int XCRYPTO_ERR_STR_ENC_HANDLE_ERROR = -1007;
    public static final int XCRYPTO_ERR_STR_ENC_NATIVE_FUNC_ERROR = -1008;
    public static final int XCRYPTO_ERR_STR_DEC_PARAM_ERROR = -1009;
    public static final int XCRYPTO_ERR_STR_DEC_HANDLE_ERROR = -1010;
    public static final int XCRYPTO_ERR_STR_DEC_NATIVE_FUNC_ERROR = -1011;
    public static final int XCRYPTO_ERR_FILE_ENC_PARAM_ERROR = -1012;
    public static final int XCRYPTO_ERR_FILE_ENC_HANDLE_ERROR = -1013;
    public static final int XCRYPTO_ERR_FILE_ENC_NATIVE_FUNC_ERROR = -1014;
    /**
     * The file-encrypt NATIVE codes from here to -1020 correspond one to one with native return
     * values -2 through -7 in EncFile1, and the file-decrypt ones from -1024 do the same in
     * DecFile1.
     */
    public static final int XCRYPTO_ERR_FILE_ENC_NATIVE_FILE_NAME_SAME_ERROR = -1015;
    public static final int XCRYPTO_ERR_FILE_ENC_NATIVE_LARGE_FILE_ERROR = -1016;
    public static final int XCRYPTO_ERR_FILE_ENC_NATIVE_FILE_NOTFOUND_ERROR = -1017;
    public static final int XCRYPTO_ERR_FILE_ENC_NATIVE_FILE_IO_ERROR = -1018;
    public static final int XCRYPTO_ERR_FILE_ENC_NATIVE_VERIFY_ENC_DEC_ERROR = -1019;
    public static final int XCRYPTO_ERR_FILE_ENC_NATIVE_VERIFY_NOTMATCH_ERROR = -1020;
    public static final int XCRYPTO_ERR_FILE_DEC_PARAM_ERROR = -1021;
    public static final int XCRYPTO_ERR_FILE_DEC_HANDLE_ERROR = -1022;
    public static final int XCRYPTO_ERR_FILE_DEC_NATIVE_FUNC_ERROR = -1023;
    public static final int XCRYPTO_ERR_FILE_DEC_NATIVE_FILE_NAME_SAME_ERROR = -1024;
    public static final int XCRYPTO_ERR_FILE_DEC_NATIVE_LARGE_FILE_ERROR = -1025;
    public static final int XCRYPTO_ERR_FILE_DEC_NATIVE_FILE_NOTFOUND_ERROR = -1026;
    public static final int XCRYPTO_ERR_FILE_DEC_NATIVE_FILE_IO_ERROR = -1027;
    public static final int XCRYPTO_ERR_FILE_DEC_NATIVE_VERIFY_ENC_DEC_ERROR = -1028;
    public static final int XCRYPTO_ERR_FILE_DEC_NATIVE_VERIFY_NOTMATCH_ERROR = -1029;
    public static final int XCRYPTO_ERR_FILE_ISENCRYPT_FILE_IO_ERROR = -1030;
    

    /**
     * Filled only by LibError and never reset, so it holds the most recent library-load failure
     * text.
     */
    private static String sLoadErr = "";
    /**
     * Last caught failure text, shared by all threads; a later failure on any thread overwrites
     * it, and successful calls leave it unchanged.
     */
    private static String get_Lasterror = "";
    private static String get_inierror = "";
    
    /**
     * Maps an alias String to the Integer connection handle from the native connect call; filled
     * by SetConHandle and emptied entry by entry in Close.
     */
    private static Hashtable Conhandle = new Hashtable();
    /**
     * Maps an alias to 1 when its RegisterEx mode was 3 or 4 (compressed) and 0 for modes 1 or 2;
     * the encrypt, decrypt and close paths branch on it.
     */
    private static Hashtable Comphandle = new Hashtable();
    
    // 2: synchronous cryptor, 1: batch cryptor
    private static int crypt_mode = 2;
    
    private static String sConfIniPath = "";
    private static String logPath = "./";
    
    /**
     * Comma-joined, trimmed arguments of the latest RegisterEx call that passed validation,
     * returned by CheckConnParam.
     */
    private static String sConnParam = "";
    
    /**
     * Only records the path and returns 1; nothing checks whether the path exists.
     */
    public static int SetConf(String sConfIniPath) {
        xCrypto.sConfIniPath = sConfIniPath;
        return 1;
    } 
    
    /**
     * Counts RegisterEx calls that opened a new connection; calls that find the alias already
     * registered return before the increment.
     */
    private static int nRegiterExCallCount = 0;
    
    /**
     * Returns 1 on success and throws XcryptoException otherwise; modes 1 to 4 choose batch or
     * sync connect and plain or compressed handling, as commented below.
     */
    public static int RegisterEx(String sAlias, int nMode, String sPropertiesName, String sPoolName, String sDBname, String sOnwer, String sTableName, String sColName)  throws XcryptoException {
        int xdbConHandle = -1;
        
        // Each text check runs trim() first, so a null argument fails with a NullPointerException
        // before any XcryptoException; blank text such as "  " trims to length 0 and is rejected.
        if(sAlias.trim().length() == 0 || sAlias.trim() == null )
            throw new XcryptoException(XCRYPTO_ERR_REG_PARAM_ERROR, "RegisterEx Alias Param is Empty");
        
        if ( nMode < 1 || nMode > 4 )
            throw new XcryptoException(XCRYPTO_ERR_REG_PARAM_ERROR, "RegisterEx nMode Param is not Supported");
        
        if(sPropertiesName.trim().length() == 0 || sPropertiesName.trim() == null )
            throw new XcryptoException(XCRYPTO_ERR_REG_PARAM_ERROR, "RegisterEx sPropertiesName Param is Empty");
        
        if(sPoolName.trim().length() == 0 || sPoolName.trim() == null )
            throw new XcryptoException(XCRYPTO_ERR_REG_PARAM_ERROR, "RegisterEx sPoolNmae Param is Empty");
        
        if(sDBname.trim().length() == 0 || sDBname.trim() == null )
            throw new XcryptoException(XCRYPTO_ERR_REG_PARAM_ERROR, "RegisterEx sDBname Param is Empty");
        
        if(sOnwer.trim().length() == 0 || sOnwer.trim() == null )
            throw new XcryptoException(XCRYPTO_ERR_REG_PARAM_ERROR, "RegisterEx sOnwer Param is Empty");
        
        if(sTableName.trim().length() == 0 || sTableName.trim() == null )
            throw new XcryptoException(XCRYPTO_ERR_REG_PARAM_ERROR, "RegisterEx sTableName Param is Empty");
        
        if(sColName.trim().length() == 0 || sColName.trim() == null )
            throw new XcryptoException(XCRYPTO_ERR_REG_PARAM_ERROR, "RegisterEx sColName Param is Empty");
        
        // Trimmed values are what get stored and passed to the native layer, so " acct " and
        // "acct" name the same alias.
        sAlias = sAlias.trim();
        sPropertiesName = sPropertiesName.trim();
        sPoolName = sPoolName.trim();
        sDBname = sDBname.trim();
        sOnwer = sOnwer.trim();
        sTableName = sTableName.trim();
        sColName = sColName.trim();
        
        // Set before the existing-alias check, so it reflects the latest validated arguments even
        // when no new connection is made.
        sConnParam = sAlias + ", " + Integer.toString(nMode) + ", " + sPropertiesName + ", " + sPoolName + ", " + sDBname + ", " + sOnwer + ", " + sTableName + ", " + sColName;
        
        xdbConHandle = GetConHandle(sAlias);
        
        // A registered alias is reused as is: a second call with a different mode or table neither
        // reconnects nor changes the stored compression flag.
        if (xdbConHandle >= 0)
            return 1;
        
        // modes 2 and 4 connect synchronously, 1 and 3 in batch; 3 and 4 are compressed
        try{
            if(nMode == 2 || nMode == 4){
                xdbConHandle = XdspNative.sync_connect_multi2(sPropertiesName, sPoolName, sDBname, sOnwer, sTableName, sColName);
            }else if(nMode == 1 || nMode == 3){
                xdbConHandle = XdspNative.batch_connect_multi2(sPropertiesName, sPoolName, sDBname, sOnwer, sTableName, sColName);
            }
            
            // Stores the handle before the compression flag; if the connect call throws, neither
            // table is touched for this alias.
            SetConHandle(sAlias, xdbConHandle);
            
            // Example: mode 4 connects through sync_connect_multi2 and stores flag 1, while mode 1
            // connects through batch_connect_multi2 and stores flag 0.
            if(nMode == 3 || nMode == 4)
                SetCompHandle(sAlias, 1);
            else if(nMode == 1 || nMode == 2)
                SetCompHandle(sAlias, 0);
            
        }catch (Exception e) {
            // Removes the exception class prefix from toString(), so Error() reports only the
            // message text after the colon.
            get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XdspException:","");
            throw new XcryptoException(XCRYPTO_ERR_REG_NATIVE_CONN_ERROR, get_Lasterror);
        }
        
        nRegiterExCallCount++;

        return 1;
    }

    /**
     * Returns the String from XdspNative.hash64; the algorithm id must be 1 to 8 and the source
     * non-empty, or XcryptoException with code -1004 is thrown.
     */
    public static String Hash(int nAlgorithmID, String sSrc) throws XcryptoException {
        String sRet = "";
        
        if(nAlgorithmID < 1 || nAlgorithmID > 8 ) 
            throw new XcryptoException(XCRYPTO_ERR_HASH_PARAM_ERROR, "String Hash Error : UnSuppored Algorism id");
        
        if(sSrc == null || sSrc.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_HASH_PARAM_ERROR, "String Hash Error : input Source is Empty");
        
        try{ 
            // getBytes() with no argument uses the platform default charset, so the same text can
            // hash differently on JVMs with different defaults.
            sRet = XdspNative.hash64( nAlgorithmID, sSrc.getBytes());
        }catch (Exception e) {
            get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XdspException:","");
            throw new XcryptoException(XCRYPTO_ERR_HASH_NATIVE_FUNC_ERROR, get_Lasterror);
        }
        
        return sRet;
    }
    
    /**
     * Encrypts text for a registered alias and returns the native String result; a missing alias
     * gives -1007, and a native failure gives -1008.
     */
    public static String Encrypt(String sAlias, String sSrc) throws XcryptoException {
        String sRet = null;
        
        if(sAlias == null || sAlias.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_STR_ENC_PARAM_ERROR, "String Enc Error : Alias is Empty");
        
        if(sSrc == null || sSrc.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_STR_ENC_PARAM_ERROR, "String Enc Error : input Source is Empty");
        
        // GetConHandle returns -1 for an alias that RegisterEx never stored or that Close removed.
        int xdbConHandle = GetConHandle(sAlias);
        
        if(xdbConHandle < 0)
            throw new XcryptoException(XCRYPTO_ERR_STR_ENC_HANDLE_ERROR, "String Enc Error : Get Handle Fail");
        
        int xdbComHandle = GetCompHandle(sAlias);
        
        try{
            // Compression comes from the alias's own flag, but sync versus batch comes from the
            // class-wide crypt_mode, not from the mode given to RegisterEx for this alias.
            if(xdbComHandle == 1){
                if(crypt_mode == 2)
                    sRet = XdspNative.comp_sync_encrypt64(xdbConHandle, sSrc.getBytes());
                else if(crypt_mode == 1)
                    sRet = XdspNative.comp_batch_encrypt64(xdbConHandle, sSrc.getBytes());
            }else{
                if(crypt_mode == 2)
                    sRet = XdspNative.sync_encrypt64(xdbConHandle, sSrc.getBytes());
                else if(crypt_mode == 1)
                    sRet = XdspNative.batch_encrypt64(xdbConHandle, sSrc.getBytes());
            }
        }catch (Exception e) {
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XdspException:","");
        	throw new XcryptoException(XCRYPTO_ERR_STR_ENC_NATIVE_FUNC_ERROR, get_Lasterror);
        }
        
        return sRet;
    }
    
    /**
     * Mirror of Encrypt: it takes the String form produced there and decodes the returned bytes
     * with the platform default charset.
     */
    public static String Decrypt(String sAlias, String sEnc) throws XcryptoException {
        String sRet = null;
        if(sAlias == null || sAlias.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_STR_DEC_PARAM_ERROR, "String Dec Error : Alias is Empty");
        
        if(sEnc == null || sEnc.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_STR_DEC_PARAM_ERROR, "String Dec Error : input Source is Empty");
        
        int xdbConHandle = GetConHandle(sAlias);
        
        if(xdbConHandle < 0)
            throw new XcryptoException(XCRYPTO_ERR_STR_DEC_HANDLE_ERROR, "String Dec Error : Get Handle Fail");
        
        int xdbComHandle = GetCompHandle(sAlias);
        
        try{
            if(xdbComHandle == 1){
                if(crypt_mode == 2)
                    sRet = new String(XdspNative.comp_sync_decrypt64(xdbConHandle , sEnc));
                else if(crypt_mode == 1)
                    sRet = new String(XdspNative.comp_batch_decrypt64(xdbConHandle , sEnc));
            }else{
                if(crypt_mode == 2)
                    sRet = new String(XdspNative.sync_decrypt64(xdbConHandle , sEnc));
                else if(crypt_mode == 1)
                    sRet = new String(XdspNative.batch_decrypt64(xdbConHandle , sEnc));
            }
        }catch (Exception e) {
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XdspException:","");
        	throw new XcryptoException(XCRYPTO_ERR_STR_DEC_NATIVE_FUNC_ERROR, get_Lasterror);
        }
        
        return sRet;
    }
    
    /**
     * Returns null instead of throwing for a file longer than Integer.MAX_VALUE or of length 0;
     * File.length() also reports 0 for a file that does not exist, so a missing file yields null
     * here.
     */
    private static byte[] getBytesFromFile(File file) throws IOException {
        // Get the size of the file
        long length = file.length();
        
        if (length > Integer.MAX_VALUE) {
            // File is too large
            return null;
        }else if(length <= 0){
            // File empty
            return null;
        }
        
        InputStream is = new FileInputStream(file);
        
        try{
            // Create the byte array to hold the data
            byte[] bytes = new byte[(int)length];
        
            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read() may return fewer bytes than asked, so the loop keeps reading until the array
            // is full or read() returns -1 at end of stream.
            while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                // Reached when the file shrank after length() was taken; the stream is still
                // closed by the finally block.
                throw new IOException("Could not completely read file " + file.getName());
            }
            return bytes;
        }finally {
            // Close the input stream, also when the read fails
            is.close();
        }
    }        
    
    
    /**
     * Path variant that returns 1 on success and 0 on failure, never throwing; the caller reads
     * Error() for the reason.
     */
    public static int EncryptBin(String sSrcPath, String sDestPath){
        byte[] rByte = null;
        
        // Uses the fixed alias "normal", so it works only after RegisterEx registered that exact
        // alias.
        int xdbConHandle = GetConHandle("normal");
        
        if(xdbConHandle < 0){
            get_Lasterror = "normal : Get Handle Fail";
            return 0;
        }
        
        File src = new File(sSrcPath);
        
        OutputStream fos = null;
        
        
        try{
            // An empty or missing source returns 0 without updating get_Lasterror, so Error() may
            // still show an older message.
            if( (rByte = getBytesFromFile(src)) == null )
                return 0;
            
            fos = new FileOutputStream(sDestPath);
            // Always calls sync_encrypt, whatever crypt_mode or the alias's compression flag says.
            fos.write(XdspNative.sync_encrypt(xdbConHandle, rByte));
            fos.close();
        }catch (Exception e) {
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XdspException:","");
            // The stream may already be closed here if the failure came from close() itself; any
            // second close error is ignored, and 0 is still returned.
            try{
                if(fos != null) fos.close();
            }catch (IOException ioe) {
            }
            return 0;
        }
        
        
        return 1;
    }
    
    
    /**
     * Same flow as the path EncryptBin, writing the output of sync_decrypt for alias "normal" to
     * the destination file.
     */
    public static int DecryptBin(String sSrcPath, String sDestPath){
        byte[] rByte = null;
        
        int xdbConHandle = GetConHandle("normal");
        if(xdbConHandle < 0){
            get_Lasterror = "normal : Get Handle Fail";
            return 0;
        }
        
        File src = new File(sSrcPath);
        
        OutputStream fos = null;
        
        
        try{
            if( (rByte = getBytesFromFile(src)) == null  )
                return 0;
            
            fos = new FileOutputStream(sDestPath);
            fos.write(XdspNative.sync_decrypt(xdbConHandle, rByte));
            fos.close();
        }catch (Exception e) {
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XdspException:","");
            try{
                if(fos != null) fos.close();
            }catch (IOException ioe) {
            }
            return 0;
        }
        
        
        return 1;
    }
    
    /**
     * Returns null both when given null and on failure; on failure Error() holds an "Encrypt_err"
     * message that ends with "!!Check Policy".
     */
    public static byte[] EncryptBin(String sAlias, byte[] src) {
        byte[] rByte = null;
        
        if (null == src)
            return src;
        
        int xdbConHandle = GetConHandle(sAlias);
        
        if(xdbConHandle < 0){
            get_Lasterror = sAlias + " : Get Handle Fail";
            return null;
        }
        
        try{
            // Unlike the String Encrypt, this path ignores the compression flag and picks only
            // sync or batch by crypt_mode.
            if(crypt_mode == 2)
                rByte = XdspNative.sync_encrypt(xdbConHandle, src);
            else if(crypt_mode == 1)
                rByte = XdspNative.batch_encrypt(xdbConHandle, src);
        }catch (Exception e) {
            get_Lasterror = ("Encrypt_err : " + e.toString() + " !!Check Policy").replaceAll("com.nortevia.xdbe.XdspException:","");
            return null;
        }
        return rByte;
    }
    
    /**
     * On a missing handle or a native failure this returns the input array itself, so a failed
     * decryption hands back the ciphertext; only Error() shows that it failed.
     */
    public static byte[] DecryptBin(String sAlias, byte[] src) {
        byte[] rByte = null;
        
        if (null == src)
            return src;
        
        int xdbConHandle = GetConHandle(sAlias);
        if(xdbConHandle < 0){
            get_Lasterror = sAlias + " : Get Handle Fail";
            return src;
        }
        
        try{
            if(crypt_mode == 2)
                rByte = XdspNative.sync_decrypt(xdbConHandle, src);
            else if(crypt_mode == 1)
                rByte = XdspNative.batch_decrypt(xdbConHandle, src);
        }catch (Exception e) {
            get_Lasterror = ("Encrypt_err : " + e.toString() + " !!Check Policy").replaceAll("com.nortevia.xdbe.XdspException:","");
            return src;
        }
        return rByte;
    }
    
    /**
     * Same as the two-argument Encrypt, except the source text is turned into bytes with the named
     * charset.
     */
    public static String Encrypt(String sAlias, String sSrc, String sCharSet) throws XcryptoException {
        String sRet = null;
        
        if(sAlias == null || sAlias.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_STR_ENC_PARAM_ERROR, "String Enc Error : Alias is Empty");
        
        if(sSrc == null || sSrc.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_STR_ENC_PARAM_ERROR, "String Enc Error : input Source is Empty");
        
        int xdbConHandle = GetConHandle(sAlias);
        
        if(xdbConHandle < 0)
        	throw new XcryptoException(XCRYPTO_ERR_STR_ENC_HANDLE_ERROR, "String Enc Error : Get Handle Fail");
        
        int xdbComHandle = GetCompHandle(sAlias);
        
        try{
            if(xdbComHandle == 1){
                if(crypt_mode == 2)
                    sRet = XdspNative.comp_sync_encrypt64(xdbConHandle, sSrc.getBytes(sCharSet));
                else if(crypt_mode == 1)
                    sRet = XdspNative.comp_batch_encrypt64(xdbConHandle, sSrc.getBytes(sCharSet));
            }else{
                if(crypt_mode == 2)
                    sRet = XdspNative.sync_encrypt64(xdbConHandle, sSrc.getBytes(sCharSet));
                else if(crypt_mode == 1)
                    sRet = XdspNative.batch_encrypt64(xdbConHandle, sSrc.getBytes(sCharSet));
            }
        }catch (Exception e) {
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XdspException:","");
        	throw new XcryptoException(XCRYPTO_ERR_STR_ENC_NATIVE_FUNC_ERROR, get_Lasterror);
        }
        
        return sRet;
    }
    
    /**
     * Same as the two-argument Decrypt, except the decrypted bytes are decoded with the named
     * charset.
     */
    public static String Decrypt(String sAlias, String sEnc, String sCharSet) throws XcryptoException {
        String sRet = null;
        if(sAlias == null || sAlias.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_STR_DEC_PARAM_ERROR, "String Dec Error : Alias is Empty");
        
        if(sEnc == null || sEnc.equals("") )
            throw new XcryptoException(XCRYPTO_ERR_STR_DEC_PARAM_ERROR, "String Dec Error : input Source is Empty");
        
        int xdbConHandle = GetConHandle(sAlias);
        if(xdbConHandle < 0)
        	throw new XcryptoException(XCRYPTO_ERR_STR_DEC_HANDLE_ERROR, "String Dec Error : Get Handle Fail");
            
        int xdbComHandle = GetCompHandle(sAlias);
        
        try{
        	// Encodes the input with sCharSet and decodes it back with the platform default
        	// charset before it goes to the native call; when the two charsets agree on the
        	// characters used, the text is unchanged.
        	String strEnc = new String(sEnc.getBytes(sCharSet));
            if(xdbComHandle == 1){
                if(crypt_mode == 2)
                    sRet = new String(XdspNative.comp_sync_decrypt64(xdbConHandle , strEnc), sCharSet);
                else if(crypt_mode == 1)
                    sRet = new String(XdspNative.comp_batch_decrypt64(xdbConHandle , strEnc), sCharSet);
            }else{
                if(crypt_mode == 2)
                    sRet = new String(XdspNative.sync_decrypt64(xdbConHandle , strEnc), sCharSet);
                else if(crypt_mode == 1)
                    sRet = new String(XdspNative.batch_decrypt64(xdbConHandle , strEnc), sCharSet);
            }
        }catch (Exception e) {
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XdspException:","");
        	throw new XcryptoException(XCRYPTO_ERR_STR_DEC_NATIVE_FUNC_ERROR, get_Lasterror);
        }
        
        return sRet;
    }
    
    /**
     * Returns the native result when it is not a mapped error; nVerify must be 0 or 1 and is
     * passed straight to the native call.
     */
    public static int EncFile1(String sAlias, String sSrcFile, String sDestFile, int nVerify) throws XcryptoException {
        if(sAlias == null || sAlias.equals("") )
        	throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_PARAM_ERROR,  "File Enc Error : sAlias is Empty");
        
        if( sSrcFile == null || sSrcFile.equals("") || sDestFile == null || sDestFile.equals("") )
        	throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_PARAM_ERROR,  "File Enc Error : input Source or destination file path is Empty");
        
        if(nVerify < 0 || nVerify > 1)
        	throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_PARAM_ERROR,  "File Enc Error : invalid verify option ");
        
        int xdbConHandle = GetConHandle(sAlias);
        
        if(xdbConHandle < 0)
        	throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_HANDLE_ERROR,  "File Enc Error : Get Handle Fail");
        
        int ret = -1;
        try {
            // A negative return is an error code from the native side; -1 and values below -7 fall
            // through unmapped and are returned to the caller.
            ret = XdspNative.sync_fileencrypt(xdbConHandle, sSrcFile, sDestFile, nVerify);
            // Example: a native return of -3 raises code -1016 with the "too large" message, and a
            // return of 0 is handed back as is.
            if(ret < 0) {
            	if(ret == -2) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_NATIVE_FILE_NAME_SAME_ERROR, "File Enc Error : Source and destination file path and name is equal.");
            	}else if(ret == -3) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_NATIVE_LARGE_FILE_ERROR, "File Enc Error : File is too large");
            	}else if(ret == -4) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_NATIVE_FILE_NOTFOUND_ERROR, "File Enc Error : XDSP fileencrypt source or destination file open fail.");
            	}else if(ret == -5) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_NATIVE_FILE_IO_ERROR, "File Enc Error : XDSP fileencrypt File read or write IO Error.");
            	}else if(ret == -6) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_NATIVE_VERIFY_ENC_DEC_ERROR, "File Enc Error : XDSP fileVerifyFile File enc or dec Error.");
            	}else if(ret == -7) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_ENC_NATIVE_VERIFY_NOTMATCH_ERROR, "File Enc Error : XDSP fileVerifyFile not match Fail.");
            	}
            }
        }catch (Exception e) {
        	// The XcryptoException thrown above is also caught here, so the caller gets a new one
        	// built from its text alone, with the class prefix removed.
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XcryptoException:","");
        	throw new XcryptoException(get_Lasterror);
        }
        
        return ret;
    }   
    
    /**
     * Mirror of EncFile1 using sync_filedecrypt; nVerify is not range-checked here and goes to the
     * native call as given.
     */
    public static int DecFile1(String sAlias, String sSrcFile, String sDestFile, int nVerify) throws XcryptoException {
    	if(sAlias == null || sAlias.equals("") )
        	throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_PARAM_ERROR,  "File Dec Error : sAlias is Empty");
        
        if(sSrcFile == null || sSrcFile.equals("") || sDestFile == null || sDestFile.equals("") )
        	throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_PARAM_ERROR,  "File Dec Error : input Source or destination file path is Empty");
        
        int xdbConHandle = GetConHandle(sAlias);
        
        if(xdbConHandle < 0)
        	throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_HANDLE_ERROR,  "File Dec Error : Get Handle Fail");
        
        int ret = -1;
        
        try {
            // Native codes -2 to -7 map to -1024 to -1029 in the same order as in EncFile1.
            ret = XdspNative.sync_filedecrypt(xdbConHandle, sSrcFile, sDestFile, nVerify);
            if(ret < 0) {
            	if(ret == -2) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_NATIVE_FILE_NAME_SAME_ERROR, "File Dec Error : Source and destination file path and name is equal.");
            	}else if(ret == -3) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_NATIVE_LARGE_FILE_ERROR, "File Dec Error : File is too large");
            	}else if(ret == -4) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_NATIVE_FILE_NOTFOUND_ERROR, "File Dec Error : XDSP sync_filedecrypt source or destination file open fail.");
            	}else if(ret == -5) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_NATIVE_FILE_IO_ERROR, "File Dec Error : XDSP sync_filedecrypt File read or write IO Error.");
            	}else if(ret == -6) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_NATIVE_VERIFY_ENC_DEC_ERROR, "File Dec Error : XDSP sync_filedecrypt File enc or dec Error.");
            	}else if(ret == -7) {
	        		throw new XcryptoException(XCRYPTO_ERR_FILE_DEC_NATIVE_VERIFY_NOTMATCH_ERROR, "File Dec Error : XDSP sync_filedecrypt not match Fail.");
            	}
            }
        }catch (Exception e) {
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XcryptoException:","");
        	throw new XcryptoException(get_Lasterror);
        }
        
        return ret;
    }
    
    /**
     * Returns the native result unchanged; only a thrown exception turns into code -1030.
     */
    public static int IsEncryptFile(String sSrcFile) throws XcryptoException {
        
        int ret = -1;
        
        try {
            ret = XdspNative.isEncryptFile(sSrcFile);
        } catch (Exception e) {
        	get_Lasterror = e.toString().replaceAll("com.nortevia.xdbe.XcryptoException:","");
        	throw new XcryptoException(XCRYPTO_ERR_FILE_ISENCRYPT_FILE_IO_ERROR, get_Lasterror);
        }
        return ret;
    }
    
    /**
     * Only requests a collection from the JVM and returns a fixed confirmation string.
     */
    public static String CallGc(){
        System.gc();
        return "System.gc() Call";
    } 
    
    public static int CallRegisterExCount(){
        return nRegiterExCallCount;
    } 
    
    /**
     * Returns an empty string until some RegisterEx call passes validation.
     */
    public static String CheckConnParam(){
        return sConnParam;
    } 
    
    /**
     * Returns true after every handle is closed and removed, or false at the first failure;
     * aliases handled before that failure are already removed, and the rest stay registered.
     */
    public static boolean Close(){
        Enumeration inum = Conhandle.keys();
        String skey = "";
        int ntmpH = 0;
        int ntmpM = 0;
        try {
            while(inum.hasMoreElements()){
                skey = (String)inum.nextElement();
                ntmpH = GetConHandle(skey);
                ntmpM = GetCompHandle(skey);
                // The close call must match the one that opened the handle, chosen the same way as
                // in encrypt: compressed by the alias flag, sync or batch by crypt_mode.
                if(ntmpM == 1){
                    if(crypt_mode == 2)
                        XdspNative.comp_sync_close(ntmpH);
                    else if(crypt_mode == 1)
                        XdspNative.comp_batch_close(ntmpH);
                }else{
                    if(crypt_mode == 2)
                        XdspNative.sync_close(ntmpH);
                    else if(crypt_mode == 1)
                        XdspNative.batch_close(ntmpH);
                }
                // Removing the entry from both tables makes later lookups return -1, so that alias
                // needs RegisterEx again.
                Conhandle.remove(skey);
                Comphandle.remove(skey);
            }
        }catch (Exception e) {
            // The stack trace is printed to standard error in addition to being recorded for
            // Error().
            get_Lasterror = ("Close_err : " + e.toString()).replaceAll("com.nortevia.xdbe.XdspException:","");
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Attempts to load the native library "xdsp_api" on every call and returns the last recorded
     * failure text, or an empty string if no load has failed yet.
     */
    public static String LibError(){
        try {
            System.loadLibrary("xdsp_api");
        }catch (SecurityException se) {
            sLoadErr = se.toString();
            System.out.println(se);
        }catch (UnsatisfiedLinkError ue) {
            sLoadErr = ue.toString();
            System.out.println(ue);
        }catch (Exception e) {
            sLoadErr = e.toString();
            System.out.println(e);
        }
        // A successful load does not clear sLoadErr, so an earlier failure's text is still
        // returned.
        return sLoadErr;
    }
    
    /**
     * Returns the most recent caught failure text from any method, or an empty string if none has
     * occurred.
     */
    public static String Error(){
        return get_Lasterror;
    }
    
    public static String iniError(){
        return get_inierror;
    }
    
    public static String get_Classpath(){
        return System.getProperty("java.class.path");
    }
    public static String get_Libpath(){
        return System.getProperty("java.library.path");
    }
    
    /**
     * Static synchronized, so lookups and stores lock the class object; -1 means the alias has no
     * handle.
     */
    public static synchronized int GetConHandle(String sAliasName) {
        Integer tmpH = (Integer)Conhandle.get(sAliasName);
        
        if(tmpH == null) return -1;
        else return tmpH.intValue();
    }
    
    /**
     * Overwrites any handle already stored for the alias.
     */
    public static synchronized void SetConHandle(String sAliasName, int nHandle){
        Integer tmpHP = new Integer(nHandle);
        Conhandle.put(sAliasName, tmpHP);
        return;
    }
    
    /**
     * Returns 1 for compressed, 0 for plain, or -1 when the alias was never registered or has been
     * closed; the encrypt, decrypt and close paths treat -1 like 0.
     */
    public static synchronized int GetCompHandle(String sAliasName) {
        Integer tmpC = (Integer)Comphandle.get(sAliasName);
        
        if(tmpC == null) return -1;
        else return tmpC.intValue();
    }
    
    /**
     * nMode here is the compression flag, 0 or 1, not the RegisterEx mode of 1 to 4.
     */
    public static synchronized void SetCompHandle(String sAliasName, int nMode){
        Integer tmpMP = new Integer(nMode);
        Comphandle.put(sAliasName, tmpMP);
        return;
    } 
}
