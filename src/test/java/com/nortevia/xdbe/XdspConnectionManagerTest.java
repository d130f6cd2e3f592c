/*
 * Tests XdspConnectionManager with its own settings per test: each test writes a pool file for svc
 * with a primary and a secondary entry on the two StandIn ports, resets the manager singleton
 * through fresh, and reads the manager's log to see what it did. Unlike the other test classes it
 * starts and stops both servers around every test, since tests stop one or both to force failover,
 * retries and recovery. fresh(null) after each test releases the manager so its connections and
 * health checkers do not reach into the next test.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.nortevia.xdbe.stub.XdspStandInServer;

class XdspConnectionManagerTest {

	XdspStandInServer primary;
	XdspStandInServer secondary;
	byte[] plain = "900101-1234567".getBytes();

	/**
	 * Not a @TempDir: the pools' health checkers may still write their log while it is removed.
	 */
	Path dir;

	@BeforeEach
	void startServers() throws Exception {
		// The directory lives under target and is left there after the test.
		dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "manager-test")), "pool");
		primary = StandIn.start(StandIn.PRIMARY);
		secondary = StandIn.start(StandIn.SECONDARY);
	}

	@AfterEach
	void stopServers() throws Exception {
		primary.stop();
		secondary.stop();
		// Releases the manager and clears the singleton so the next test, or another class, does
		// not get this test's pools.
		fresh(null);
	}

	/**
	 * Drops the manager singleton, so the next getInstance reads its settings again.
	 */
	static XdspConnectionManager fresh(String properties) throws Exception {
		Field field = XdspConnectionManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		// The old manager is released before the field is cleared, so its connections and
		// health-checker threads are not left running with nothing referring to them.
		XdspConnectionManager old = (XdspConnectionManager) field.get(null);
		if (old != null) {
			old.release();
		}
		field.set(null, null);
		// With a path, getInstance reads that file at once; it can give null, which several tests
		// assert.
		return properties == null ? null : XdspConnectionManager.getInstance(properties);
	}

	/**
	 * xdsp_pool.properties in dir with its own log path, and pool svc on the two stand-in ports.
	 */
	String settings(String extra, String poolSettings) throws Exception {
		String conf = "";
		String[] names = { "primary", "secondary" };
		int[] ports = { StandIn.PRIMARY, StandIn.SECONDARY };
		// Writes the same keys for both pools; poolSettings uses "@" as the pool prefix, so
		// "@faultno=2\n" becomes svc.primary.faultno=2 and svc.secondary.faultno=2; recoverytime=1
		// keeps recovery short.
		for (int i = 0; i < names.length; i++) {
			String p = "svc." + names[i] + ".";
			conf += p + "ip=127.0.0.1\n" + p + "port=" + ports[i] + "\n" + p + "user=xdsp\n" + p + "password=xdsp123\n"
					+ p + "recoverytime=1\n" + poolSettings.replace("@", p);
		}
		Files.writeString(dir.resolve("pool.conf"), conf);
		// The extra text goes after the default conf_file line, so callers that pass their own
		// conf_file rely on the later line taking effect.
		Files.writeString(dir.resolve("xdsp_pool.properties"), "log_level=2\nxdsp_log_path=" + dir.resolve("logs")
				+ "\nconf_file=" + dir.resolve("pool.conf") + "\n" + extra);
		return dir.resolve("xdsp_pool.properties").toString();
	}

	String log() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The manager's log is named by today's date under this test's logs directory.
		return Files.readString(dir.resolve("logs").resolve("XdspConnectionManager_" + today + ".log"));
	}

	/**
	 * Encrypts the pool file with the key of the stand-in's policy and points the settings at both.
	 */
	String cipherSettings(String policy) throws Exception {
		// Writes the plain pool.conf first, since it is the input to the encryption below.
		settings("", "");
		byte[] kf = XdspStandInServer.keyFile(StandIn.settings(), policy);
		Files.write(dir.resolve("pool.kf"), kf);
		// The pool file is always encrypted with the key of XDSP.POOL.CONF.FILE, while the key
		// file written comes from policy, so any other policy gives a key that cannot read it.
		Files.write(dir.resolve("pool.enc"), XdspStandInServer.encrypt(
				XdspStandInServer.keyFile(StandIn.settings(), "XDSP.POOL.CONF.FILE"), Files.readAllBytes(dir.resolve("pool.conf"))));
		// Overwrites the properties just written, now pointing conf_file at the encrypted file and
		// key_file at the key.
		return settings("content_type=cipher\nread_conf_classpath=off\nconf_file=" + dir.resolve("pool.enc")
				+ "\nkey_file=" + dir.resolve("pool.kf") + "\n", "");
	}

	@Test
	void clientFailsOverToSecondaryAndLogsIt() throws Exception {
		fresh(settings("", ""));
		// The primary is stopped before the first connection is taken, so the client has to fail
		// over.
		primary.stop();

		XdspClient client = new XdspClient("svc");
		assertArrayEquals(plain, client.decrypt("TESTDB", "SCOTT", "CUSTOMER", "SSN",
				client.encrypt("TESTDB", "SCOTT", "CUSTOMER", "SSN", plain)));
		assertTrue(log().contains("pool connection fault occured, svc.primary"));
		assertTrue(log().contains("Get new Connection from svc.secondary"));
	}

	@Test
	void primaryIsUsedAgainAfterItsRecoveryTime() throws Exception {
		XdspConnectionManager manager = fresh(settings("", ""));
		primary.stop();
		XdspConnectionContext context = manager.getConnectionContext("svc");
		assertEquals("svc.secondary", context.getCompletePoolName());
		manager.freeConnectionContext(context);

		primary = StandIn.start(StandIn.PRIMARY);
		// Polls up to 50 times, 200 ms apart (about 10 seconds), freeing each context at once,
		// until the pool hands out the primary again.
		for (int i = 0; i < 50 && "svc.secondary".equals(context.getCompletePoolName()); i++) {
			Thread.sleep(200);
			context = manager.getConnectionContext("svc");
			manager.freeConnectionContext(context);
		}
		assertEquals("svc.primary", context.getCompletePoolName());
		assertTrue(log().contains("Health Checker connection success, svc.primary"));
	}

	@Test
	void encryptedPoolFileIsReadByFileAndByClasspath() throws Exception {
		String properties = cipherSettings("XDSP.POOL.CONF.FILE");
		fresh(properties);
		XdspClient client = new XdspClient("svc");
		assertArrayEquals(plain, client.decrypt64("TESTDB", "SCOTT", "CUSTOMER", "SSN",
				client.encrypt64("TESTDB", "SCOTT", "CUSTOMER", "SSN", plain)));

		// A separate loader over dir, the main classes and the Bouncy Castle location, with the
		// platform loader as parent, loads its own copy of the manager class with its own
		// singleton; the no-argument getInstance then gets its settings through this loader, whose
		// first entry is dir.
		URL[] urls = { dir.toUri().toURL(), XdspConnectionManager.class.getProtectionDomain().getCodeSource().getLocation(),
				Base64.class.getProtectionDomain().getCodeSource().getLocation() };
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		Class<?> manager = loader.loadClass(XdspConnectionManager.class.getName());
		Object instance = manager.getMethod("getInstance").invoke(null);
		Object context = manager.getMethod("getConnectionContext", String.class).invoke(instance, "svc");
		assertNotNull(context);
		// Released by reflection too, since fresh only reaches the singleton of this test's own
		// class.
		manager.getMethod("release").invoke(instance);
	}

	@Test
	void unreadablePoolFileGivesNoManager() throws Exception {
		// A key from another policy leaves the encrypted pool file unreadable, so no manager is
		// made and the log says why; a missing plain pool file gives the same outcome.
		assertNull(fresh(cipherSettings("TESTDB.SCOTT.CUSTOMER.SSN")));
		assertTrue(log().contains("Make sure the encrypted configration file"));

		assertNull(fresh(settings("conf_file=" + dir.resolve("missing.conf") + "\n", "")));
		assertTrue(log().contains("Make sure the plain configration file"));
	}

	@Test
	void clientAndBatchCallsAlternateOnOnePool() throws Exception {
		fresh(settings("", ""));
		XdspClient client = new XdspClient("svc");

		for (int i = 0; i < 2; i++) {
			XdspBatchStream stream = XdspBatchStream.getInstance("svc", "TESTDB", "SCOTT", "CUSTOMER", "NAME");
			String cipher64 = client.encrypt64("TESTDB", "SCOTT", "CUSTOMER", "NAME", plain);
			assertArrayEquals(plain, stream.decrypt64(cipher64));
			assertArrayEquals(plain, client.decrypt("TESTDB", "SCOTT", "CUSTOMER", "NAME", stream.encrypt(plain)));
			stream.close();
		}
	}

	@Test
	void handlesWorkAndReleaseClosesFreeConnections() throws Exception {
		XdspConnectionManager manager = fresh(settings("", ""));

		int batch = manager.getBatchConnectHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "SSN");
		int sync = manager.getSyncConnectHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "NAME");
		int direct = manager.getBatchHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "PHONE", false);
		int directSync = manager.getBatchHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "PHONE", true);
		// A second request for the same column gives the same batch handle.
		assertEquals(batch, manager.getBatchConnectHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "SSN"));
		// Batch and sync calls work on a handle in both directions, whichever way it was opened.
		assertArrayEquals(plain, XdspNative.sync_decrypt(batch, XdspNative.batch_encrypt(batch, plain)));
		assertArrayEquals(plain, XdspNative.batch_decrypt(sync, XdspNative.sync_encrypt(sync, plain)));
		assertArrayEquals(plain, XdspNative.sync_decrypt(direct, XdspNative.batch_encrypt(directSync, plain)));
		// For a column without policy getBatchHandle gives -1, while getSyncConnectHandle throws.
		assertEquals(-1, manager.getBatchHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "NO_SUCH_COLUMN", true));
		assertThrows(XdspException.class, () -> manager.getSyncConnectHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "NO_SUCH_COLUMN"));

		XdspConnectionContext context = manager.getConnectionContext("svc");
		manager.freeConnectionContext(context);
		manager.release();
		// release closes connections in the free list, and closing one again does not throw.
		assertTrue(context.getConnection().isClosed());
		context.getConnection().close();
		// Each health-checker thread must end within 2 seconds of release.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("XdspHealthChecker-")) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	void handleAddedAfterASocketConnectionIsFoundAgain() throws Exception {
		XdspConnectionManager manager = fresh(settings("", ""));
		// A socket connection goes into svc.primary's free list as well as the handle connection,
		// and the handle is still found for its column.
		manager.addFreeConnection("svc.primary", manager.getConnectionContext("svc").getConnection());
		int handle = XdspNative.batch_connect("127.0.0.1", StandIn.PRIMARY, 10, "xdsp", "xdsp123",
				"TESTDB", "SCOTT", "CUSTOMER", "SSN");
		manager.addFreeConnection("svc.primary", new XdspConnection(handle, "TESTDB", "SCOTT", "CUSTOMER", "SSN"));

		assertEquals(handle, manager.getBatchConnectHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "SSN"));
	}

	@Test
	void faultnoRetriesBeforeThePoolIsGivenUp() throws Exception {
		XdspConnectionManager manager = fresh(settings("", "@faultno=2\n"));
		primary.stop();
		secondary.stop();

		assertNull(manager.getConnectionContext("svc"));
		// Splitting on the message counts its occurrences: 3 per pool, the first attempt plus the
		// two faultno retries, before getConnectionContext gives null.
		assertEquals(3, log().split("Can't create a new connection for svc.primary").length - 1);
		assertEquals(3, log().split("Can't create a new connection for svc.secondary").length - 1);
	}

	@Test
	void maxconnMakesTheNextCallerWaitAndMinconnRaisesIt() throws Exception {
		XdspConnectionManager manager = fresh(settings("", "@minconn=2\n@maxconn=1\n"));
		// minconn above maxconn is logged, and the two contexts below both come from svc.primary
		// with different connections, so two can be out at once.
		assertTrue(log().contains("maxconn must greater than minconn for svc.primary"));
		manager.getBatchConnectHandle("svc", "TESTDB", "SCOTT", "CUSTOMER", "SSN");
		manager.freeConnection("TESTDB", "SCOTT", "CUSTOMER", "NAME");
		XdspConnectionContext first = manager.getConnectionContext("svc");
		XdspConnectionContext second = manager.getConnectionContext("svc");
		assertEquals("svc.primary", second.getCompletePoolName());
		assertNotEquals(first.getConnection(), second.getConnection());

		final XdspConnectionContext[] third = new XdspConnectionContext[1];
		Thread waiting = new Thread(() -> third[0] = manager.getConnectionContext("svc"));
		waiting.start();
		// With both connections out, the third caller is still waiting after 500 ms.
		waiting.join(500);
		assertTrue(waiting.isAlive());
		// XdspClient's error path releases the pool before it frees the context
		Thread releasing = new Thread(() -> manager.releasePool("svc.primary"));
		releasing.start();
		releasing.join(2000);
		// Taken before the context is freed, so it shows whether releasePool had to wait behind
		// the blocked caller.
		boolean blocked = releasing.isAlive();
		manager.freeConnectionContext(first);
		waiting.join(5000);
		assertFalse(blocked);
		// The waiting caller gets the connection that was just freed.
		assertEquals(first.getConnection(), third[0].getConnection());
	}

	@Test
	void missingPropertiesFileGivesNoManagerAndAnUnwritableLogGoesToSystemErr() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// System.err is swapped so what the manager writes there can be checked, and it is
		// restored in finally even when an assertion fails.
		System.setErr(new PrintStream(err, true));
		try {
			assertNull(fresh(dir.resolve("missing.properties").toString()));
			// Pointing the log path at a regular file makes the log unwritable; the manager is
			// still made and reports to System.err instead.
			assertNotNull(fresh(settings("xdsp_log_path=" + dir.resolve("pool.conf") + "\n", "")));
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString().contains("Can't read the properties file"));
		assertTrue(err.toString().contains("Can't open the log file"));
		// The System.err output also names xdsp_use_key_index.
		assertTrue(err.toString().contains("xdsp_use_key_index"));
	}
}
