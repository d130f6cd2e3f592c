/*
 * Pairs a complete pool name with an int handle, both set by the package-private constructor and
 * read through getters.
 */
package com.nortevia.xdbe;

public class XdspSyncContext {
    int handle;
    String completePoolName;

    XdspSyncContext(String completePoolName, int handle) {
        this.handle = handle;
        this.completePoolName = completePoolName;
    }

    public String getCompletePoolName() {
        return completePoolName;
    }

    public int getHandle() {
        return handle;
    }
}
