/*
 * Stand-in for the vendor's native library xdsp_api, which cannot be had. It holds nothing:
 * XdspNative does the XDSP work in Java, and xCrypto.LibError() and sfxdb.LibError() only load
 * the library to see that it is there. `mvn -B test` builds it into target/native/libxdsp_api.so.
 */
