/*
 * Event carrying a new nickname, optionally tagged with a LID; the one-argument constructor leaves
 * LID null.
 */
package net.alnetro.lexy.bean.event;

public class NicknameEvent {
    public String nickname;
    public String LID;

    public NicknameEvent(String nickname) {
        this.nickname = nickname;
    }

    public NicknameEvent(String LID, String nickname){
        this.LID = LID;
        this.nickname = nickname;
    }
}
