package com.nortevia.xdbe.util;

/**
 * TLV encode/decode error; code is one of the TLV_ERR_* values of Stlv, and the message
 * carries it too.
 */
public class StlvException extends Exception
{
    private static final long serialVersionUID = 5120478391637750270L;

    public StlvException(int code, String msg)
    {
        super(msg);
    }
}
