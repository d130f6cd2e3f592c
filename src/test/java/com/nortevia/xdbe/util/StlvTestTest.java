/*
 * Runs the StlvTest example with System.out captured and checks fragments of its output, then
 * encodes int, binary and string TLVs into one buffer and scans each back by tag.
 */
package com.nortevia.xdbe.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class StlvTestTest {

	@Test
	void examplePrintsItsBufferAndTheScannedBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush keeps every print in the buffer; the finally restores the real stdout even if
		// main throws.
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

	@Test
	void scanReadsBackEveryTagItsEncodersAccept() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Tags of different sizes, from 0x7F to 0x50000001, share one buffer, so each scan must
		// skip the others to find its own.
		Stlv.tlvEncodeInt(buf, 0x7F, 0x123456);
		Stlv.tlvEncodeInt(buf, 0x4FFFFFFF, 7);
		Stlv.tlvEncodeBin(buf, 0xA001, new byte[] { 1, 2, 3 });
		Stlv.tlvEncodeStr(buf, 0x50000001, "abc");
		byte[] tlv = buf.toByteArray();
		assertEquals(0x123456, Stlv.tlvScanInt(tlv, 0x7F));
		assertEquals(7, Stlv.tlvScanInt(tlv, 0x4FFFFFFF));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Stlv.tlvScanBin(tlv, 0xA001));
		assertEquals("abc", Stlv.tlvScanStr(tlv, 0x50000001));
	}
}
