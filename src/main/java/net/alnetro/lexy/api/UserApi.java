/*
 * Posts user account requests as JSON bodies serialized from the given bean: registration and
 * password reset, each plain or by SMS, and password change. The four register and reset calls
 * pass null request parameters; only modifyPassword attaches the base parameters from
 * HttpManagerImpl. Each method returns true when postJson does not throw and never looks at the
 * reply, so failure reaches the caller only as LinkusException.
 */
package net.alnetro.lexy.api;

import net.alnetro.lexy.bean.ModifyPasswordInfo;
import net.alnetro.lexy.bean.RegisterInfo;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;

/**
 * web用户相关接口
 */
public class UserApi extends BaseApi {
    public final static String USER_PATH = baseUrl + "/user/";

    public boolean register(RegisterInfo info) throws LinkusException {
        String data = JsonHelper.toJson(info);
        HttpManagerImpl.getInstance().postJson(USER_PATH + "register", null, data);
        return true;
    }

    public boolean registerBySms(RegisterInfo info) throws LinkusException {
        String data = JsonHelper.toJson(info);
        HttpManagerImpl.getInstance().postJson(USER_PATH + "register_sms", null, data);
        return true;
    }

    public boolean resetPasswordBySms(RegisterInfo info) throws LinkusException {
        String data = JsonHelper.toJson(info);
        HttpManagerImpl.getInstance().postJson(USER_PATH + "resetpwd_sms", null, data);
        return true;
    }

    public boolean resetPassword(RegisterInfo info) throws LinkusException {
        String data = JsonHelper.toJson(info);
        HttpManagerImpl.getInstance().postJson(USER_PATH + "reset_pwd", null, data);
        return true;
    }

    public boolean modifyPassword(ModifyPasswordInfo info) throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();

        String data = JsonHelper.toJson(info);
        HttpManagerImpl.getInstance().postJson(USER_PATH + "modify_pwd", params, data);
        return true;
    }

}
