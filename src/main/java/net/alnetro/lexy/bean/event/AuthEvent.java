/*
 * Message reporting whether an authorization result was canceled, together with the AuthedUser it
 * carries. Both values are fixed at construction and read through getters.
 */
package net.alnetro.lexy.bean.event;

import net.alnetro.linkus.sdk.bean.AuthedUser;

public class AuthEvent {

    private AuthedUser authedUser;
    private boolean resultCanceled;

    public AuthEvent(boolean resultCanceled, AuthedUser authedUser) {
        this.resultCanceled = resultCanceled;
        this.authedUser = authedUser;
    }

    public boolean isResultCanceled() {
        return resultCanceled;
    }

    public AuthedUser getAuthedUser() {
        return authedUser;
    }
}
