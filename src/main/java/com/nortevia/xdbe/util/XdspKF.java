/*
 * Holds a set of integer settings and three byte arrays as a mutable record with a getter and
 * setter for each field. No method reads one field to compute another. The constructor sets
 * header, iv and key to zero-filled arrays of 10, 16 and 16 bytes. The setters keep the caller's
 * array reference and the getters return the stored reference, so a change made through either
 * side is seen by the other.
 */
package com.nortevia.xdbe.util;

public class XdspKF
{
	private int opcode;
	private int mac_algid;
	private int enc_algid;
	private int op_mode;
	private int pd_mode;
	private int is_random_iv;
	private int is_df_encoding;
	private int key_id;
	private byte header[]; 
	private byte iv[];
	private byte key[];
	
	private int error_code;
	
	/**
	 * The int fields other than error_code start at 0 by Java default, and the new arrays are
	 * zero-filled.
	 */
	public XdspKF()
	{
		this.error_code = 0;
		this.header = new byte[10];
		this.iv = new byte[16];
		this.key = new byte[16];		
	}
	
    public int getEnc_algid() 
    {
        return enc_algid;
    }
    public void setEnc_algid(int enc_algid) 
    {
        this.enc_algid = enc_algid;
    }

    public byte[] getHeader() {
        return header;
    }

    /**
     * No length check is made, so an array of any size, or null, replaces the 10-byte default.
     */
    public void setHeader(byte[] header) {
        this.header = header;
    }

    public int getIs_df_encoding() {
        return is_df_encoding;
    }

    public void setIs_df_encoding(int is_df_encoding) {
        this.is_df_encoding = is_df_encoding;
    }

    public int getIs_random_iv() {
        return is_random_iv;
    }

    public void setIs_random_iv(int is_random_iv) {
        this.is_random_iv = is_random_iv;
    }

    public byte[] getIv() {
        return iv;
    }

    /**
     * As with setHeader, any length or null is stored in place of the 16-byte default.
     */
    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getKey() {
        return key;
    }

    /**
     * As with setIv, any length or null is stored in place of the 16-byte default.
     */
    public void setKey(byte[] key) {
        this.key = key;
    }

    public int getKey_id() {
        return key_id;
    }

    public void setKey_id(int key_id) {
        this.key_id = key_id;
    }

    public int getMac_algid() {
        return mac_algid;
    }

    public void setMac_algid(int mac_algid) {
        this.mac_algid = mac_algid;
    }

    public int getOp_mode() {
        return op_mode;
    }

    public void setOp_mode(int op_mode) {
        this.op_mode = op_mode;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public int getPd_mode() {
        return pd_mode;
    }

    public void setPd_mode(int pd_mode) {
        this.pd_mode = pd_mode;
    }

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

}
