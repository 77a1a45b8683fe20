/*
 * Drives the app under Robolectric against the in-process Cloud to check device sharing from both
 * sides. The owner edits, cancels and re-sends a grant through AuthMgrActivity, AuthEditActivity
 * and AuthInviteActivity. The guest answers invitations through notifications that open
 * AuthAcceptActivity. Each test seeds the cloud store directly, with a grant or with Invitation
 * objects, then moves through the screens with Host.next and Host.waitFor. It checks each outcome
 * both on screen and in the store's roster and invitation list.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.CloudStore.Account;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.linkus.sdk.bean.AuthedUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Device settings J33-J36: who may use a device, invitations, revoked access. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSharingTest {
    private static final String GUEST_MOBILE = "13900139000";
    private static final String GUEST_PASSWORD = "guest123";
    private final Cloud cloud = Cloud.current();
    /**
     * Built with each test instance, which JUnit creates per test method, so each test finds the
     * guest already registered. The store gets CloudStore.md5 of the password, while the logins
     * below pass the plain text.
     */
    private final Account guest = cloud.store.register(GUEST_MOBILE, CloudStore.md5(GUEST_PASSWORD), "guest@alnetro.example");

    @After
    public void end() {
        // Runs after every test, whether it passed or failed, so the next test starts from its own
        // home screen.
        Host.stop();
    }

    @Test
    public void ownerChangesAndCancelsAGrantInvitesAndTheUserIsToldOfTheCancelling() throws Exception {
        // The guest gets auth 3, the read level, on the purifier; the manager list must show
        // exactly that one user at that level before any edit.
        cloud.store.grant(guest, cloud.purifier, 3, "书房净化器");
        Host.home();
        Host.openSettings(cloud.purifier.jid).findViewById(R.id.authorize_layout).performClick();
        final Activity manager = Host.next(AuthMgrActivity.class);
        final ListView users = (ListView) manager.findViewById(R.id.listview);
        // The adapter is filled asynchronously, so the wait covers both a missing adapter and a
        // list that has not yet loaded the guest.
        Host.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        assertEquals(3, ((AuthedUser) users.getAdapter().getItem(0)).auth);

        // read -> write
        users.performItemClick(null, 0, 0);
        // Picking write access and confirming with fun_btn changes the level from 3 to 2. This is
        // checked both in the guest's roster and in the manager's own list item, which must update
        // in place.
        Activity edit = Host.next(AuthEditActivity.class);
        edit.findViewById(R.id.write_layout).performClick();
        edit.findViewById(R.id.fun_btn).performClick();
        Host.waitForToast(R.string.auth_set_success);
        assertEquals(2, guest.roster.get(cloud.purifier.jid).auth);
        assertEquals(2, ((AuthedUser) users.getAdapter().getItem(0)).auth);

        // cancelled
        Host.backTo(AuthMgrActivity.class);
        users.performItemClick(null, 0, 0);
        // Cancelling asks for confirmation first. After Host.confirm the grant leaves the guest's
        // roster and the manager list empties.
        Host.next(AuthEditActivity.class).findViewById(R.id.cancel_authorize_btn).performClick();
        Host.confirm();
        Host.waitForToast(R.string.cancel_auth_success);
        assertFalse(guest.roster.containsKey(cloud.purifier.jid));
        assertEquals(0, users.getAdapter().getCount());

        // invited again by e-mail address, with write access; a malformed account is refused first
        Host.backTo(AuthMgrActivity.class).findViewById(R.id.authorize_btn).performClick();
        Activity invite = Host.next(AuthInviteActivity.class);
        EditText account = (EditText) invite.findViewById(R.id.edittext);
        account.setText("guest");
        // The time of the refused click is kept because the add button takes only one click a
        // second. The idle below waits out the rest of that second plus a margin: a click at t
        // means the valid one is sent no earlier than t + 1100 ms.
        long firstClick = System.currentTimeMillis();
        invite.findViewById(R.id.add_authorize_btn).performClick();
        // The bare word is refused with the wrong-format toast, and no invitation reaches the
        // store.
        Host.waitForToast(R.string.wrong_format_account);
        account.setText(guest.email);
        invite.findViewById(R.id.write_layout).performClick();
        // the button takes one click a second
        Host.idle(firstClick + 1100 - System.currentTimeMillis());
        invite.findViewById(R.id.add_authorize_btn).performClick();
        Host.waitForToast(R.string.auth_invite_send_success);
        // A successful send closes the invite screen. The store then holds one invitation for the
        // guest with auth 2, the write level picked just above.
        assertTrue(invite.isFinishing());
        Host.waitFor(() -> cloud.store.invitations.size() == 1);
        assertEquals(guest.uid, cloud.store.invitations.get(0).invitee);
        assertEquals(2, cloud.store.invitations.get(0).auth);

        // the user hears of the cancelling at the next login
        Host.logOut();
        // Logging in as the guest with the plain password brings in the messages waiting for that
        // account, among them the cancelling of the earlier grant.
        Host.logIn(GUEST_MOBILE, GUEST_PASSWORD);
        final String cancelled = Host.string(R.string.cancel_authorize_message, "书房净化器");
        // notification returns null until a matching message is posted, so this polls the shown
        // notifications.
        Host.waitFor(() -> notification(cancelled) != null);
        // and in the notification list, next to the new invitation
        ArrayList<AlarmInfo> alarms = DaoFactory.getAlarmDao().getAlarmPage(0, 10);
        // Two entries are expected, the cancelling and the new invitation. Their order is not
        // fixed, so the AUTH_CANCEL one is picked by its type.
        assertEquals(2, alarms.size());
        AlarmInfo cancelling = alarms.get(0).type == AlarmInfo.Type.AUTH_CANCEL ? alarms.get(0) : alarms.get(1);
        assertEquals(cancelled, cancelling.text);
    }

    @Test
    public void invitedUserAcceptsOneInvitationRejectsAnotherAndSeesTheOwner() throws Exception {
        // Two invitations from the demo owner go straight into the store before the guest logs in:
        // level 3 for the purifier and level 2 for the robot.
        invitation(cloud.purifier.jid, 3, "客厅净化器");
        invitation(cloud.robot.jid, 2, "扫地机器人");
        Host.home(GUEST_MOBILE, GUEST_PASSWORD);
        Host.waitFor(() -> notification("客厅净化器") != null && notification("扫地机器人") != null);
        Notification purifier = notification("客厅净化器");
        Notification robot = notification("扫地机器人");

        // Accepting adds the purifier to the guest's roster at the invited level 3. Refusing keeps
        // the robot out of the roster, and once both are answered the store's invitation list is
        // empty.
        answer(purifier, R.id.accept_auth);
        Host.waitFor(() -> guest.roster.containsKey(cloud.purifier.jid));
        assertEquals(3, guest.roster.get(cloud.purifier.jid).auth);
        answer(robot, R.id.refuse_auth);
        Host.waitFor(() -> cloud.store.invitations.isEmpty());
        assertFalse(guest.roster.containsKey(cloud.robot.jid));
        // an invitation answered once only shows how it was answered
        Activity accept = open(purifier);
        assertEquals(View.GONE, accept.findViewById(R.id.accept_auth).getVisibility());
        assertEquals(accept.getString(R.string.accepted), ((TextView) accept.findViewById(R.id.disposed_text)).getText().toString());

        // J33: only the owner manages who may use the device (the accepted one is listed)
        final DeviceDetailActivity settings = Host.openSettings(cloud.purifier.jid);
        // The guest's settings page shows the read level, which matches the accepted auth 3.
        assertEquals(settings.getString(R.string.auth_read), ((TextView) settings.findViewById(R.id.auth_text)).getText().toString());
        settings.findViewById(R.id.authorize_layout).performClick();
        // A non-owner is refused the authorize page. The toast is the you_not_owner text followed
        // by the owner's uid.
        Host.waitFor(() -> (Host.string(R.string.you_not_owner) + cloud.demo.uid).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The notification whose text holds the given one, null while there is none. */
    private static Notification notification(String text) {
        // Checks each shown notification's EXTRA_TEXT and returns the first match. String.valueOf
        // turns a missing text into the word null, so such a notification matches only a search
        // for that word.
        for (Notification n : Host.notifications()) {
            if (String.valueOf(n.extras.getString(Notification.EXTRA_TEXT)).contains(text)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Builds an invitation from the demo account to the guest for the given device, auth level and
     * device nickname, and adds it straight to the store's list without going through the app's
     * invite screen.
     */
    private void invitation(String deviceJid, int auth, String name) {
        CloudStore.Invitation invitation = new CloudStore.Invitation();
        invitation.deviceJid = deviceJid;
        invitation.inviter = cloud.demo.uid;
        invitation.invitee = guest.uid;
        invitation.inviterNickname = cloud.demo.nickname;
        invitation.devNickname = name;
        invitation.auth = auth;
        cloud.store.invitations.add(invitation);
    }

    /** The invitation page that the notification opens, once it shows the invitation. */
    private static Activity open(Notification notification) throws Exception {
        // Sending the content intent starts the invitation page just as tapping the notification
        // would. The wait holds until the page has loaded the invitation text.
        notification.contentIntent.send();
        final Activity page = Host.next(AuthAcceptActivity.class);
        Host.waitFor(() -> ((TextView) page.findViewById(R.id.auth_msg)).length() > 0);
        return page;
    }

    /**
     * Opens the invitation, taps the given answer button and waits for the page to finish, which
     * the tests take to mean the answer was sent.
     */
    private static void answer(Notification notification, int button) throws Exception {
        final Activity page = open(notification);
        page.findViewById(button).performClick();
        Host.waitFor(() -> page.isFinishing());
    }
}
