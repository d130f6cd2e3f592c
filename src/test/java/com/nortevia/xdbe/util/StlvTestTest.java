package com.nortevia.xdbe.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class StlvTestTest {

	@Test
	void examplePrintsItsBufferAndTheScannedBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			StlvTest.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed.contains("rByte.length:44"), printed);
		assertTrue(printed.contains("[srcText] 5"), printed);
		assertTrue(printed.contains("01:02:03:04:05:"), printed);
		assertTrue(printed.contains("[BinLen] 16"), printed);
	}
}
