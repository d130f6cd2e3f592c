package com.nortevia.xdbe;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.nortevia.xdbe.stub.XdspStandInServer;

/**
 * Starts the stand-in XDSP server (stubs/) in-process on a loopback port with its shipped settings.
 * A test class that extends it runs with both ports of the shipped pool file up.
 */
abstract class StandIn {

	static final int PRIMARY = 9301;
	static final int SECONDARY = 9302;

	static XdspStandInServer primary;
	static XdspStandInServer secondary;

	@BeforeAll
	static void startServers() throws Exception {
		primary = start(PRIMARY);
		secondary = start(SECONDARY);
	}

	@AfterAll
	static void stopServers() {
		primary.stop();
		secondary.stop();
	}

	static Properties settings() throws IOException {
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream("stubs/xdsp_server.properties");
		settings.load(in);
		in.close();
		return settings;
	}

	static XdspStandInServer start(int port) throws IOException {
		XdspStandInServer server = new XdspStandInServer(settings(), port);
		server.start();
		return server;
	}
}
