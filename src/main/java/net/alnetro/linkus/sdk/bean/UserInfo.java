/*
 * Plain data holder for a user's avatar, mobile and nickname.
 */
package net.alnetro.linkus.sdk.bean;

/**
 * 个人信息
 */
public class UserInfo {

	public String avatarUrl;
	public String mobile;
	public String nickname;
}
