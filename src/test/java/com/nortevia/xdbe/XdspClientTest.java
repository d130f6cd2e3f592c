/*
 * Tests XdspClient on pool svc against the servers StandIn starts: byte and Base64 round trips,
 * masking, and a column without policy.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class XdspClientTest extends StandIn {

	XdspClient client = new XdspClient("svc");
	byte[] plain = "900101-1234567".getBytes();

	@Test
	void encryptThenDecryptGivesTheBytesBack() throws Exception {
		byte[] cipher = client.encrypt("TESTDB", "SCOTT", "CUSTOMER", "SSN", plain);
		// The 14-byte input gives an 18-byte cipher, and decrypting with lower-case database,
		// owner, table and column names still works.
		assertEquals(plain.length + 2 + 2, cipher.length);
		assertArrayEquals(plain, client.decrypt("testdb", "scott", "customer", "ssn", cipher));

		String cipher64 = client.encrypt64("TESTDB", "SCOTT", "CUSTOMER", "SSN", plain);
		assertArrayEquals(plain, client.decrypt64("TESTDB", "SCOTT", "CUSTOMER", "SSN", cipher64));
	}

	@Test
	void maskingKeepsTheFirstHalf() throws Exception {
		byte[] cipher = client.encrypt("TESTDB", "SCOTT", "CUSTOMER", "NAME", "abcde".getBytes());
		// "abcde" keeps its first 3 of 5 characters; below, the 14-character SSN keeps its first
		// 7, the rest shown as asterisks.
		assertEquals("abc**", new String(client.masking("TESTDB", "SCOTT", "CUSTOMER", "NAME", cipher)));

		String cipher64 = client.encrypt64("TESTDB", "SCOTT", "CUSTOMER", "SSN", plain);
		assertEquals("900101-*******", new String(client.masking64("TESTDB", "SCOTT", "CUSTOMER", "SSN", cipher64)));
	}

	@Test
	void columnWithoutPolicyGivesNull() throws Exception {
		// No policy gives null rather than an exception.
		assertNull(client.encrypt("TESTDB", "SCOTT", "CUSTOMER", "NO_SUCH_COLUMN", plain));
	}
}
