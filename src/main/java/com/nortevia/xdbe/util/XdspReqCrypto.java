/*
 * Holds the fields of a request: version, authentication settings, user id and password, command,
 * mode, and the user's address and program, plus a raw ArrayList. Each field has a plain getter
 * and setter. The ints start at 0 and the Strings start non-null, while the list starts as null.
 */
package com.nortevia.xdbe.util;

import java.util.ArrayList;

public class XdspReqCrypto 
{
    private int version = 0;
    private int auth_type = 0;
    private int auth_time = 0;
    private int auth_algid = 0;
    /**
     * The String fields start non-null, so their getters never return null unless a setter stores
     * null.
     */
    private String user_id = "";
    private String password = "";
    private int command = 0;
    private int mode = 0;
    private String dbmid = "";
    private String user_ip = "";
    private String user_program = "";
    /**
     * Stays null until setP_src_list is called, so readers must check for null before using it.
     */
    private ArrayList  p_src_list = null;
    
    public int getAuth_algid() 
    {
        return auth_algid;
    }
    public void setAuth_algid(int auth_algid) 
    {
        this.auth_algid = auth_algid;
    }
    public int getAuth_time() 
    {
        return auth_time;
    }
    public void setAuth_time(int auth_time) 
    {
        this.auth_time = auth_time;
    }
    public int getAuth_type() 
    {
        return auth_type;
    }
    public void setAuth_type(int auth_type) 
    {
        this.auth_type = auth_type;
    }
    public int getCommand() 
    {
        return command;
    }
    public void setCommand(int command) 
    {
        this.command = command;
    }
    public String getDbmid() 
    {
        return dbmid;
    }
    public void setDbmid(String dbmid) 
    {
        this.dbmid = dbmid;
    }
    public int getMode() 
    {
        return mode;
    }
    public void setMode(int mode) 
    {
        this.mode = mode;
    }
    public ArrayList getP_src_list() 
    {
        return p_src_list;
    }
    public void setP_src_list(ArrayList p_src_list) 
    {
        this.p_src_list = p_src_list;
    }
    public String getPassword() 
    {
        return password;
    }
    /**
     * The String is stored exactly as passed, with no check or copy.
     */
    public void setPassword(String password) 
    {
        this.password = password;
    }
    public String getUser_id() 
    {
        return user_id;
    }
    public void setUser_id(String user_id) 
    {
        this.user_id = user_id;
    }
    public String getUser_ip() 
    {
        return user_ip;
    }
    public void setUser_ip(String user_ip) 
    {
        this.user_ip = user_ip;
    }
    public String getUser_program() 
    {
        return user_program;
    }
    public void setUser_program(String user_program) 
    {
        this.user_program = user_program;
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
