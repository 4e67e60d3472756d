/*
 * Parsed service reply; session defaults to -1 when the reply has none.
 */
package com.welbenex.ecs.mfc;

public class Response {
	public Response() {
		session = -1;
	}

    public String[] message;
    public int rc;
    public String agentVersion;

	public int session;
    public VsamResp vsamresp;

}
