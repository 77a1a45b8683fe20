/*
 * Exercises AlnetroProvider through the application's ContentResolver under Robolectric. It covers
 * inserts, bulk inserts, queries, updates and deletes on table and row URIs, the MIME types the
 * provider reports, one SQLite database per signed-in user, the upgrade of a first-version
 * database, and the refusal of an unknown URI. setUp signs a user in before any call, since the
 * provider's database follows the current user. tearDown closes the DatabaseManager and signs out,
 * so the next test opens its database afresh.
 */
package net.alnetro.lexy.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.db.TableSchema;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AlnetroProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The upgrade test creates a database named 10001 by hand and expects the provider to open
        // it for this user, so the two must agree.
        LinkusApplication.setCurrentUser(new User("alice", "10001@xmpp.vendor.example", "10001"));
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // Closed before signing out so no open database carries over into the next test.
        DatabaseManager.getInstance().close();
        LinkusApplication.setCurrentUser(null);
    }

    /**
     * A minimal roster_items row; every other column stays null, which the upgrade test checks for
     * avatar_url.
     */
    private static ContentValues roster(String lid) {
        ContentValues values = new ContentValues();
        values.put("user", lid);
        values.put("name", lid);
        return values;
    }

    private int count(Uri uri, String selection, String... args) {
        // Empty varargs become a null selectionArgs, as SQLite expects when the selection has no
        // placeholders.
        Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<Uri>();
        // Robolectric records every notifyChange on this resolver; only the URIs are kept, so the
        // checks ignore observers and flags.
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            uris.add(n.uri);
        }
        return uris;
    }

    @Test
    public void tableAndRowUrisReadAndWriteTheUsersDatabase() {
        Uri row = resolver.insert(AlnetroUris.ROSTER_ITEMS_URI, roster("d1"));
        // The first row of a fresh table gets id 1, so the returned URI is the table URI with /1
        // appended.
        assertEquals(ContentUris.withAppendedId(AlnetroUris.ROSTER_ITEMS_URI, 1), row);
        assertEquals(2, resolver.bulkInsert(AlnetroUris.ROSTER_ITEMS_URI, new ContentValues[]{roster("d2"), roster("d3")}));
        assertEquals(3, count(AlnetroUris.ROSTER_ITEMS_URI, null));
        // a row URI narrows the caller's selection to that row
        assertEquals(1, count(row, "user = ?", "d1"));
        assertEquals(0, count(row, "user = ?", "d2"));
        assertEquals(1, count(row, "user = ? or user = ?", "d1", "d2"));

        ContentValues name = new ContentValues();
        name.put("name", "kitchen");
        assertEquals(1, resolver.update(row, name, null, null));
        assertEquals(1, count(AlnetroUris.ROSTER_ITEMS_URI, "name = ?", "kitchen"));
        // Deleting d2 through the table URI removes one row; the row URI then matches nothing with
        // the OR selection, because row 1 is d1 named kitchen, and only the bare row delete
        // removes it, leaving d3.
        assertEquals(1, resolver.delete(AlnetroUris.ROSTER_ITEMS_URI, "user = ?", new String[]{"d2"}));
        assertEquals(0, resolver.delete(row, "name = ? or user = ?", new String[]{"none", "d3"}));
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(1, count(AlnetroUris.ROSTER_ITEMS_URI, null));

        // Both the row URI and the table URI appear among the notifications.
        assertTrue(notified().contains(row));
        assertTrue(notified().contains(AlnetroUris.ROSTER_ITEMS_URI));
    }

    @Test
    public void eachUserHasADatabaseOfItsOwnAndNoUserNone() {
        ContentValues alarm = new ContentValues();
        alarm.put("time", 1700000000000L);
        alarm.put("device_jid", "dev0_4037_00001@im.example");
        alarm.put("type", "ALARM");
        Uri row = resolver.insert(AlnetroUris.ALARM_INFO_URI, alarm);
        // Row URIs report an item type and table URIs a dir type, each ending with the table name.
        assertEquals("vnd.android.cursor.item/alarm_info", resolver.getType(row));
        assertEquals("vnd.android.cursor.dir/device_info", resolver.getType(AlnetroUris.DEVICE_INFO_URI));
        ContentValues device = new ContentValues();
        device.put("devjid", "dev0_4037_00001@im.example");
        resolver.insert(AlnetroUris.DEVICE_INFO_URI, device);
        assertEquals(1, count(AlnetroUris.DEVICE_INFO_URI, null));

        // another user signs in (the database is closed at logout)
        DatabaseManager.getInstance().close();
        LinkusApplication.setCurrentUser(new User("bob", "10002@xmpp.vendor.example", "10002"));
        // The second user's database is separate, so the first user's alarm is not there.
        assertEquals(0, count(AlnetroUris.ALARM_INFO_URI, null));
        DatabaseManager.getInstance().close();
        LinkusApplication.setCurrentUser(new User("alice", "10001@xmpp.vendor.example", "10001"));
        // Signing the first user back in reopens their database, with the alarm still in it.
        assertEquals(1, count(row, null));

        DatabaseManager.getInstance().close();
        LinkusApplication.setCurrentUser(null);
        // With no user signed in, query and insert both return null rather than throwing.
        assertNull(resolver.query(AlnetroUris.ALARM_INFO_URI, null, null, null, null));
        assertNull(resolver.insert(AlnetroUris.ALARM_INFO_URI, alarm));
    }

    @Test
    public void aDatabaseOfTheFirstVersionIsUpgradedWithItsAlarms() {
        // version 1 had the first 5 alarm_info, 14 roster_items and 11 device_info columns
        int[] firstColumns = {5, 14, 11};
        // Opens the very file the provider will use for the user from setUp, so the provider meets
        // these hand-built tables on its first call.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("10001", 0, null);
        for (int t = 0; t < firstColumns.length; t++) {
            StringBuilder sql = new StringBuilder();
            for (int c = 0; c < firstColumns[t]; c++) {
                // Index t picks the same table in getTableNames, getColumnNames and
                // getColumnTypes, and c walks its columns in schema order.
                sql.append(c == 0 ? "" : ",").append(TableSchema.getColumnNames()[t][c]).append(' ')
                        .append(TableSchema.getColumnTypes()[t][c]);
            }
            db.execSQL("CREATE TABLE " + TableSchema.getTableNames()[t] + " (" + sql + ")");
        }
        // This old row has no type value; it must read back as ALARM after the upgrade, so the
        // upgrade gives existing alarms that type.
        db.execSQL("INSERT INTO alarm_info (time, device_jid) VALUES (1700000000000, 'dev0_4037_00001@im.example')");
        // Stamping version 1 marks the database as older, so the first query below triggers the
        // upgrade.
        db.setVersion(1);
        db.close();

        assertEquals(1, count(AlnetroUris.ALARM_INFO_URI, "type = ?", "ALARM"));
        ContentValues device = new ContentValues();
        device.put("devjid", "dev0_4037_00001@im.example");
        device.put("barcode", "6901234567892");
        resolver.insert(AlnetroUris.DEVICE_INFO_URI, device);
        // barcode and avatar_url lie beyond the first-version columns, yet they take writes and
        // queries once the database is upgraded.
        assertEquals(1, count(AlnetroUris.DEVICE_INFO_URI, "barcode = ?", "6901234567892"));
        resolver.insert(AlnetroUris.ROSTER_ITEMS_URI, roster("d1"));
        assertEquals(1, count(AlnetroUris.ROSTER_ITEMS_URI, "avatar_url is null"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        // plug_info matches none of the provider's URIs, so the query throws
        // IllegalArgumentException.
        resolver.query(Uri.parse("content://net.alnetro.lexy/plug_info"), null, null, null, null);
    }
}
