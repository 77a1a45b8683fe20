/*
 * Builds presence helpers on top of the roster of ConnectionManager's shared connection:
 * availability tests, lookups, two fixed outgoing presences and a field-by-field comparison.
 */
package net.alnetro.linkus.sdk.manager;

import net.alnetro.linkus.sdk.bean.RosterItem;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * XMPP状态管理，包括上线、离开等
 * 
 */
public final class PresenceManager {

    public static final String status_online = "在线";
    public static final String status_extended_away = "离开";
    public static final String status_invisible = "离线";
    public static final String status_do_not_disturb = "正忙";
    /**
     * Shares its text with status_extended_away, so both away modes show the same label.
     */
    public static final String status_away = "离开";
    public static final String status_on_phone = "电话中";
    public static final String status_free_to_chat = "空闲";

    /**
     * 是否在线
     */
    public static boolean isAvailable(final String bareJid) {
        // Uses the connection without an authentication check, so this needs init to have run.
        Presence presence = ConnectionManager.getConnection().getRoster().getPresence(bareJid);
        // Away counts as unavailable, for example type available with mode away gives false.
        return presence.isAvailable() && !presence.isAway();
    }

    public static boolean isAvailable(final Presence presence) {
        return presence.isAvailable() && !presence.isAway();
    }

    public static boolean isAvailable(final RosterItem rosterItem) {
        // Only the item's type is checked; its mode is ignored.
        return rosterItem != null && rosterItem.getType() == Presence.Type.available;
    }

    public static Presence getPresence(String bareJid) {
        // The resource is stripped, so a full JID finds the same roster entry as its bare form.
        String bareAddress = StringUtils.parseBareAddress(bareJid);
        return ConnectionManager.getConnection().getRoster().getPresence(bareAddress);
    }

    public static Presence getAvailablePresence() {
        // Priority 1, chat mode.
        return new Presence(Presence.Type.available, status_free_to_chat, 1, Presence.Mode.chat);
    }

    public static Presence getUnavailablePresence() {
        // Priority 0, do-not-disturb mode.
        return new Presence(Presence.Type.unavailable, status_do_not_disturb, 0, Presence.Mode.dnd);
    }

    /**
     * Compares type, mode and status text only, so priority and other fields are ignored; two
     * nulls are equal, while one null is not.
     */
    public static boolean areEqual(Presence presence1, Presence presence2) {
        if (presence1 == presence2) {
            return true;
        } else if (presence1 == null || presence2 == null) {
            return false;
        } else {
            if (presence1.getType() == presence2.getType()
                    && presence1.getMode() == presence2.getMode()
                    && (presence1.getStatus() == null ? presence2.getStatus() == null
                            : presence1.getStatus().equals(presence2.getStatus()))) {
                return true;
            } else {
                return false;
            }
        }
    }
}
