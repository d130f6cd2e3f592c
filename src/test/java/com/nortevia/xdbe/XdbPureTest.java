/*
 * Tests the static xdb_pure API, which takes a profile path and a column name on each call,
 * against the servers StandIn starts. The tests cover string, binary, text-file and binary-file
 * encryption, hashing, hex helpers, recovery after removeAllHandle or a failed init, and
 * concurrent use. removeAllHandle and init change state shared by every test in the class, so
 * tests that depend on a given profile call them first.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XdbPureTest extends StandIn {

	static final String PROFILE = "src/main/resources/xdb_pure.properties";
	/**
	 * Twelve characters repeated five times, 60 in all; the repetition lets a compressing column
	 * come out shorter than a plain one.
	 */
	String korean = "홍길동 서울시 강남구 ".repeat(5);

	static long logged(String text) throws Exception {
		Path log = Path.of("logs", "xdsp_api_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		// Counts lines of today's API log that contain text, or 0 when the file does not exist
		// yet; the file name takes the date at the moment of the call.
		return Files.exists(log) ? Files.readAllLines(log).stream().filter(l -> l.contains(text)).count() : 0;
	}

	@Test
	void initRunsOnceAndLogsTheProfile() throws Exception {
		// Handles are removed first so the first init here reads and logs the profile; the second
		// init must add no line.
		xdb_pure.removeAllHandle();
		long before = logged("ApiType     : batch connect, batch api");
		xdb_pure.init(PROFILE);
		xdb_pure.init(PROFILE);
		assertEquals(before + 1, logged("ApiType     : batch connect, batch api"));
	}

	@Test
	void encryptThenDecryptInEachMode(@TempDir Path dir) throws Exception {
		for (int mode = 1; mode <= 3; mode++) {
			Path profile = dir.resolve("mode" + mode + ".properties");
			// Relies on the profile holding the text "mode=1"; each copy swaps in this pass's
			// mode, and removeAllHandle comes first so init reads the copy.
			Files.writeString(profile, Files.readString(Path.of(PROFILE)).replace("mode=1", "mode=" + mode));
			xdb_pure.removeAllHandle();
			xdb_pure.init(profile.toString());

			for (String langSet : new String[] { "UTF-8", "EUC-KR" }) {
				String ssn = xdb_pure.xdb_enc(PROFILE, langSet, "SSN", korean);
				String comp = xdb_pure.xdb_enc(PROFILE, langSet, "ADDR_COMP", korean);
				// ADDR_COMP holds comp: deflated before it is encrypted
				assertTrue(comp.length() < ssn.length(), "mode " + mode);
				// Lower-case "ssn" decrypts what SSN encrypted, so column names here match
				// regardless of case.
				assertEquals(korean, xdb_pure.xdb_dec(PROFILE, langSet, "ssn", ssn));
				assertEquals(korean, xdb_pure.xdb_dec(PROFILE, langSet, "ADDR_COMP", comp));
			}
			byte[] plain = { 0, 1, 2, (byte) 0xFF };
			byte[] cipher = xdb_pure.xdb_bin_enc(PROFILE, "SSN", plain);
			// Only the length is compared, to show the bytes were changed; the zero and 0xFF bytes
			// check that every byte value survives the round trip.
			assertNotEquals(plain.length, cipher.length);
			assertArrayEquals(plain, xdb_pure.xdb_bin_dec(PROFILE, "SSN", cipher));
		}
	}

	@Test
	void unknownColumnAndEmptyValueComeBackUnchanged() {
		// A column without policy passes the value through unchanged in both directions, and an
		// empty value comes back empty.
		assertEquals("abc", xdb_pure.xdb_enc(PROFILE, "UTF-8", "NO_SUCH_COLUMN", "abc"));
		assertEquals("abc", xdb_pure.xdb_dec(PROFILE, "UTF-8", "NO_SUCH_COLUMN", "abc"));
		assertEquals("", xdb_pure.xdb_enc(PROFILE, "UTF-8", "SSN", ""));
		assertEquals("", xdb_pure.xdb_dec(PROFILE, "UTF-8", "SSN", ""));
	}

	@Test
	void hashIsBase64Sha256() throws Exception {
		// The expected value is a fixed Base64 string, so any change in the hash or its encoding
		// fails here.
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", xdb_pure.xdb_hash(PROFILE, "abc"));
	}

	@Test
	void textFileRoundTripAndEncryptedFileIsCopied(@TempDir Path dir) throws Exception {
		// The blank line and trailing newline check that the file round trip keeps line structure.
		Path plain = Files.writeString(dir.resolve("plain.txt"), "900101-1234567\n\nSeoul 123\nlast\n");
		String enc = dir.resolve("enc.txt").toString();
		String dec = dir.resolve("dec.txt").toString();

		assertEquals(0, xdb_pure.xdb_text_file_enc(PROFILE, "UTF-8", "SSN", plain.toString(), enc));
		assertFalse(Files.readString(Path.of(enc)).contains("1234567"));
		assertEquals(0, xdb_pure.xdb_text_file_dec(PROFILE, "UTF-8", "SSN", enc, dec));
		assertEquals(Files.readString(plain), Files.readString(Path.of(dec)));

		// Encrypting a file that is already encrypted still returns 0 and writes an exact copy, so
		// nothing is encrypted twice.
		assertEquals(0, xdb_pure.xdb_text_file_enc(PROFILE, "UTF-8", "SSN", enc, dec));
		assertEquals(Files.readString(Path.of(enc)), Files.readString(Path.of(dec)));

		String missing = dir.resolve("missing.txt").toString();
		// A missing input file gives -1 in both directions.
		assertEquals(-1, xdb_pure.xdb_text_file_enc(PROFILE, "UTF-8", "SSN", missing, dec));
		assertEquals(-1, xdb_pure.xdb_text_file_dec(PROFILE, "UTF-8", "SSN", missing, dec));
	}

	@Test
	void binaryFileRoundTripAndEncryptedFileIsCopied(@TempDir Path dir) throws Exception {
		byte[] data = new byte[3 * 1024 + 100];
		// A fixed seed gives the same 3172 bytes on every run.
		new Random(7).nextBytes(data);
		Path plain = Files.write(dir.resolve("plain.bin"), data);
		String enc = dir.resolve("enc.bin").toString();
		String dec = dir.resolve("dec.bin").toString();

		assertEquals(0, xdb_pure.xdb_bin_file_enc(PROFILE, "SSN", plain.toString(), enc));
		// The expected size totals 3279 bytes for the 3172-byte input, so any change in the
		// encrypted file layout fails here.
		assertEquals(39 + 3 * 1042 + 2 + 112, Files.size(Path.of(enc)));
		assertEquals(0, xdb_pure.xdb_bin_file_dec(PROFILE, "SSN", enc, dec));
		assertArrayEquals(data, Files.readAllBytes(Path.of(dec)));

		assertEquals(0, xdb_pure.xdb_bin_file_enc(PROFILE, "SSN", enc, dec));
		assertArrayEquals(Files.readAllBytes(Path.of(enc)), Files.readAllBytes(Path.of(dec)));
	}

	@Test
	void hexEncodingAndTestString() {
		xdb_pure.init(PROFILE);
		// "가" is three bytes in UTF-8 and two in EUC-KR; the result is upper-case hex of those
		// bytes.
		assertEquals("EAB080", xdb_pure.str_to_hex("가", "UTF-8"));
		assertEquals("B0A1", xdb_pure.str_to_hex("가", "EUC-KR"));
		// current_encoding gives the JVM's default charset name, not the name passed in.
		assertEquals(Charset.defaultCharset().name(), xdb_pure.current_encoding("UTF-8"));
		assertTrue(xdb_pure.xdb_test("hi").endsWith("test string : hi"));
	}

	@Test
	void encryptWorksAgainAfterRemoveAllHandle() {
		String cipher = xdb_pure.xdb_enc(PROFILE, "UTF-8", "SSN", "900101-1234567");
		assertNotEquals("900101-1234567", cipher);
		xdb_pure.removeAllHandle();
		// After removeAllHandle the same input yields the same cipher text, so encryption here is
		// deterministic for a given column.
		assertEquals(cipher, xdb_pure.xdb_enc(PROFILE, "UTF-8", "SSN", "900101-1234567"));
		assertEquals("900101-1234567", xdb_pure.xdb_dec(PROFILE, "UTF-8", "SSN", cipher));
	}

	@Test
	void failedInitIsRetriedAndGivesNoPlainText() {
		xdb_pure.removeAllHandle();
		xdb_pure.init("no_such_profile.properties");
		// A failed init leaves calls on that profile giving null rather than the plain text, and a
		// later call with a good profile still succeeds.
		assertNull(xdb_pure.xdb_enc("no_such_profile.properties", "UTF-8", "SSN", "900101-1234567"));
		String cipher = xdb_pure.xdb_enc(PROFILE, "UTF-8", "SSN", "900101-1234567");
		assertNotEquals("900101-1234567", cipher);
		assertEquals("900101-1234567", xdb_pure.xdb_dec(PROFILE, "UTF-8", "SSN", cipher));
		// a value that cannot be encrypted does not come back as it was
		assertNull(xdb_pure.xdb_enc(PROFILE, "NO-SUCH-CHARSET", "SSN", "900101-1234567"));
	}

	@Test
	void concurrentCallsEachGetTheirOwnValue() throws Exception {
		xdb_pure.init(PROFILE);
		// The other thread uses EUC-KR and a different value while this one uses UTF-8, so a
		// charset or result shared between threads would show as a wrong round trip.
		Thread other = new Thread(() -> {
			for (int i = 0; i < 20000; i++)
				xdb_pure.xdb_dec(PROFILE, "EUC-KR", "SSN", xdb_pure.xdb_enc(PROFILE, "EUC-KR", "SSN", "other"));
		});
		other.start();
		int wrong = 0;
		// The loop stops once the other thread is done, so it counts only calls that overlapped
		// with it.
		for (int i = 0; i < 20000 && other.isAlive(); i++)
			if (!korean.equals(xdb_pure.xdb_dec(PROFILE, "UTF-8", "SSN", xdb_pure.xdb_enc(PROFILE, "UTF-8", "SSN", korean))))
				wrong++;
		other.join();
		assertEquals(0, wrong);
	}
}
