/*
 * Wraps one shared XdspNative instance in static helpers that convert strings, byte arrays and
 * whole files to cipher form and back, keyed by column name. init reads a properties profile once.
 * It opens one handle per configured column, through batch or sync connect depending on mode, and
 * stores the handles in a map with lowercase keys. The string, hash, byte-array and file helpers
 * call init first, so the first successful profile stays in force until removeAllHandle clears the
 * map and the flag. Columns whose names contain "comp" use the "comp" string routines, and file
 * helpers mark output with a fixed header so input that already carries it is copied unchanged.
 */
package com.nortevia.xdbe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import com.nortevia.xdbe.util.Constants;

public class xdb_pure
{

	/**
	 * Keys are lowercased column names and values are the handles returned by the connect calls;
	 * init stores only non-negative handles, so a lookup miss means the column has no handle.
	 */
	private static HashMap<String, Integer> map = new HashMap<String, Integer>();	
	/**
	 * Set only at the end of an init that threw nothing and cleared by removeAllHandle; while it
	 * is true, init returns at once and ignores any other profile path.
	 */
	static  Boolean		flagIni = false;

	/**
	 * Defaults until init runs; init replaces each with the profile value, which is null when the
	 * key is absent, except debug, which falls back to "no".
	 */
	static  String		prof_file = "xdsp_pool.properties";
	static  String		pool      = "pool";
	static  String		database  = "db";
	static  String		owner	  = "owner";
	static  String		table	  = "table";
	static  String		debug	  = "no";

	/**
	 * Built by init; str_to_hex and current_encoding use it without calling init, so they need an
	 * earlier init to have reached this assignment.
	 */
	static  XdspNative xdb = null;

	static  int  PolicyCount   = 0;
	/**
	 * Mode 1 uses batch connect and batch routines, mode 2 uses sync for both, and mode 3 connects
	 * with sync but calls the batch routines.
	 */
	static  int  n_ApiType	   = 0;

	/**
	 * Both headers are plain ASCII, so their char counts equal their byte counts; the file checks
	 * and the header skip rely on this.
	 */
	protected static final char[] binHeader = new String("[XecureDB] encrypted binary file header").toCharArray();
	protected static final String textHeader = new String("[XecureDB] encrypted text file   header");

	/**
	 * True when the lowercased name contains "comp" anywhere: "CUST_COMP_NO" gives index 5 and
	 * true, and "name" gives -1 and false; a null column throws.
	 */
	public static boolean chkComp(String column){

		boolean retVal;

		retVal = false;

		if( 0 <= column.toLowerCase().lastIndexOf("comp") )
			retVal = true;

		return retVal;
	}

	private static Boolean existFile(
			String fileName
	)
	 {
		 if (new File(fileName).exists())
		 {
			 return true;
		 }
		 return false;

	 }

	/**
	 * Moves the whole source in one transferTo call, then closes channels before streams, ignoring
	 * each close failure so the later closes still run; copy errors are printed and rethrown.
	 */
	private static void copyFile(String sourceFile, String destinationFile)
			throws java.io.IOException
	{
		File src = new File(sourceFile);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel inChannel = null, outChannel = null;

		try
		{
			fis = new FileInputStream(src);
			fos = new FileOutputStream(destinationFile);
			inChannel = fis.getChannel();
			outChannel = fos.getChannel();

			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch(Exception e) { e.printStackTrace(); throw e; }
		finally
		{
			try { if(outChannel != null) outChannel.close(); } catch(IOException e) { };
			try { if(inChannel != null) inChannel.close(); } catch(IOException e) { };
			try { if(fos != null) fos.close(); } catch(IOException e) { };
			try { if(fis != null) fis.close(); } catch(IOException e) { };
		}
	}

	/**
	 * The first handle wins for a repeated name, case ignored: "SSN" then "ssn" keeps the handle
	 * stored for "SSN".
	 */
	private static void insertKey(String key, int value)
	{
		if(map.containsKey(key.toLowerCase()) == true) return;
		map.put(key.toLowerCase(), value);
	}

	/**
	 * Returns -1 for an unknown column, which every caller treats as "no handle".
	 */
	private static int getHandle(String key)
	{
		if(map.containsKey(key.toLowerCase()) == false) return -1;
		return map.get(key.toLowerCase());
	}

	public static  String						xdb_test(String msg)
	{
		String retVal = "xecuredb test string : " + msg;
		return retVal;
	}

	/**
	 * If any step throws, the trace is printed and flagIni stays false, so the next call reads the
	 * profile again; handles stored before the failure stay in the map.
	 */
	public static  void							init(String profile)
	{
		String property = null;
		String column = null;

		int c = 0;
		int nRet = 0;

		if(flagIni == true) return;

		Properties		propReader = null;

		propReader = new Properties();

		try
		{
			FileInputStream profIn = new FileInputStream(profile);
			propReader.load(profIn);
			profIn.close();

			prof_file    = propReader.getProperty("prof_file");
			pool     = propReader.getProperty("pool");
			database = propReader.getProperty("database");
			owner	 = propReader.getProperty("owner");
			table    = propReader.getProperty("table");

			// The key is spelled "colums"; if it is absent, parseInt(null) throws and init stops
			// before connecting anything.
			PolicyCount = Integer.parseInt(propReader.getProperty("colums"));

			property = propReader.getProperty("mode","3");
			n_ApiType = Integer.parseInt(property);

		// The mode defaults to "3", and values outside 1..3 become 1, so mode=5 runs as batch; a
		// non-numeric mode throws.
		if( n_ApiType < 1 || 3 < n_ApiType )
		  n_ApiType = 1;

      debug = propReader.getProperty("debug","no");

			xdb = new XdspNative(prof_file);

			// debug output of the loaded settings
			if(debug.equals("yes")) {
				xdb.log(0, "prof_file   : " + prof_file);
				xdb.log(0, "pool        : " + pool);
				xdb.log(0, "database    : " + database);
				xdb.log(0, "owner       : " + owner);
				xdb.log(0, "table       : " + table);
				xdb.log(0, "PolicyCount : " + PolicyCount);
				xdb.log(0, "mode        : " + property);

				switch(n_ApiType)
				{
					case 1 : xdb.log(0, "ApiType     : batch connect, batch api"); break;
					case 2 : xdb.log(0, "ApiType     : sync connect, sync api"); break;
					case 3 : xdb.log(0, "ApiType     : sync connect, batch api"); break;
					default : xdb.log(0, "ApiType     : Unknown Type"); break;
				}
			}

			// Columns are read as column1 through columnN, where N is the "colums" count, so with
			// a count of 2 only column1 and column2 are connected.
			for(c = 0; c < PolicyCount; c++)
			{
				column = propReader.getProperty("column" + Integer.toString(c+1));

				if( n_ApiType != 2 && n_ApiType !=3)
				{
					if(debug.equals("yes")) xdb.log(0, "batch connect start : " + pool + "," + database + "," + owner + "," + table + "," + column);
					nRet = xdb.batch_connect_multi(pool, database, owner, table, column);
					if(debug.equals("yes")) xdb.log(0, "batch connect end (handle) " + nRet);
				}
				else
				{
					if(debug.equals("yes")) xdb.log(0, "sync connect start : " + pool + "," + database + "," + owner + "," + table + "," + column);
					nRet = xdb.sync_connect_multi(pool, database, owner, table, column);
					if(debug.equals("yes")) xdb.log(0, "sync connect end (handle) " + nRet);
				}

				// A negative handle leaves the column unmapped, so encrypt and decrypt calls
				// return their input for it.
				if(0 <= nRet)
					insertKey(column, nRet);
			}
			xdb.log(0, "===============================================================");
		}
		catch(Exception e) { e.printStackTrace(); return; }

		flagIni = true;
	}

	/**
	 * Closes every stored handle with batch_close whatever the mode; if a close throws, the flag
	 * and map are left as they were.
	 */
	public static  void							removeAllHandle()
	{
		Iterator<Integer> i;

		try
		{
			i = map.values().iterator();

			while(i.hasNext()) xdb.batch_close( i.next() );

			flagIni = false;
			map.clear();
		} catch(Exception e) { e.printStackTrace(); }
	}

	public static  String						xdb_enc(
			String addrProfile,
			String langSet,
			String column,
			String strPln
	)
	{
		int nRet = 0;

		// Lowercased to match map keys; a null column throws here, before the try block.
		column = column.toLowerCase();

		String strEnc = strPln;

		// Null, empty or NUL-led input is returned as is, without calling init.
		if( (null == strEnc) || (strEnc.length() < 1) || (strEnc.charAt(0) == '\0') )
		{
			// nothing to encrypt
			return strEnc;
		}

		try
		{
			init(addrProfile);

			// Synchronized on the shared instance, then read back, so getBytes uses the charset
			// the instance now holds.
			synchronized(xdb) { xdb.setLangSet(langSet); langSet = xdb.getLangSet(); }

			nRet = getHandle(column);
			// After a successful init, a column without a handle gets its plaintext back
			// unchanged.
			if( nRet < 0 && flagIni ) return strEnc;

			// encrypting
			byte[] plain_data = strPln.getBytes(langSet);

			// Mode 2 takes the sync routines, and modes 1 and 3 take the batch ones.
			if( n_ApiType == 2)
			{
				if(chkComp(column))
					strEnc = xdb.comp_sync_encrypt64(nRet, plain_data);
				else
					strEnc = xdb.sync_encrypt64(nRet, plain_data);
			}
			else
			{
				if(chkComp(column))
					strEnc = xdb.comp_batch_encrypt64(nRet, plain_data);
				else
					strEnc = xdb.batch_encrypt64(nRet, plain_data);
			}

			// An empty result or any exception yields null, and the return in finally keeps
			// anything from propagating out of the try block.
			if( strEnc.length() <= 0 )
			{
				// Encrypt is fail.
				strEnc = null;
			}
		}
		catch(Exception e) { e.printStackTrace(); strEnc = null; }
		finally { return strEnc; }
	}

	/**
	 * Unlike xdb_enc, failure returns the original ciphertext rather than null, and a missing
	 * handle returns it whether or not init succeeded.
	 */
	public static  String						xdb_dec(
			String addrProfile,
			String langSet,
			String column,
			String strCphr
	)
	{
		int nRet = 0;
		byte plain_data[] = null;

		column = column.toLowerCase();

		String strDec = strCphr;

		if( (null == strDec) || (strDec.length() < 1) || (strDec.charAt(0) == '\0') )
		{
				// nothing to decrypt
				return strDec;
		}

		try
		{
			init(addrProfile);

			synchronized(xdb) { xdb.setLangSet(langSet); langSet = xdb.getLangSet(); }

			nRet = getHandle(column);
			if(nRet < 0)
				return strDec;

			if( n_ApiType == 2)
			{
				if(chkComp(column))
					plain_data = xdb.comp_sync_decrypt64(nRet, strCphr);
				else
					plain_data = xdb.sync_decrypt64(nRet, strCphr);
			}
			else
			{
				if(chkComp(column))
					plain_data = xdb.comp_batch_decrypt64(nRet, strCphr);
				else
					plain_data = xdb.batch_decrypt64(nRet, strCphr);
			}

			strDec = new String(plain_data, langSet);

			// An empty decoded string falls back to the ciphertext; exceptions end the same way
			// because strDec still holds strCphr.
			if( strDec.length() <= 0 || null == plain_data)
			{
				// Decrypt is fail.
				strDec = strCphr;
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		finally { return strDec; }
	}

	/**
	 * Encodes msg in the named charset and decodes the bytes with the same charset; an unknown
	 * charset name throws UnsupportedEncodingException.
	 */
	static String  convert_encoding(String msg, String toCharsetName)
	throws IOException
{
	ByteArrayOutputStream outStream;
	
	String retVal;

	outStream = new ByteArrayOutputStream();
	outStream.write(msg.getBytes(toCharsetName));

	retVal = new String  (outStream.toString(toCharsetName));
	
	return retVal;
}


	/**
	 * On any exception, such as a bad encoding name or an unset instance, prints it and returns
	 * msg unchanged.
	 */
	public static String str_to_hex(String msg, String encoding)
	{
		byte[] msg_bytes;
		String msg_hex;

		msg_hex = msg;

		try {
			msg_bytes = msg.getBytes(encoding);

			msg_hex   = xdb.bytesToHex(msg_bytes);
		}
		catch(Exception e) {System.out.println(e);}

		return msg_hex;
	}

	/**
	 * Ignores its argument and asks the shared instance, so it throws if init never created it.
	 */
	public static  String current_encoding(String encoding)
{
	return xdb.current_encoding();
}
	/**
	 * Hashes the bytes of the platform default charset with the SHA-256 algorithm id; an empty
	 * result or any exception returns the plaintext, and the return in finally stops any exception
	 * from leaving.
	 */
	public static  String						xdb_hash(
			String addrProfile,
			String strPln
	) throws XdspException
	{
		String strHash = null;

		try
		{
			init(addrProfile);

			strHash = xdb.hash64( Constants.Xdsp_Type.XDSP_CONST_MAC_ALGID_SHA256, strPln.getBytes() );

			if( null==strHash || strHash.length() <= 0 )
			{
				// Hashing failed.
				strHash = strPln;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			strHash = strPln;
		}
		finally { return strHash; }
	}

	/**
	 * No "comp" routine is used for bytes; a missing handle returns the very input array, and an
	 * exception returns null.
	 */
	public static  byte[]				xdb_bin_enc(
			String addrProfile,
			String column,
			byte[] plain_bin_str
	)
	{
		int     nRet = 0;
		byte    cpyPln[] = plain_bin_str;

		byte[]  encRet = cpyPln;

    try
    {
        init(addrProfile);

        nRet = getHandle(column);

        if ( nRet < 0 && flagIni )
				{
						return encRet;
				}

        if ( n_ApiType == 2 )
				{
						encRet = xdb.sync_encrypt(nRet,plain_bin_str);
				}
        else
				{
						encRet = xdb.batch_encrypt(nRet,plain_bin_str);
				}
    }
    catch(Exception e) { e.printStackTrace(); encRet = null; }
    finally { return encRet; }

	}

	/**
	 * On exception the input array is returned unchanged, so callers cannot tell failure from
	 * success by null.
	 */
	public static  byte[]				xdb_bin_dec(
			String addrProfile,
			String column,
			byte[] enc_bin_str
	)
	{
		int     nRet = 0 ;
		byte[]  decRet = enc_bin_str;

		try
		{
			init(addrProfile);

			nRet = getHandle(column);

			if ( nRet < 0)
			{
				return decRet;
			}

			if ( n_ApiType == 2 )
			{
				decRet = xdb.sync_decrypt(nRet,enc_bin_str);
			}
			else
			{
				decRet = xdb.batch_decrypt(nRet,enc_bin_str);
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		finally { return decRet; }
	}

	/**
	 * Returns 0 on success, including when input is copied as is, and -1 when the input is missing
	 * or any step throws.
	 */
	public static  int						xdb_text_file_enc(
			String addrProfile,
			String langSet,
			String column,
			String input_file,
			String output_file
	)
	{
		BufferedReader in = null;
		BufferedWriter out = null;
		String			line;

		String			encRet;

		int				nRet = 0;

		if(!existFile(input_file))
		{
			System.err.println(input_file + " file not found!!");
			return -1;
		}

		try
		{
			init(addrProfile);

			// Input that already starts with the text header is copied, so running this twice does
			// not encrypt twice.
			if(isTextEncFile(input_file))
			{
				copyFile(input_file, output_file);

				return nRet;
			}
			// encrypting

			in = new BufferedReader(new FileReader(input_file));
			out = new BufferedWriter(new FileWriter(output_file));

			//write header of txt enc file
			writeTextEncHeader(out);
			// The header has no line break after it, so the first cipher line shares the first
			// physical line, as in header followed by cipher1.
			while( null != (line = in.readLine() ))
			{
				line = line.replaceAll("(\\r|\\n)", "" );

				// Empty lines are written as empty lines without calling xdb_enc.
				if( 0 < line.length() )
				{
					// A null result makes write throw, which ends the loop and returns -1 with a
					// partly written output.
					encRet = xdb_enc(addrProfile, langSet, column, line);

					out.write(encRet);
				}

				out.newLine();
			}
			in.close();
			out.close();
		}
		catch(Exception e)
		{
			 nRet = -1;
			 e.printStackTrace();
		}
		finally
		{
			try { if(in != null) in.close(); } catch(IOException e) { };
			try { if(out != null) out.close(); } catch(IOException e) { };
		}

		return nRet;
	}

	/**
	 * Returns 0 on success or copy, and -1 when the input is missing or any step throws.
	 */
	public static  int						xdb_text_file_dec(
			String addrProfile,
			String langSet,
			String column,
			String input_file,
			String output_file
	)
	{
		BufferedReader in = null;
		BufferedWriter out = null;

		String			line;
		String			decRet;

		int				nRet = 0;

		if(!existFile(input_file))
		{
			System.err.println(input_file + " file not found!!");
			return -1;
		}

		try
		{
			init(addrProfile);

			// Files without the header are treated as plaintext and copied unchanged.
			if(!isTextEncFile(input_file))
			{
				copyFile(input_file, output_file);
				return nRet;
			}

			// decrypting
			in = new BufferedReader(new FileReader(input_file));
			out = new BufferedWriter(new FileWriter(output_file));

			// skip header of txt enc file
			in.skip(textHeader.length());

			// Because skip moved past the header's characters, the first readLine returns the
			// cipher text that shared its line.
			while( null != (line = in.readLine()) )
			{
				line = line.replaceAll("(\\r|\\n)", "" );

				if( 0 < line.length() )
				{
					// xdb_dec never returns null for a non-empty line, so a line it cannot decrypt
					// is written back as ciphertext.
					decRet = xdb_dec(addrProfile, langSet, column, line);

					out.write(decRet);
				}

				out.newLine();
			}
			in.close();
			out.close();
		}
		catch(Exception e) 
		{
			nRet = -1;
			e.printStackTrace();
		}
		finally
		{
			try { if(in != null) in.close(); } catch(IOException e) { };
			try { if(out != null) out.close(); } catch(IOException e) { };
		}

		return nRet;
	}

	/**
	 * Encrypts the file in independent chunks of up to 1024 bytes written back to back after the
	 * header; stream-opening errors propagate as IOException.
	 */
	public static  int						xdb_bin_file_enc(
			String addrProfile,
			String column,
			String input_file,
			String output_file
	)  throws java.io.IOException
	{
		DataOutputStream out;
		DataInputStream in;

		byte[]			cmpBytes;
		byte[]			newBytes;
		byte[]			buff = new byte[1024];

		int				read_len = 0;
		int				nRet = 0;

		in = new DataInputStream(new FileInputStream(input_file));
		// The output file is created or truncated here, before any check; a missing input makes
		// the stream opening above throw to the caller.
		out = new DataOutputStream(new FileOutputStream(output_file));

		if(!existFile(input_file))
		{
			System.err.println(input_file + " file not found!!");
			return -1;
		}

		try
		{
			if(isBinEncFile(input_file))
			{
				in.close();
				out.close();
				copyFile(input_file, output_file);
				return nRet;
			}

			// write header of encrpyted binary file
			writeBinEncHeader(out);

			// A 2500-byte file is read as chunks of 1024, 1024 and 452 bytes, and each chunk goes
			// to xdb_bin_enc separately.
			while(0 < (read_len = in.read(buff)))
			{
				cmpBytes = new byte[read_len];
				// Trims to read_len so a short last chunk does not carry stale bytes from the
				// earlier read.
				System.arraycopy(buff, 0, cmpBytes, 0, read_len);

				newBytes = xdb_bin_enc( addrProfile, column, cmpBytes);
    
				// A null from xdb_bin_enc makes write throw, which sets the result to -1.
				out.write(newBytes);
			}
			if(in != null) { in.close(); in = null; }
			if(out != null) { out.close(); out = null; }
		}
		catch(Exception e)
		{
			 nRet = -1;
			 e.printStackTrace();
		}
		finally
		{
			if(in != null) { in.close(); in = null; }
			if(out != null) { out.close(); out = null; }
		}

		return nRet;
	}

	/**
	 * Decrypts each read of up to 1042 bytes on its own and writes the results in order.
	 */
	public static  int						xdb_bin_file_dec(
			String addrProfile,
			String column,
			String input_file,
			String output_file
	)  throws java.io.IOException
	{
		DataOutputStream out;
		DataInputStream in;

		byte[]			cmpBytes;
		byte[]			newBytes;
		byte[]			buff = new byte[1042];
		int				nRet = 0, read_len = 0;

		in = new DataInputStream(new FileInputStream(input_file));
		// The output file is created or truncated here, even when the input turns out to be
		// copied.
		out = new DataOutputStream(new FileOutputStream(output_file));

		if(!existFile(input_file))
		{
			System.err.println(input_file + " file not found!!");
			return -1;
		}

		try
		{
			if(!isBinEncFile(input_file))
			{
				in.close();
				out.close();
				copyFile(input_file, output_file);
				return nRet;
			}

			// skip header of encrypted binary file
			in.read(new byte[binHeader.length]);
			// Uses one read of binHeader.length bytes above to step past the header before the
			// data loop.
			while(0 < (read_len = in.read(buff)))
			{
				cmpBytes = new byte[read_len];
				System.arraycopy(buff, 0, cmpBytes, 0, read_len);
				newBytes = xdb_bin_dec( addrProfile, column, cmpBytes);
				out.write(newBytes);
			}
			if(in != null) { in.close(); in = null; }
			if(out != null) { out.close(); out = null; }
		}
		catch(Exception e)
		{
			nRet = -1;
			e.printStackTrace();
		}
		finally
		{
			if(in != null) { in.close(); in = null; }
			if(out != null) { out.close(); out = null; }
		}

		return nRet;
	}

	/**
	 * True only for a file longer than the header whose first bytes equal the header's bytes in
	 * the default charset; a file holding only the header returns false.
	 */
	private static Boolean isBinEncFile(String filePath)
			throws java.io.FileNotFoundException, java.io.IOException
	{
		 DataInputStream in = new DataInputStream(new FileInputStream(filePath));
		 byte[] read = new byte[binHeader.length];
		 File file = new File(filePath);
		 Boolean flag = false;

		 try
		 {
			 if(!existFile(filePath))
			 {
				 return flag;
			 }

			 if(file.length() <= binHeader.length)
			 {
				 return flag;
			 }

			 if( binHeader.length != in.read(read) )
			 {
				 return flag;
			 }

			 if(Arrays.equals(read, new String(binHeader).getBytes()))
			 {
				 flag = true;
			 }
		 }
		 catch(Exception e) { e.printStackTrace(); }
		 finally
		 {
			 if(in != null) { in.close(); in = null; }
			 return flag;
		 }
	}

	/**
	 * Compares the first characters read through the default charset with textHeader; if the read
	 * returns fewer characters, the unfilled NUL slots make the match fail.
	 */
	private static Boolean isTextEncFile(String filePath)
			throws java.io.FileNotFoundException, java.io.IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(filePath));
		char[] read;
		File file = new File(filePath);
		Boolean flag = false;

		read = new char[textHeader.length()];

		try
		{
			if(!existFile(filePath))
			{
				return flag;
			}

			if(file.length() <= textHeader.length())
			{
				return flag;
			}

			in.read(read, 0, textHeader.length());

			if(new String(read).compareTo(textHeader) == 0)
			{
				flag = true;
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		finally
		{
			if(in != null) { in.close(); in = null; }
			return flag;
		}
	}
	/**
	 * Writes the header characters with no line terminator after them.
	 */
	private static void writeTextEncHeader(BufferedWriter out)
			throws java.io.FileNotFoundException, java.io.IOException
	{
		out.write(textHeader);
	}

	/**
	 * Uses the platform default charset, the same conversion isBinEncFile compares against.
	 */
	private static void writeBinEncHeader(DataOutputStream out)
			throws java.io.FileNotFoundException, java.io.IOException
	{
		out.write(new String(binHeader).getBytes());
	}
}
