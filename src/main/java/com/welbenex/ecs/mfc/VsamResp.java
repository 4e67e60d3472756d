/*
 * File result inside a reply: rc defaults to 0, eof is compared with yes, and the first element of
 * data carries the record as hex text.
 */
package com.welbenex.ecs.mfc;

public class VsamResp {
	public VsamResp() {
		rc = 0;
	}

    public String cmd;

    public int fh;
    public String dsn;
    public String vsamtype;
    public String modeflag;
    public String acc;
    public String state;
    public int maxreclen;
    public int keypos;
    public int keylen;
    public String rls;
    public int rc;
    public Object[] data;

    public int numrecs;
    public String eof;
    
    public String rba;

}
