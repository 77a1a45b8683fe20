/*
 * Serializable record of a user granted access, with the auth level numbered as in the class
 * comment.
 */
package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

/**
 * 被授权用户, auth: 1 拥有者, 2 可控制, 3 只读
 */
public class AuthedUser implements Serializable {

	private static final long serialVersionUID = 3394726156410262317L;

	public String uid;
	public String mobile;
	public int auth;
}
