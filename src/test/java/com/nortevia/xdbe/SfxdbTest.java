/*
 * Runs sfxdb, whose calls are static and keyed by driver name, against the primary and secondary
 * servers of the base class with the shipped xdbconf.ini. The tests cover connecting every driver,
 * round trips in three encodings, batch policies with both servers stopped, hashing and closing.
 * Two tests load a separate copy of sfxdb whose ini is read from a temporary folder, to check each
 * RTN_RESULT mode and a missing ini.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sfxdb with the shipped xdbconf.ini: drivers SSN (policy 1), CUSTNAME (2), ADDR (3) and PHONE (4).
 */
class SfxdbTest extends StandIn {

	/**
	 * Static so the other tests can loop over the same four names; the policy of each is given in
	 * the class comment.
	 */
	static String[] drivers = { "SSN", "CUSTNAME", "ADDR", "PHONE" };
	String text = "홍길동 서울시 강남구 123";

	@Test
	void connectionConnectsEveryNameLine() throws Exception {
		assertEquals(1, sfxdb.Connection());
		for (String driver : drivers) {
			assertTrue(sfxdb.GetConHandle(driver) >= 0, driver);
		}
		// policy 3 and 4 compress before they encrypt
		String same = "a".repeat(200);
		// 200 equal characters compress well, so only the policies that deflate first give a
		// cipher text shorter than the input.
		assertTrue(sfxdb.Encrypt("CUSTNAME", same).length() > same.length());
		assertTrue(sfxdb.Encrypt("ADDR", same).length() < same.length());
		assertTrue(sfxdb.Encrypt("PHONE", same).length() < same.length());
	}

	@Test
	void encryptAndDecryptConnectOnFirstUse() throws Exception {
		// Closing first makes each Encrypt below open its handle again before use.
		sfxdb.Close();
		for (String driver : drivers) {
			assertEquals(text, sfxdb.Decrypt(driver, sfxdb.Encrypt(driver, text)), driver);
			assertEquals(text, sfxdb.Decrypt(driver, sfxdb.Encrypt(driver, text, "UTF-8"), "UTF-8"), driver);
			assertEquals(text, sfxdb.Decrypt(driver, sfxdb.Encrypt(driver, text, "EUC-KR"), "EUC-KR"), driver);
		}
	}

	@Test
	void batchPoliciesNeedNoServerOnceConnected() throws Exception {
		// the last NAME line (PHONE) is sync; SSN and ADDR still encrypt with their handle's key
		sfxdb.Connection();
		// With both servers down, only work done with a key fetched earlier can still succeed.
		primary.stop();
		secondary.stop();
		try {
			for (String driver : new String[] { "SSN", "ADDR" }) {
				String cipher = sfxdb.Encrypt(driver, text);
				assertNotEquals(text, cipher, driver);
				assertEquals(text, sfxdb.Decrypt(driver, cipher), driver);
			}
		} finally {
			// Restarted in finally so a failed assertion does not leave later tests without
			// servers.
			startServers();
			sfxdb.Close();
		}
	}

	@Test
	void hashGivesTheBase64Digest() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("abc".getBytes());
		// Compared with the JDK digest and encoder, so Hash(6) must give standard Base64 of
		// SHA-256.
		assertEquals(Base64.getEncoder().encodeToString(digest), sfxdb.Hash(6, "abc"));
		// no HAS-160 (3): the shipped RTN_RESULT=1 gives the input back
		assertEquals("abc", sfxdb.Hash(3, "abc"));
	}

	@Test
	void closeEndsTheHandlesAndEncryptConnectsAgain() throws Exception {
		sfxdb.Connection();
		assertTrue(sfxdb.Close());
		// After Close the handle reads as -1 until a call connects it again.
		assertEquals(-1, sfxdb.GetConHandle("SSN"));

		assertEquals("abc", sfxdb.Decrypt("SSN", sfxdb.Encrypt("SSN", "abc")));
		assertTrue(sfxdb.GetConHandle("SSN") >= 0);
	}

	@Test
	void failingCallFollowsRtnResult(@TempDir Path dir) throws Exception {
		Class<?> sfxdbIn = sfxdbWithIniFrom(dir);
		Method encrypt = sfxdbIn.getMethod("Encrypt", String.class, String.class);

		// the unknown driver makes Encrypt read the ini again, then fail
		Files.writeString(dir.resolve("xdbconf.ini"), "RTN_RESULT=0\n");
		assertNull(encrypt.invoke(null, "NO_SUCH_DRIVER", "abc"));
		String error = (String) sfxdbIn.getMethod("Error").invoke(null);
		assertTrue(error.startsWith("Encrypt_err : ") && error.contains("unknown handle -1"), error);

		Files.writeString(dir.resolve("xdbconf.ini"), "RTN_RESULT=1\n");
		assertEquals("abc", encrypt.invoke(null, "NO_SUCH_DRIVER", "abc"));

		Files.writeString(dir.resolve("xdbconf.ini"), "RTN_RESULT=2\n");
		assertTrue(((String) encrypt.invoke(null, "NO_SUCH_DRIVER", "abc")).contains("unknown handle -1"));

		Files.writeString(dir.resolve("xdbconf.ini"), "RTN_RESULT=3\n");
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> encrypt.invoke(null, "NO_SUCH_DRIVER", "abc"));
		// Class names are compared because the separate loader gives sfxdb its own XdspException
		// class, which differs from the one this test sees.
		assertEquals(XdspException.class.getName(), e.getCause().getClass().getName());
	}

	@Test
	void missingIniIsReported(@TempDir Path dir) throws Exception {
		Class<?> sfxdbIn = sfxdbWithIniFrom(dir);

		assertEquals(0, sfxdbIn.getMethod("Connection").invoke(null));
		assertTrue(((String) sfxdbIn.getMethod("iniError").invoke(null)).contains("Can't read the ini file"));
	}

	/**
	 * A fresh sfxdb (its own statics) that finds xdbconf.ini only in dir, not the shipped one.
	 */
	static Class<?> sfxdbWithIniFrom(Path dir) throws Exception {
		URL[] urls = { dir.toUri().toURL(), sfxdb.class.getProtectionDomain().getCodeSource().getLocation(),
				org.bouncycastle.util.encoders.Base64.class.getProtectionDomain().getCodeSource().getLocation() };
		// The platform loader as parent keeps the application classpath out, so sfxdb and its
		// package classes load again with their own statics.
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()) {
			@Override
			public URL findResource(String name) {
				// Hiding a missing xdbconf.ini stops the loader from finding the shipped copy in
				// the sfxdb code location.
				return name.equals("xdbconf.ini") && !Files.exists(dir.resolve(name)) ? null : super.findResource(name);
			}
		};
		return loader.loadClass("com.nortevia.xdbe.sfxdb");
	}
}
