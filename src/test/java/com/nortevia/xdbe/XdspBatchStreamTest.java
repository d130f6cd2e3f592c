/*
 * Tests XdspBatchStream, which binds one column of pool svc at getInstance, against the servers
 * StandIn starts: round trips with and without Base64 and a charset, cipher text shared with
 * XdspClient, a new stream after close, and a column without policy.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class XdspBatchStreamTest extends StandIn {

	byte[] plain = "서울시 강남구 123".getBytes();

	@Test
	void encryptThenDecryptWithAndWithoutEncoding() throws Exception {
		XdspBatchStream stream = XdspBatchStream.getInstance("svc", "TESTDB", "SCOTT", "CUSTOMER", "NAME");

		assertArrayEquals(plain, stream.decrypt(stream.encrypt(plain)));
		assertArrayEquals(plain, stream.decrypt64(stream.encrypt64(plain)));
		assertArrayEquals(plain, stream.decrypt64(stream.encrypt64(plain, "UTF-8"), "UTF-8"));
		// A null charset on encryption and an empty one on decryption still pair up.
		assertArrayEquals(plain, stream.decrypt64(stream.encrypt64(plain, null), ""));
		stream.close();
	}

	@Test
	void cipherTextCrossesBetweenBatchAndClient() throws Exception {
		XdspClient client = new XdspClient("svc");
		String fromClient = client.encrypt64("TESTDB", "SCOTT", "CUSTOMER", "NAME", plain);
		XdspBatchStream stream = XdspBatchStream.getInstance("svc", "TESTDB", "SCOTT", "CUSTOMER", "NAME");
		String fromBatch = stream.encrypt64(plain);

		// Both APIs give the same Base64 text for the same input, so cipher text from either
		// decrypts with the other.
		assertEquals(fromClient, fromBatch);
		assertArrayEquals(plain, stream.decrypt64(fromClient));
		assertArrayEquals(plain, client.decrypt64("TESTDB", "SCOTT", "CUSTOMER", "NAME", fromBatch));
		assertArrayEquals(plain, client.decrypt("TESTDB", "SCOTT", "CUSTOMER", "NAME", stream.encrypt(plain)));
		stream.close();
	}

	@Test
	void getInstanceWorksAgainAfterClose() throws Exception {
		XdspBatchStream first = XdspBatchStream.getInstance("svc", "TESTDB", "SCOTT", "CUSTOMER", "PHONE");
		byte[] cipher = first.encrypt(plain);
		first.close();

		XdspBatchStream again = XdspBatchStream.getInstance("svc", "TESTDB", "SCOTT", "CUSTOMER", "PHONE");
		// Cipher text from a closed stream still decrypts through a new stream on the same column.
		assertArrayEquals(plain, again.decrypt(cipher));
		again.close();
	}

	@Test
	void columnWithoutPolicyHasNoStream() {
		// Unlike XdspClient.encrypt, which gives null for such a column, getInstance throws.
		assertThrows(XdspException.class,
				() -> XdspBatchStream.getInstance("svc", "TESTDB", "SCOTT", "CUSTOMER", "NO_SUCH_COLUMN"));
	}
}
