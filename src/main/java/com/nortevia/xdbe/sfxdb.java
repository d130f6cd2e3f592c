/*
 * Reads policy lines from xdbconf.ini through the class loader and opens one native handle per
 * policy name via XdspNative. It then routes Encrypt and Decrypt to the native call that matches
 * the name's stored comp flag and mode. Three Hashtables keyed by policy name hold those values.
 * Encrypt and Decrypt fill them lazily through Connection, and Close empties them. On failure,
 * RTN_RESULT picks null, the input, an error string or a rethrow.
 */
package com.nortevia.xdbe;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class sfxdb {

    /**
     * Failure text from LibError; only a later failure overwrites it.
     */
    private static String sLoadErr = "";
    /**
     * Last failure text from Hash, Encrypt, Decrypt or Close; successful calls leave it as is.
     */
    private static String get_Lasterror = "";
    /**
     * Set only when Connection cannot find xdbconf.ini; nothing clears it.
     */
    private static String get_inierror = "";
    /**
     * Policy name to native handle; a missing name reads as -1 through GetConHandle, which makes
     * Encrypt and Decrypt call Connection.
     */
    private static Hashtable Conhandle = new Hashtable();
    /**
     * Policy name to comp flag; only the value 1 selects the comp_ native calls.
     */
    private static Hashtable Comphandle = new Hashtable();
    private static Hashtable Modehandle = new Hashtable();
    /**
     * Mode of the most recently parsed policy line, also the fallback in GetModeHandle.
     */
    private static int crypt_mode = 2;// 1:batch, 2:sync
    /**
     * Overwritten by an RTN_RESULT line and compared as an exact string; values outside 0 to 3
     * make the error paths fall through to their result variable.
     */
    private static String Rtn_Result = "1"; // 0:Return null, 1:Return data, 2:Return
                                            // error, 3:Throw exception
    private static String logPath = "./";

    /**
     * Reads the whole ini file and connects every NAME or POLICY line. It returns 0 when the file
     * is not found and 1 after reading the file, even if no policy line was found. It is
     * synchronized on the class, so lazy connects from several threads parse one at a time. Each
     * call reconnects every listed policy and replaces its stored handle. A malformed line or a
     * native error is rethrown after the stream is closed, and entries from earlier lines stay in
     * the maps.
     */
    public static synchronized int Connection() throws Exception {
        int hDbm = -1;
        String Name = "";
        String Owner = "";
        String Table = "";
        String Column = "";
        String Policy_Server = "";
        String Pool = "";
        String Database = "";

        String DoublePass = "";
        String txt = null;
        InputStream is = null;
        try {
            is = sfxdb.class.getClassLoader().getResourceAsStream("xdbconf.ini");
            if (is == null) {
                get_inierror = "[SFXDB_GETINI] Can't read the ini file. "
                        + "Make sure xdbconf.ini or xdbutil.ini is in the CLASSPATH";
                return 0;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = in.readLine()) != null) {
                // Keys are matched on the upper-cased line, while values keep their case. Blanks
                // and tabs are removed and the line is split on ',' or '=', so 'LogPath = /var/x'
                // yields [LogPath, /var/x]. A key with no value throws
                // ArrayIndexOutOfBoundsException.
                if ((line.toUpperCase()).startsWith("LOGPATH") && logPath.equals("./")) {
                    // logPath 설정이 안되어 있을 때
                    logPath = (line.replaceAll(" |\t", "").split(",|="))[1];
                } else if ((line.toUpperCase()).startsWith("DOUBLEENC")) {
                    DoublePass = (line.replaceAll(" |\t", "").split(",|="))[1];
                } else if ((line.toUpperCase()).startsWith("RTN_RESULT")) {
                    Rtn_Result = (line.replaceAll(" |\t", "").split(",|="))[1];
                } else if ((line.toUpperCase()).startsWith("NAME")
                        || (line.toUpperCase()).startsWith("POLICY")) {

                    // Expected layout is key=name,code,pool,database,owner,table,column.
                    // 'NAME=drvA,3,P1,DB1,O1,T1,C1' splits into eight fields, with drvA at index 1
                    // and code 3 at index 2. Fewer fields throw ArrayIndexOutOfBoundsException.
                    txt = line.replaceAll(" |\t", "");

                    Name = (txt.split(",|="))[1];
                    Policy_Server = (txt.split(",|="))[2];
                    Pool = (txt.split(",|="))[3];
                    Database = (txt.split(",|="))[4];
                    Owner = (txt.split(",|="))[5];
                    Table = (txt.split(",|="))[6];
                    Column = (txt.split(",|="))[7];
                    // Codes 1 and 3 give mode 1, and codes 2 and 4 give mode 2. Any other code
                    // keeps the previous line's mode, or 2, so crypt_mode is always 1 or 2 and one
                    // connect call always runs.
                    if ((txt.split(",|="))[2].equals("1") || (txt.split(",|="))[2].equals("3")) {
                        crypt_mode = 1;
                    } else if ((txt.split(",|="))[2].equals("2") || (txt.split(",|="))[2].equals("4")) {
                        crypt_mode = 2;
                    }
                    String drvName = Name;
                    if (crypt_mode == 1) { // 通信方法:Batch
                        hDbm = XdspNative.batch_connect_multi(Pool, Database, Owner, Table, Column);
                    } else if (crypt_mode == 2) { // 通信方法:Sync
                        hDbm = XdspNative.sync_connect_multi(Pool, Database, Owner, Table, Column);
                    }
                    // Whatever int the connect call returns is stored; a negative one reads like a
                    // missing entry, so Encrypt and Decrypt would call Connection again.
                    SetConHandle(drvName, hDbm);
                    SetModeHandle(drvName, crypt_mode);
                    // Codes 1 and 2 store comp 0, codes 3 and 4 store comp 1, and other codes
                    // store no flag. For example, code 3 gives mode 1 and comp 1, so Encrypt uses
                    // comp_batch_encrypt64.
                    if ((txt.split(",|="))[2].equals("1") || (txt.split(",|="))[2].equals("2")) { // 복호화
                                                                                                  // Server
                        SetCompHandle(drvName, 0);
                    } else if ((txt.split(",|="))[2].equals("3") || (txt.split(",|="))[2].equals("4")) { // 복호화
																										  // Client
                        SetCompHandle(drvName, 1);
                    }
                }
            }

            in.close();
            is.close();
            return 1;
        } catch (Exception e) {
            if (is != null) {
                is.close();
            }
            throw e;
        }
    }

    /**
     * Passes the default-charset bytes of plain and the algorithm number to XdspNative.hash64
     * without any connection handle. Null or empty input is returned as is, with no native call.
     */
    public static String Hash(int algorithm, String plain) throws Exception {
        if ((plain == null) || plain.equals("")) {
            return plain;
        }
        String hash64 = null;
        try {
            hash64 = XdspNative.hash64(algorithm, plain.getBytes());
        } catch (Exception e) {
            // The exception's class-name prefix is cut so Error() shows only the message part.
            get_Lasterror = ("Hash_err : " + e.toString()).replaceAll(
                    "com.nortevia.xdbe.XdspException:", "");

            // Result 값을 return함.
            if (Rtn_Result.equals("0")) {
                // RTN_RESULT 0 returns null, 1 the input, 2 the error text in place of a hash, and
                // 3 rethrows. Any other value falls through to hash64, which is still null here.
                return null;
            } else if (Rtn_Result.equals("1")) {
                return plain;
            } else if (Rtn_Result.equals("2")) {
                return "Hash_err : " + e.toString();
            } else if (Rtn_Result.equals("3")) {
                throw e;
            }
            return hash64;
        }
        return hash64;
    }

    /**
     * Connects lazily on first use of drvName, then picks one of four native encrypt64 calls from
     * the comp flag and mode and feeds it the default-charset bytes of plain. Null or empty input
     * is returned unchanged.
     */
    public static String Encrypt(String drvName, String plain) throws Exception {
        if ((plain == null) || plain.equals("")) {
            return plain;
        }
        int rc = -1;
        rc = GetConHandle(drvName);
        // If the ini file still lacks drvName after Connection, rc stays -1 and is passed to the
        // native call as is.
        if (rc < 0) {
            Connection();
            rc = GetConHandle(drvName);
        }

        // A comp flag of -1, meaning none is stored, takes the same branch as 0; a missing mode
        // falls back to the static crypt_mode.
        int Comp = GetCompHandle(drvName);
        int crypt_mode = GetModeHandle(drvName);
        String cipher64 = null;
        try {
            if (Comp == 1) { // 復号化Client
                if (crypt_mode == 2) { // 通信方法:Sync
                    cipher64 = XdspNative.comp_sync_encrypt64(rc, plain.getBytes());
                } else if (crypt_mode == 1) { // 通信方法:Batch
                    cipher64 = XdspNative.comp_batch_encrypt64(rc, plain.getBytes());
                }
            } else { // 復号化Server
                if (crypt_mode == 2) { // 通信方法:Sync
                    cipher64 = XdspNative.sync_encrypt64(rc, plain.getBytes());
                } else if (crypt_mode == 1) { // 通信方法:Batch
                    cipher64 = XdspNative.batch_encrypt64(rc, plain.getBytes());
                }
            }
        } catch (Exception e) {
            get_Lasterror = ("Encrypt_err : " + e.toString() + " !!Check Policy").replaceAll(
                    "com.nortevia.xdbe.XdspException:", "");

            // Result 값을 return함.
            if (Rtn_Result.equals("0")) {
                return null;
            } else if (Rtn_Result.equals("1")) {
                // Under RTN_RESULT 1 the caller gets plaintext where cipher text was expected;
                // under 2 it gets an error string.
                return plain;
            } else if (Rtn_Result.equals("2")) {
                return "Encrypt_err : " + e.toString() + " !!Check Policy";
            } else if (Rtn_Result.equals("3")) {
                throw e;
            }

            return cipher64;
        }

        return cipher64;
    }

    /**
     * Mirrors Encrypt's lazy connect and four-way routing, building the result from the returned
     * bytes with the platform default charset.
     */
    public static String Decrypt(String drvName, String cipher64) throws Exception {
        if ((cipher64 == null) || cipher64.equals("")) {
            return cipher64;
        }

        int rc = GetConHandle(drvName);
        if (rc < 0) {
            Connection();
            rc = GetConHandle(drvName);
        }

        int Comp = GetCompHandle(drvName);
        int crypt_mode = GetModeHandle(drvName);
        String plain = null;
        try {
            if (Comp == 1) { // 復号化Client
                if (crypt_mode == 2) { // 通信方法:Sync
                    plain = new String(XdspNative.comp_sync_decrypt64(rc, cipher64));
                } else if (crypt_mode == 1) { // 通信方法:Batch
                    plain = new String(XdspNative.comp_batch_decrypt64(rc, cipher64));
                }
            } else { // 復号化Server
                if (crypt_mode == 2) { // 通信方法:Sync
                    plain = new String(XdspNative.sync_decrypt64(rc, cipher64));
                } else if (crypt_mode == 1) { // 通信方法:Batch
                    plain = new String(XdspNative.batch_decrypt64(rc, cipher64));
                }
            }
        } catch (Exception e) {
            get_Lasterror =  ("Decrypt_err : " + e.toString() + " !!Check Policy").replaceAll(
                    "com.nortevia.xdbe.XdspException:", "");

            // Result 값을 return함.
            if (Rtn_Result.equals("0")) {
                return null;
            } else if (Rtn_Result.equals("1")) {
                return cipher64;
            } else if (Rtn_Result.equals("2")) {
                return "Decrypt_err : " + e.toString() + " !!Check Policy";
            } else if (Rtn_Result.equals("3")) {
                throw e;
            }

            return plain;
        }

        return plain;
    }

    /**
     * Like the two-argument Encrypt but encodes plain with charSet; only the non-comp sync call
     * also receives charSet. An unsupported charSet throws inside the try, so it follows the
     * RTN_RESULT rules.
     */
    public static String Encrypt(String drvName, String plain, String charSet) throws Exception {
        if ((plain == null) || plain.equals("")) {
            return plain;
        }
        int rc = -1;
        rc = GetConHandle(drvName);
        if (rc < 0) {
            Connection();
            rc = GetConHandle(drvName);
        }

        int Comp = GetCompHandle(drvName);
        int crypt_mode = GetModeHandle(drvName);
        String cipher64 = null;
        try {
            if (Comp == 1) { // 復号化Client
                if (crypt_mode == 2) { // 通信方法:Sync
                    cipher64 = XdspNative.comp_sync_encrypt64(rc, plain.getBytes(charSet));
                } else if (crypt_mode == 1) { // 通信方法:Batch
                    cipher64 = XdspNative.comp_batch_encrypt64(rc, plain.getBytes(charSet));
                }
            } else { // 復号化Server
                if (crypt_mode == 2) { // 通信方法:Sync
                    cipher64 = XdspNative.sync_encrypt64(rc, plain.getBytes(charSet), charSet);
                } else if (crypt_mode == 1) { // 通信方法:Batch
                    cipher64 = XdspNative.batch_encrypt64(rc, plain.getBytes(charSet));
                }
            }
        } catch (Exception e) {
            get_Lasterror = ("Encrypt_err : " + e.toString() + " !!Check Policy").replaceAll(
                    "com.nortevia.xdbe.XdspException:", "");

            // Result 값을 return함.
            if (Rtn_Result.equals("0")) {
                return null;
            } else if (Rtn_Result.equals("1")) {
                return plain;
            } else if (Rtn_Result.equals("2")) {
                return "Encrypt_err : " + e.toString() + " !!Check Policy";
            } else if (Rtn_Result.equals("3")) {
                throw e;
            }
            return cipher64;
        }
        return cipher64;
    }

    /**
     * Like the two-argument Decrypt but decodes the returned bytes with charSet; only the non-comp
     * sync call also receives charSet.
     */
    public static String Decrypt(String drvName, String cipher64, String charSet) throws Exception {
        if ((cipher64 == null) || cipher64.equals("")) {
            return cipher64;
        }

        int rc = GetConHandle(drvName);
        if (rc < 0) {
            Connection();
            rc = GetConHandle(drvName);
        }

        int Comp = GetCompHandle(drvName);
        int crypt_mode = GetModeHandle(drvName);
        String plain = null;
        try {
            // Encodes the cipher text with charSet and decodes it back with the default charset,
            // which leaves ASCII text unchanged when both charsets are ASCII-compatible. If a
            // later native call fails, RTN_RESULT 1 returns this re-decoded text.
            cipher64 = new String(cipher64.getBytes(charSet));
            if (Comp == 1) { // 復号化Client
                if (crypt_mode == 2) { // 通信方法:Sync
                    plain = new String(XdspNative.comp_sync_decrypt64(
                            rc, cipher64), charSet);
                } else if (crypt_mode == 1) { // 通信方法:Batch
                    plain = new String(XdspNative.comp_batch_decrypt64(
                            rc, cipher64), charSet);
                }
            } else {
                if (crypt_mode == 2) {
                    plain = new String(XdspNative.sync_decrypt64(rc,
                            cipher64, charSet), charSet);
                } else if (crypt_mode == 1) {
                    plain = new String(XdspNative.batch_decrypt64(rc,
                            cipher64), charSet);
                }
            }
        } catch (Exception e) {
            get_Lasterror = ("Decrypt_err : " + e.toString() + " !!Check Policy").replaceAll(
                    "com.nortevia.xdbe.XdspException:", "");

            // Result 값을 return함.
            if (Rtn_Result.equals("0")) {
                return null;
            } else if (Rtn_Result.equals("1")) {
                return cipher64;
            } else if (Rtn_Result.equals("2")) {
                return "Decrypt_err : " + e.toString() + " !!Check Policy";
            } else if (Rtn_Result.equals("3")) {
                throw e;
            }
            return plain;
        }
        return plain;
    }

    /**
     * Closes each stored handle with the call that matches its comp flag and mode, then drops the
     * name from all three maps so the next Encrypt reconnects. The first exception stops the loop
     * and returns false, and the remaining names stay mapped.
     */
    public static boolean Close() {

        int i;
        String name;
        // Hashtable's key Enumeration is not fail-fast, so removing names inside the loop does not
        // throw ConcurrentModificationException.
        Enumeration eName = Conhandle.keys();
        try {
            while (eName.hasMoreElements()) {
                name = (String) eName.nextElement();
                i = GetConHandle(name);

                int Comp = GetCompHandle(name);
                int crypt_mode = GetModeHandle(name);
                if (Comp == 1) { // 復号化Client
                    if (crypt_mode == 2) { // 通信方法:Sync
                        XdspNative.comp_sync_close(i);
                    } else if (crypt_mode == 1) { // 通信方法:Batch
                        XdspNative.comp_batch_close(i);
                    }
                } else {
                    if (crypt_mode == 2) {
                        XdspNative.sync_close(i);
                    } else if (crypt_mode == 1) {
                        XdspNative.batch_close(i);
                    }
                }
                Conhandle.remove(name);
                Comphandle.remove(name);
                Modehandle.remove(name);
            }
        } catch (Exception e) {
            get_Lasterror = ("Close_err : " + e.toString()).replaceAll(
                    "com.nortevia.xdbe.XdspException:", "");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Tries to load xdsp_api on every call and returns sLoadErr, so a successful load still
     * reports any earlier failure. UnsatisfiedLinkError needs its own clause because catch
     * (Exception) does not take an Error.
     */
    public static String LibError() {
        try {
            System.loadLibrary("xdsp_api");
        } catch (SecurityException e) {
            sLoadErr = e.toString();
            System.out.println(e);
        } catch (UnsatisfiedLinkError e) {
            sLoadErr = e.toString();
            System.out.println(e);
        } catch (Exception e) {
            sLoadErr = e.toString();
            System.out.println(e);
        }
        return sLoadErr;
    }

    public static String Error() {
        return get_Lasterror;
    }

    public static String iniError() {
        return get_inierror;
    }

    public static String get_Classpath() {
        return System.getProperty("java.class.path");
    }

    /**
     * System.loadLibrary, as used by LibError, searches this path.
     */
    public static String get_Libpath() {
        return System.getProperty("java.library.path");
    }

    /**
     * Returns -1 for an unknown name; Encrypt and Decrypt treat any negative result as not
     * connected.
     */
    public static synchronized int GetConHandle(String drvName) {
        Integer i = (Integer) Conhandle.get(drvName);

        return (i == null) ? -1 : i.intValue();
    }

    public static synchronized void SetConHandle(String drvName, int i) {
        Integer j = new Integer(i);

        Conhandle.put(drvName, j);
    }

    /**
     * Returns -1 for an unknown name, which routing treats like 0.
     */
    public static synchronized int GetCompHandle(String drvName) {
        Integer i = (Integer) Comphandle.get(drvName);
        return (i == null) ? -1 : i.intValue();
    }

    public static synchronized void SetCompHandle(String drvName, int i) {
        Integer j = new Integer(i);

        Comphandle.put(drvName, j);
    }

    /**
     * Falls back to the static crypt_mode when drvName has no stored mode.
     */
    private static synchronized int GetModeHandle(String drvName) {
        Integer i = (Integer) Modehandle.get(drvName);
        return (i == null) ? crypt_mode : i.intValue();
    }

    private static synchronized void SetModeHandle(String drvName, int i) {
        Modehandle.put(drvName, new Integer(i));
    }
}
