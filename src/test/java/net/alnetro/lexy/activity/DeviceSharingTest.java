package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.CloudStore.Account;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.linkus.sdk.bean.AuthedUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Device settings J33-J36: who may use a device, invitations, revoked access. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSharingTest {
    private static final String GUEST_MOBILE = "13900139000";
    private static final String GUEST_PASSWORD = "guest123";
    private final Cloud cloud = Cloud.current();
    private final Account guest = cloud.store.register(GUEST_MOBILE, CloudStore.md5(GUEST_PASSWORD), "guest@alnetro.example");

    @After
    public void end() {
        DevicePages.close();
    }

    @Test
    public void ownerChangesAndCancelsAGrantInvitesAndTheUserIsToldOfTheCancelling() throws Exception {
        cloud.store.grant(guest, cloud.purifier, 3, "书房净化器");
        final DeviceDetailActivity settings = DevicePages.openSettings(cloud.purifier.jid);
        settings.findViewById(R.id.authorize_layout).performClick();
        final Activity manager = DevicePages.awaitNext(settings);
        final ListView users = (ListView) manager.findViewById(R.id.listview);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return users.getAdapter() != null && users.getAdapter().getCount() == 1;
            }
        });
        assertEquals(3, ((AuthedUser) users.getAdapter().getItem(0)).auth);

        // read -> write
        users.performItemClick(null, 0, 0);
        Activity edit = DevicePages.next(manager);
        edit.findViewById(R.id.write_layout).performClick();
        edit.findViewById(R.id.fun_btn).performClick();
        DevicePages.waitForToast(R.string.auth_set_success);
        assertEquals(2, guest.roster.get(cloud.purifier.jid).auth);
        assertEquals(2, ((AuthedUser) users.getAdapter().getItem(0)).auth);

        // cancelled
        users.performItemClick(null, 0, 0);
        edit = DevicePages.next(manager);
        edit.findViewById(R.id.cancel_authorize_btn).performClick();
        DevicePages.confirm();
        DevicePages.waitForToast(R.string.cancel_auth_success);
        assertFalse(guest.roster.containsKey(cloud.purifier.jid));
        assertEquals(0, users.getAdapter().getCount());

        // invited again, with write access; a malformed account is refused first
        manager.findViewById(R.id.authorize_btn).performClick();
        Activity invite = DevicePages.next(manager);
        EditText account = (EditText) invite.findViewById(R.id.edittext);
        account.setText("guest");
        invite.findViewById(R.id.add_authorize_btn).performClick();
        DevicePages.waitForToast(R.string.wrong_format_account);
        account.setText(GUEST_MOBILE);
        invite.findViewById(R.id.write_layout).performClick();
        Thread.sleep(1000);
        invite.findViewById(R.id.add_authorize_btn).performClick();
        DevicePages.waitForToast(R.string.auth_invite_send_success);
        assertTrue(invite.isFinishing());
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.store.invitations.size() == 1;
            }
        });
        assertEquals(guest.uid, cloud.store.invitations.get(0).invitee);
        assertEquals(2, cloud.store.invitations.get(0).auth);

        // the user hears of the cancelling at the next login
        DevicePages.close();
        DevicePages.start(GUEST_MOBILE, GUEST_PASSWORD);
        final String cancelled = settings.getString(R.string.cancel_authorize_message, "书房净化器");
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    if (cancelled.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                        return true;
                    }
                }
                return false;
            }
        });
        // and in the notification list, next to the new invitation
        ArrayList<AlarmInfo> alarms = DaoFactory.getAlarmDao().getAlarmPage(0, 10);
        assertEquals(2, alarms.size());
        AlarmInfo cancelling = alarms.get(0).type == AlarmInfo.Type.AUTH_CANCEL ? alarms.get(0) : alarms.get(1);
        assertEquals(cancelled, cancelling.text);
    }

    @Test
    public void invitedUserAcceptsOneInvitationRejectsAnotherAndSeesTheOwner() throws Exception {
        invitation(cloud.purifier.jid, 3, "客厅净化器");
        invitation(cloud.robot.jid, 2, "扫地机器人");
        DevicePages.start(GUEST_MOBILE, GUEST_PASSWORD);
        final Notification[] purifier = new Notification[1];
        final Notification[] robot = new Notification[1];
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    String text = n.extras.getString(Notification.EXTRA_TEXT);
                    purifier[0] = text.contains("客厅净化器") ? n : purifier[0];
                    robot[0] = text.contains("扫地机器人") ? n : robot[0];
                }
                return purifier[0] != null && robot[0] != null;
            }
        });

        answer(purifier[0], R.id.accept_auth);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DevicePages.listed(cloud.purifier.jid) != null;
            }
        });
        assertEquals(3, guest.roster.get(cloud.purifier.jid).auth);
        answer(robot[0], R.id.refuse_auth);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.store.invitations.isEmpty();
            }
        });
        assertFalse(guest.roster.containsKey(cloud.robot.jid));
        // an invitation answered once only shows how it was answered
        Activity accept = open(purifier[0]);
        assertEquals(View.GONE, accept.findViewById(R.id.accept_auth).getVisibility());
        assertEquals(accept.getString(R.string.accepted), ((TextView) accept.findViewById(R.id.disposed_text)).getText().toString());

        // J33: only the owner manages who may use the device
        DeviceDetailActivity settings = DevicePages.showSettings(cloud.purifier.jid);
        assertEquals(settings.getString(R.string.auth_read), ((TextView) settings.findViewById(R.id.auth_text)).getText().toString());
        settings.findViewById(R.id.authorize_layout).performClick();
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (settings.getString(R.string.you_not_owner) + cloud.demo.uid).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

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
        final Activity page = DevicePages.open(AuthAcceptActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView text = (TextView) page.findViewById(R.id.auth_msg);
                return text.length() > 0;
            }
        });
        return page;
    }

    private static Activity answer(Notification notification, int button) throws Exception {
        final Activity page = open(notification);
        page.findViewById(button).performClick();
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        return page;
    }
}
