/*
 * Event reporting whether an avatar changed; the one-argument constructor leaves url and lid null.
 */
package net.alnetro.lexy.bean.event;

public class AvatarEvent {
    public boolean isChange;
    public String url;
    public String lid;

    public AvatarEvent(boolean change) {
        this.isChange = change;
    }

    public AvatarEvent(boolean change, String url, String lid) {
        this.isChange = change;
        this.url = url;
        this.lid = lid;
    }
}
