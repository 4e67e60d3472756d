/*
 * Posts request objects as JSON to a base URL plus a service path and returns the reply body as
 * text. The ObjectMapper is public, so callers parse replies with the same mapper. Non-200 replies
 * and exceptions never throw; they come back as small JSON texts with an rc field.
 */
package com.welbenex.ecs.mfc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

public class HostWsAgt {

	private Client wsclient;
	public ObjectMapper wsmap;
	private String wsUrl;
	
	public HostWsAgt() {
		wsclient = Client.create();
		wsmap = new ObjectMapper();
		setWsUrl("https://www.zhost.example/rta2/rest/zdata");
	}
	
	public HostWsAgt(String url) {
		wsclient = Client.create();
		wsmap = new ObjectMapper();
		setWsUrl(url);
	}
	
	public String callMfZ(Object request, String service) {
		
		try {
			
			// The service path is appended as given, e.g. the base URL followed by /vsam.
			ClientResponse resp = wsclient.resource(getWsUrl()+service)
					.type("application/json; charset=utf-8")
					.post(ClientResponse.class, wsmap.writeValueAsString(request));
			if (resp.getStatus() == 200) {
				return resp.getEntity(String.class);
			}
			// This reply has only rc and message, so a Response parsed from it has no vsamresp and
			// keeps session -1.
			return "{ \"rc\" : " + resp.getStatus() + ", \"message\" : [ \"RunTime Adaptor http response status code: " + resp.getStatus() + "\" ] }";
			
		} catch (Exception e) {
			System.out.println(e.toString());
			// Any exception, including a failed connection, becomes rc 500.
			return "{ \"rc\" : 500, \"message\" : [ \"RunTime Adaptor exception.\" ] }";
		}	
	}

	private String getWsUrl() {
		return wsUrl;
	}

	private void setWsUrl(String wsurl) {
		this.wsUrl = wsurl;
	}
}
