/*
 * Serializable registration form: the account as a mobile number or email, the password entered
 * twice, the SMS code and the user id.
 */
package net.alnetro.lexy.bean;

import java.io.Serializable;

public class RegisterInfo implements Serializable
{
	public String mobile; // mobile为注册账号信息, email同上
	public String password; // password和re_password为注册密码信息
	public String re_password;
	public String smscode; // smscode为验证码信息
	public String uid; // uid为用户id
	public String email;
}
