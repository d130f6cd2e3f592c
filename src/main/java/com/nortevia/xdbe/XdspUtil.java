/*
 * Reads a whole file into one byte array; decrypt_conf uses it for both of its files.
 */
package com.nortevia.xdbe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

class XdspUtil {

	/**
	 * 파일 전체를 읽어서 반환
	 */
	static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
