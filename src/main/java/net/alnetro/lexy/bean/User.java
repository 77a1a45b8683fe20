/*
 * Holds the user's identity, login state and profile. Login status and identity rest only on uid:
 * isLogined checks that it is non-empty, and equals and hashCode compare it, treating two null
 * uids as equal. setUserInfo refreshes the profile from the SDK's UserInfo, and toRosterItemDB
 * turns the profile into a roster entry keyed by userBareAddress.
 */
package net.alnetro.lexy.bean;

import android.text.TextUtils;

import java.io.Serializable;

import net.alnetro.linkus.sdk.bean.UserInfo;

public class User implements Serializable {
    public String username;
    public String password;
    /**
     * 用户id
     */
    public String uid;

    public String JID;

    public boolean exitLogin;

    public int logoutErrorCode;
    public String logoutErrorMsg;

    public String nickname;
    public String avatarUrl;
    public String mobile;
    public String userBareAddress;

    public User() {
    }

    public User(String uName, String JID, String uid) {
        this.username = uName;
        this.JID = JID;
        this.uid = uid;
    }

    public boolean isLogined() {
        return !TextUtils.isEmpty(uid);
    }

    /**
     * Replaces nickname, avatarUrl and mobile only; identity and login fields are untouched.
     */
    public void setUserInfo(UserInfo userInfo) {
        nickname = userInfo.nickname;
        avatarUrl = userInfo.avatarUrl;
        mobile = userInfo.mobile;
    }

    public RosterItemDB toRosterItemDB() {
        RosterItemDB r = new RosterItemDB(userBareAddress);
        r.name = nickname;
        r.setDisplayName();
        r.avatarUrl = avatarUrl;
        return r;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // A null uid hashes to 31, which matches equals treating null uids as equal.
        int result = prime + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        return true;
    }

}
