package com.nortevia.xdbe;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import com.nortevia.xdbe.stub.XdspStandInServer;

/**
 * Starts the stand-in XDSP server (stubs/) in-process on a loopback port with its shipped settings.
 */
class StandIn {

	static final int PRIMARY = 9301;
	static final int SECONDARY = 9302;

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
