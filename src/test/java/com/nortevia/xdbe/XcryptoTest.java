/*
 * Tests the static xCrypto API against the servers StandIn starts. Each test registers aliases for
 * columns of TESTDB.SCOTT.CUSTOMER on pool svc, then checks string, binary and file encryption,
 * hashing and the library status calls. Failures are checked by the numeric code carried in
 * XcryptoException or, for the file calls, by that code appearing in the message. Registrations
 * live in xCrypto's static state and are shared across tests, so each test registers what it needs
 * itself.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class XcryptoTest extends StandIn {

	/**
	 * Pool settings file used by every RegisterEx call; its pool svc must list the ports StandIn
	 * opens.
	 */
	static final String PROPERTIES = "src/main/resources/xdsp_pool.properties";

	@TempDir
	Path dir;

	static void register(String alias, int mode, String column) throws XcryptoException {
		// RegisterEx gives 1 on success; a refusal is thrown as XcryptoException, which assertCode
		// reads.
		assertEquals(1, xCrypto.RegisterEx(alias, mode, PROPERTIES, "svc", "TESTDB", "SCOTT", "CUSTOMER", column));
	}

	static void assertCode(int code, Executable call) {
		// Fails unless the call throws XcryptoException, then compares its numeric code, e.g.
		// -1007 for an alias that was never registered.
		assertEquals(code, assertThrows(XcryptoException.class, call).getXCryptoErrorCode());
	}

	static void assertMessage(String code, Executable call) {
		// The file calls are matched on their message text, which must contain the code, e.g.
		// "-1015".
		assertTrue(assertThrows(XcryptoException.class, call).getMessage().contains(code));
	}

	@Test
	void registerExKeepsTheFirstRegistration() throws Exception {
		assertEquals(1, xCrypto.SetConf("xdbconf.ini"));
		// Read before registering because earlier tests in the same JVM may already have raised
		// the count.
		int count = xCrypto.CallRegisterExCount();
		register("first", 2, "SSN");
		// the same alias again: no new connection, even for a column without policy
		register("first", 2, "NO_SUCH_COLUMN");

		assertEquals(count + 1, xCrypto.CallRegisterExCount());
		// CheckConnParam reports the parameters of the latest call, NO_SUCH_COLUMN here, while the
		// Encrypt and Decrypt below still work on the connection kept from the first call.
		assertEquals("first, 2, " + PROPERTIES + ", svc, TESTDB, SCOTT, CUSTOMER, NO_SUCH_COLUMN", xCrypto.CheckConnParam());
		assertEquals("900101-1234567", xCrypto.Decrypt("first", xCrypto.Encrypt("first", "900101-1234567")));
	}

	@Test
	void registerExRefusesBadParametersAndUnknownColumns() throws Exception {
		// a pool whose first connect fails is marked unavailable: connect a good column first
		register("ssn", 2, "SSN");
		// -1001 covers a blank alias, a mode outside 1 to 4 (5 and -1 both) and an empty table
		// name; an unknown column gives -1003 instead and leaves "Can not get Connection From
		// Pool" in Error().
		assertCode(-1001, () -> xCrypto.RegisterEx(" ", 2, PROPERTIES, "svc", "TESTDB", "SCOTT", "CUSTOMER", "SSN"));
		assertCode(-1001, () -> xCrypto.RegisterEx("a", 5, PROPERTIES, "svc", "TESTDB", "SCOTT", "CUSTOMER", "SSN"));
		assertCode(-1001, () -> xCrypto.RegisterEx("a", -1, PROPERTIES, "svc", "TESTDB", "SCOTT", "CUSTOMER", "SSN"));
		assertCode(-1001, () -> xCrypto.RegisterEx("a", 2, PROPERTIES, "svc", "TESTDB", "SCOTT", "", "SSN"));
		assertCode(-1003, () -> xCrypto.RegisterEx("a", 2, PROPERTIES, "svc", "TESTDB", "SCOTT", "CUSTOMER", "NO_SUCH_COLUMN"));
		assertTrue(xCrypto.Error().contains("Can not get Connection From Pool"));
	}

	@Test
	void encryptDecryptRoundTripInEveryMode() throws Exception {
		// Each mode gets its own alias, name1 to name4, all on the NAME column, so later lines can
		// mix modes.
		for (int mode = 1; mode <= 4; mode++) {
			register("name" + mode, mode, "NAME");
			String cipher = xCrypto.Encrypt("name" + mode, "Hong Gildong");
			assertEquals("Hong Gildong", xCrypto.Decrypt("name" + mode, cipher));
		}
		// modes 3 and 4 compress: the plain calls do not give the text back
		assertNotEquals("Hong Gildong", xCrypto.Decrypt("name1", xCrypto.Encrypt("name3", "Hong Gildong")));

		// With a charset given, the text is encoded in it before encryption; for mode 2 the result
		// is Base64 of the binary cipher, since decoding it and calling DecryptBin gives the
		// charset's bytes back.
		for (String charset : new String[] { "EUC-KR", "UTF-8" }) {
			assertEquals("홍길동", xCrypto.Decrypt("name4", xCrypto.Encrypt("name4", "홍길동", charset), charset));
			String cipher = xCrypto.Encrypt("name2", "홍길동", charset);
			assertEquals("홍길동", xCrypto.Decrypt("name2", cipher, charset));
			assertArrayEquals("홍길동".getBytes(charset), xCrypto.DecryptBin("name2", Base64.getDecoder().decode(cipher)));
		}
	}

	@Test
	void encryptDecryptRefuseEmptyInputAndUnknownAliases() throws Exception {
		register("ssn", 2, "SSN");
		// Empty input and unknown aliases get separate codes per direction: -1006 and -1007 for
		// Encrypt, -1009 and -1010 for Decrypt.
		assertCode(-1006, () -> xCrypto.Encrypt("ssn", ""));
		assertCode(-1009, () -> xCrypto.Decrypt("ssn", "", "UTF-8"));
		assertCode(-1007, () -> xCrypto.Encrypt("nope", "x", "UTF-8"));
		assertCode(-1010, () -> xCrypto.Decrypt("nope", "x"));
	}

	@Test
	void hashGivesTheBase64Digest() throws Exception {
		byte[] data = "900101-1234567".getBytes();
		// Indexed by hash id: ids 1, 2, 6, 7 and 8 map to JDK digest names; ids 3, 4 and 5 hold
		// null and are checked apart.
		String[] digests = { null, "MD5", "SHA-1", null, null, null, "SHA-256", "SHA-384", "SHA-512" };
		for (int id : new int[] { 1, 2, 6, 7, 8 }) {
			assertEquals(base64(MessageDigest.getInstance(digests[id]).digest(data)), xCrypto.Hash(id, "900101-1234567"));
		}
		RIPEMD160Digest ripemd = new RIPEMD160Digest();
		byte[] digest = new byte[20];
		ripemd.update(data, 0, data.length);
		ripemd.doFinal(digest, 0);
		// Id 4 matches a 20-byte RIPEMD-160 digest computed with Bouncy Castle.
		assertEquals(base64(digest), xCrypto.Hash(4, "900101-1234567"));
		CRC32 crc = new CRC32();
		crc.update(data);
		// Id 5 matches the CRC32 value written as four big-endian bytes, the order
		// ByteBuffer.putInt uses.
		assertEquals(base64(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()), xCrypto.Hash(5, "900101-1234567"));

		// Id 3 is refused with -1005, while an id past 8 and an empty input both give -1004.
		assertCode(-1005, () -> xCrypto.Hash(3, "900101-1234567"));
		assertCode(-1004, () -> xCrypto.Hash(9, "900101-1234567"));
		assertCode(-1004, () -> xCrypto.Hash(1, ""));
	}

	static String base64(byte[] digest) {
		return Base64.getEncoder().encodeToString(digest);
	}

	@Test
	void encryptBinAndDecryptBinGiveTheBytesBack() throws Exception {
		register("normal", 2, "SSN");
		// 3000 bytes, all zero but the last, which is 7, so a lost or truncated tail shows in the
		// comparison.
		byte[] plain = new byte[3000];
		plain[2999] = 7;
		File src = dir.resolve("plain.bin").toFile();
		Files.write(src.toPath(), plain);
		// The file forms report 1 on success; decrypting a file that was never encrypted gives 0.
		assertEquals(1, xCrypto.EncryptBin(src.getPath(), dir.resolve("enc.bin").toString()));
		assertEquals(1, xCrypto.DecryptBin(dir.resolve("enc.bin").toString(), dir.resolve("dec.bin").toString()));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("dec.bin")));
		// a failure gives 0
		assertEquals(0, xCrypto.DecryptBin(src.getPath(), dir.resolve("dec.bin").toString()));

		assertArrayEquals(plain, xCrypto.DecryptBin("normal", xCrypto.EncryptBin("normal", plain)));
		// With an unknown alias the byte forms do not throw: EncryptBin gives null and DecryptBin
		// gives back the very array it got, with the reason left in Error().
		assertNull(xCrypto.EncryptBin("nope", plain));
		assertSame(plain, xCrypto.DecryptBin("nope", plain));
		assertEquals("nope : Get Handle Fail", xCrypto.Error());
	}

	@Test
	void encFile1AndDecFile1GiveTheFileBack() throws Exception {
		register("ssn", 1, "SSN");
		byte[] plain = new byte[2500];
		plain[0] = 1;
		String src = dir.resolve("plain.bin").toString();
		String enc = dir.resolve("enc.bin").toString();
		String dec = dir.resolve("dec.bin").toString();
		Files.write(Path.of(src), plain);
		// Both verify values, 0 and 1, must give 0 and the same bytes back; enc and dec are
		// overwritten on the second pass.
		for (int verify = 0; verify <= 1; verify++) {
			assertEquals(0, xCrypto.EncFile1("ssn", src, enc, verify));
			assertEquals(0, xCrypto.DecFile1("ssn", enc, dec, verify));
			assertArrayEquals(plain, Files.readAllBytes(Path.of(dec)));
		}
		// IsEncryptFile tells the encrypted output (1) from the plain source (0), and throws -1030
		// for a missing path.
		assertEquals(1, xCrypto.IsEncryptFile(enc));
		assertEquals(0, xCrypto.IsEncryptFile(src));

		String missing = dir.resolve("missing.bin").toString();
		// The same source and target path is refused with -1015 on encryption and -1024 on
		// decryption; a missing source gives -1017 and -1026.
		assertMessage("-1015", () -> xCrypto.EncFile1("ssn", src, src, 0));
		assertMessage("-1017", () -> xCrypto.EncFile1("ssn", missing, enc, 0));
		assertMessage("-1024", () -> xCrypto.DecFile1("ssn", enc, enc, 0));
		assertMessage("-1026", () -> xCrypto.DecFile1("ssn", missing, dec, 0));
		assertCode(-1030, () -> xCrypto.IsEncryptFile(missing));
	}

	@Test
	void closeEndsEveryAlias() throws Exception {
		register("ssn", 2, "SSN");
		register("addr", 4, "ADDR_COMP");
		// Close ends every alias at once, so both then give the unknown-alias code -1007, and a
		// new RegisterEx under an old name works again.
		assertTrue(xCrypto.Close());
		assertCode(-1007, () -> xCrypto.Encrypt("ssn", "900101-1234567"));
		assertCode(-1007, () -> xCrypto.Encrypt("addr", "Seoul"));

		register("ssn", 2, "SSN");
		assertEquals("900101-1234567", xCrypto.Decrypt("ssn", xCrypto.Encrypt("ssn", "900101-1234567")));
	}

	@Test
	void libErrorIsEmptyWithTheNativeLibrary() {
		// Runs with the native library on java.library.path, so LibError is empty for both xCrypto
		// and sfxdb; XcryptoLibErrorTest covers the library being absent.
		assertEquals("", xCrypto.LibError());
		assertEquals("", sfxdb.LibError());
		assertEquals(System.getProperty("java.library.path"), xCrypto.get_Libpath());
		assertTrue(new File(xCrypto.get_Libpath(), "libxdsp_api.so").isFile());
		assertTrue(xCrypto.get_Classpath().contains("classes"));
		assertEquals("System.gc() Call", xCrypto.CallGc());
	}
}
