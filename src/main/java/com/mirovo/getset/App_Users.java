/*
 * Holds one user record mapped from the JSON reply of the contact lookup service.
 */
package com.mirovo.getset;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class App_Users {
	
	public String jid;
	public String name;
	public String status;
	public String uid;
	public String email;	
	public byte[] avatar;	

}
