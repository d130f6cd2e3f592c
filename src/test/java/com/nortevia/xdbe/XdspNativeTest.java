package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nortevia.xdbe.stub.XdspStandInServer;

/**
 * The error paths of the XDSP calls that XdspClient and XdspBatchStream rest on.
 */
class XdspNativeTest {

	/**
	 * Shared by every test; only the primary port is started here, so the secondary port is down
	 * unless a test starts it.
	 */
	static XdspStandInServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = StandIn.start(StandIn.PRIMARY);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void wrongPasswordIsRefused() {
		XdspException e = assertThrows(XdspException.class,
				() -> XdspNative.connect("127.0.0.1", StandIn.PRIMARY, 10, "xdsp", "wrong"));
		assertEquals(104, e.getAPIErrorCode());
		assertThrows(XdspException.class, () -> XdspNative.sync_connect("127.0.0.1", StandIn.PRIMARY, 10,
				"xdsp", "wrong", "TESTDB", "SCOTT", "CUSTOMER", "SSN"));
	}

	@Test
	void columnWithoutPolicyGetsNoHandle() {
		XdspException e = assertThrows(XdspException.class, () -> XdspNative.batch_connect("127.0.0.1",
				StandIn.PRIMARY, 10, "xdsp", "xdsp123", "TESTDB", "SCOTT", "CUSTOMER", "NO_SUCH_COLUMN"));
		assertEquals(201, e.getAPIErrorCode());
	}

	@Test
	void dataThatDoesNotDecryptIsRefusedWithTheServerCode() throws Exception {
		int sockid = XdspNative.connect("127.0.0.1", StandIn.PRIMARY, 10, "xdsp", "xdsp123");
		String dbmid = XdspNative.get_dbmid("TESTDB", "SCOTT", "CUSTOMER", "SSN");

		XdspException e = assertThrows(XdspException.class,
				() -> XdspNative.decrypt_request(sockid, 0, dbmid, new byte[] { 0, 1, 2, 3 }));
		assertEquals(403, e.getAPIErrorCode());
		assertTrue(e.getMessage().contains("RETURN CODE:301"));
		XdspNative.close(sockid);
	}

	@Test
	void serverDownIsNotAvailable() {
		XdspServerNotAvailableException e = assertThrows(XdspServerNotAvailableException.class,
				() -> XdspNative.connect("127.0.0.1", StandIn.SECONDARY, 10, "xdsp", "xdsp123"));
		assertEquals(-9908, e.getServerErrorCode());
	}

	@Test
	void unknownHandleAndSocketIdAreErrors() {
		// 9999 is a handle and socket id that no call in these tests has returned.
		assertThrows(XdspException.class, () -> XdspNative.batch_encrypt(9999, new byte[1]));
		assertThrows(XdspException.class, () -> XdspNative.sync_decrypt64(9999, "AAAA"));
		assertThrows(XdspException.class, () -> XdspNative.encrypt_request(9999, 0, "dbmid", new byte[1]));
	}

	@Test
	void closedHandleKeepsItsKeyAndReconnectsForSync() throws Exception {
		int handle = XdspNative.sync_connect("127.0.0.1", StandIn.PRIMARY, 10, "xdsp", "xdsp123",
				"TESTDB", "SCOTT", "CUSTOMER", "SSN");
		XdspNative.sync_close(handle);

		byte[] cipher = XdspNative.batch_encrypt(handle, "abc".getBytes());
		assertEquals("abc", new String(XdspNative.sync_decrypt(handle, cipher)));
	}

	@Test
	void serverThatDropsTheConnectionGivesAnIOError() throws Exception {
		// Port 0 takes a free port; each connection is accepted and closed at once, so the client
		// sees the peer drop.
		ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					dropping.accept().close();
				}
			} catch (IOException e) {
			}
		});
		// A daemon thread cannot hold the JVM open; closing the socket makes accept throw, which
		// ends the loop.
		t.setDaemon(true);
		t.start();
		int port = dropping.getLocalPort();
		try {
			assertThrows(XdspIOException.class, () -> XdspNative.connect("127.0.0.1", port, 10, "xdsp", "xdsp123"));
			assertThrows(XdspIOException.class, () -> XdspNative.sync_connect("127.0.0.1", port, 10, "xdsp",
					"xdsp123", "TESTDB", "SCOTT", "CUSTOMER", "SSN"));
		} finally {
			dropping.close();
		}

		XdspStandInServer secondary = StandIn.start(StandIn.SECONDARY);
		int handle;
		try {
			handle = XdspNative.sync_connect("127.0.0.1", StandIn.SECONDARY, 10, "xdsp", "xdsp123",
					"TESTDB", "SCOTT", "CUSTOMER", "SSN");
		} finally {
			// stop() closes the listening socket and every client socket, so the handle's
			// connection is gone before the next call.
			secondary.stop();
		}
		assertThrows(XdspIOException.class, () -> XdspNative.sync_encrypt(handle, "abc".getBytes()));
	}
}
