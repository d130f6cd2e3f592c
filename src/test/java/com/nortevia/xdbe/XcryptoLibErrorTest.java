package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own surefire execution, without the stand-in native library on java.library.path.
 */
@Tag("no-native-library")
class XcryptoLibErrorTest {

	@Test
	void libErrorGivesTheLoadErrorWithoutTheNativeLibrary() {
		assertEquals("java.lang.UnsatisfiedLinkError: no xdsp_api in java.library.path: " + xCrypto.get_Libpath(), xCrypto.LibError());
		assertEquals(xCrypto.LibError(), sfxdb.LibError());
	}
}
