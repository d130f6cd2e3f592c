package com.nortevia.xdbe;

/**
 * <pre>
 * 
 * <b>Class name:</b> 
 * XdspBatchContext
 * 
 * <b>Overview:</b> 
 * XdspBatchContext 의 변수 <br>
 * Connection Cache에서 Connection 정보 관리를 위해 사용
 * 
 * 
 * <b>Method summary:</b>
 * +--------+----------------------------+-----------------+-----------------------------------------------------------------------+
 * | Method | Method Name                | Return Value    | Description                                                           |
 * +--------+----------------------------+-----------------+-----------------------------------------------------------------------+
 * | public | getCompletePoolName        | String          | complete pool name return                                             |
 * | public | getHandle             | int             | Batch handle								                   		           |
 * +--------+----------------------------+-----------------+-----------------------------------------------------------------------+
 * ..
 * </pre> 
 */
public class XdspBatchContext {

    /**
     * @uml.property  name="handle"
     */
    int handle;

    /**
     * @uml.property  name="completePoolName"
     */
    String completePoolName;

    /**
     * @param completePoolName
     * @param handle
     */
    XdspBatchContext(String completePoolName, int handle) {
	// Pairs the native batch handle from createBatchContext with its resolved pool name;
	// XdspBatchStream keeps only the handle.
	this.handle = handle;
	this.completePoolName = completePoolName;
    }

    /**
     * @return
     * @uml.property  name="completePoolName"
     */
    public String getCompletePoolName() {
	return completePoolName;
    }

    /**
     * @return
     * @uml.property  name="handle"
     */
    public int getHandle() {
	// The handle is the only link to the native batch state, and every XdspBatchStream call passes
	// it to XdspNative.
	return handle;
    }
}
