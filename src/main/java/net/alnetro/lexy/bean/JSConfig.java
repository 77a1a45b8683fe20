/*
 * Serializable bundle of user and device LIDs, online and auth state, a token, the device type and
 * a URL prefix; lang starts as "en" and phonemac as an empty string.
 */
package net.alnetro.lexy.bean;

import java.io.Serializable;

public class JSConfig implements Serializable
{
	public String userlid;
	public String devicelid;
	public String online;
	public String auth;
	public String token;
	public int devicetype;
	public String urlprefix;
	public String lang = "en";
	public int width;
	public String phonemac = "";

	public JSConfig()
	{

	}

	/**
	 * The seven arguments set the matching fields; lang, width and phonemac keep their initial
	 * values.
	 */
	public JSConfig(String userlid, String devicelid, String online, String auth,
			String token, int devicetype, String urlprefix)
	{
		this.userlid = userlid;
		this.devicelid = devicelid;
		this.online = online;
		this.auth = auth;
		this.token = token;
		this.devicetype = devicetype;
		this.urlprefix = urlprefix;
		phonemac = phonemac;
	}
}
