/*
 * Holds version, command, return code and a raw ArrayList, with a getter and setter for each. The
 * ints start at 0, and the list stays null until setP_dest_list is called.
 */
package com.nortevia.xdbe.util;

import java.util.ArrayList;

public class XdspRepCrypto 
{
    private int version = 0;
    private int command = 0;
    private int retcode = 0;
    /**
     * Raw ArrayList: no element type is fixed, and the reference passed in is stored as given.
     */
    private ArrayList p_dest_list = null;

    public int getCommand() 
    {
        return command;
    }
    public void setCommand(int command) 
    {
        this.command = command;
    }
    public ArrayList getP_dest_list() 
    {
        return p_dest_list;
    }
    public void setP_dest_list(ArrayList p_dest_list) 
    {
        this.p_dest_list = p_dest_list;
    }
    public int getRetcode() 
    {
        return retcode;
    }
    public void setRetcode(int retcode) 
    {
        this.retcode = retcode;
    }
    public int getVersion() 
    {
        return version;
    }
    public void setVersion(int version) 
    {
        this.version = version;
    }

}
