/*
 * Drives the skin screens end to end under Robolectric against the in-process cloud from
 * Cloud.current(). Each test reaches the skin choice through Host, from home to the device
 * settings, and opens the store from that page's download-more button, so openChoose must run
 * before openStore. Lists, database rows and files change asynchronously, so every check that
 * depends on them goes through Host.waitFor. The first two tests add skin NIGHT to the cloud
 * store, and end() stops Host and removes that entry so a following test starts without it.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.linkus.helper.download.DownloadInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device settings J30-J32: choosing a skin, the skin store, the skin update notice. */
@RunWith(RobolectricTestRunner.class)
public class SkinsTest {
    /**
     * Id of the second skin the first two tests add to the cloud store; the store then lists it
     * next to skin 40371, which the tests never add themselves, and that is why openStore waits
     * for two rows.
     */
    private static final long NIGHT = 40372;
    /**
     * One cloud object shared by the test bodies, end() and downloads(), which reads the store's
     * per-skin download counts.
     */
    private final Cloud cloud = Cloud.current();

    @After
    public void end() {
        Host.stop();
        // Undoes cloud.store.skin(NIGHT, ...) so the next test's store holds only the skins it
        // sets up.
        cloud.store.skins.remove(NIGHT);
    }

    @Test
    public void skinsFromTheStoreAreInstalledAndTheChosenOneShowsOnTheDevicePage() throws Exception {
        // Registers NIGHT for device type 4037 at version 1.0.0, giving the store its second row.
        cloud.store.skin(NIGHT, 4037, "夜间", "1.0.0");
        Host.home();
        Activity choose = openChoose(Host.openSettings(cloud.purifier.jid));
        // Nothing is installed yet, so the choice lists no skins.
        assertEquals(0, ((ListView) choose.findViewById(R.id.listview)).getAdapter().getCount());
        // confirming with no skin chosen closes the page and changes nothing
        choose.findViewById(R.id.fun_btn).performClick();
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(choose).getResultCode());
        // The roster entry still holds 0, the value it has before any skin is chosen.
        assertEquals(0, DaoFactory.getRosterDao().findByLid(cloud.purifier.jid).skinId);
        // The cancelled choice returned to the device detail page; a second chooser is opened from
        // there and kept, because its list has to refresh after the store closes.
        final Activity chooser = openChoose(Host.next(DeviceDetailActivity.class));
        final ListView chooseList = (ListView) chooser.findViewById(R.id.listview);
        Activity store = openStore(chooser);
        ListView storeList = (ListView) store.findViewById(R.id.listview);

        // Count for 40371 before its download, so the later check expects exactly one more
        // whatever the count was at the start.
        long downloads = downloads(40371L);
        // no storage permission yet: the app asks for it and downloads nothing
        download(storeList, 0);
        assertEquals(121, shadowOf(store).getLastRequestedPermission().requestCode);
        // No saved skin row shows that the refused download wrote nothing.
        assertNull(DaoFactory.getExtraDao().getById(40371));
        // With the permission granted, the same button now starts the download, and installed()
        // waits for the row and its files.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download(storeList, 0);
        installed(40371);
        download(storeList, 1);
        installed(NIGHT);
        // the first skin installed became the device's skin; both downloads were reported
        assertEquals(40371, DaoFactory.getRosterDao().findByLid(cloud.purifier.jid).skinId);
        assertEquals(downloads + 1, downloads(40371L));
        // NIGHT was registered with no downloads, so its single reported download leaves 1.
        assertEquals(1L, downloads(NIGHT));

        store.finish();
        // Closing the store returns to the kept chooser, which reloads its list; the wait ends
        // once both installed skins are listed.
        Host.waitFor(() -> chooseList.getAdapter().getCount() == 2);
        // Row order is not fixed, so NIGHT's row is found from the adapter: if item 0 is NIGHT the
        // row is 0, otherwise 1.
        int night = ((SkinInfo) chooseList.getAdapter().getItem(0)).skin_id == NIGHT ? 0 : 1;
        chooseList.performItemClick(chooseList.getChildAt(night), night, night);
        chooser.findViewById(R.id.fun_btn).performClick();
        // Confirming saves NIGHT as the device skin asynchronously, hence the wait on the roster
        // row.
        Host.waitFor(() -> NIGHT == DaoFactory.getRosterDao().findByLid(cloud.purifier.jid).skinId);
        // The page the device data screen should load: index.html inside NIGHT's install
        // directory.
        final String index = new File(DaoFactory.getExtraDao().getById(NIGHT).localUri, "index.html").getPath();
        final WebView page = (WebView) Host.backTo(DeviceDataActivity.class).findViewById(R.id.web_view);
        // Only the end of the URL is compared, so any scheme or prefix put before the file path
        // still matches.
        Host.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null && shadowOf(page).getLastLoadedUrl().endsWith(index));
    }

    @Test
    public void skinDetailShowsTheStoreDataAndALongPressUsesOrDeletesAnInstalledSkin() throws Exception {
        cloud.store.skin(NIGHT, 4037, "夜间", "1.0.0");
        // Granted up front, so both downloads start on the first tap.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.home();
        ListView storeList = (ListView) openStore(openChoose(Host.openSettings(cloud.purifier.jid))).findViewById(R.id.listview);
        download(storeList, 0);
        download(storeList, 1);
        installed(40371);
        installed(NIGHT);
        int night = ((SkinInfo) storeList.getAdapter().getItem(0)).skin_id == NIGHT ? 0 : 1;

        // Tapping a store row opens that skin's detail page.
        storeList.performItemClick(storeList.getChildAt(night), night, night);
        final Activity detail = Host.next(SkinMgrDetailActivity.class);
        // The detail fields are filled once the store data arrives; the author text is the signal
        // that they are in place.
        Host.waitFor(() -> ((TextView) detail.findViewById(R.id.author)).getText().toString().endsWith("Alnetro"));
        assertEquals(detail.getString(R.string.downloads) + downloads(NIGHT), ((TextView) detail.findViewById(R.id.downloads)).getText().toString());
        // The expected release date is today's, formatted the same way as the label.
        assertEquals(detail.getString(R.string.release_time) + new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                ((TextView) detail.findViewById(R.id.time)).getText().toString());
        assertEquals(1, ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.shot_hor_srcoll)).getChildAt(0)).getChildCount());
        // download events on the store and the detail page each take an I/O thread and give it back
        DownloadInfo event = new DownloadInfo();
        // The event carries NIGHT's download id, so both pages take it as their own download.
        event._id = DaoFactory.getExtraDao().getById(NIGHT).downloadId;
        // Baseline count of RxIoScheduler threads before the 30 rounds of events.
        int threads = ioThreads();
        for (int i = 0; i < 30; i++) {
            ((SkinMgrListActivity) storeList.getContext()).onDownloadProgress(event);
            ((SkinMgrDetailActivity) detail).onDownloadProgress(event);
            // Spaces the events out, so each handler's work is scheduled while earlier work may
            // still be running.
            Thread.sleep(20);
        }
        Host.idle(100);
        // Sixty events leaving fewer than ten extra threads shows the threads were handed back
        // rather than one kept per event.
        assertTrue(ioThreads() < threads + 10);

        detail.finish();
        Host.next(SkinMgrListActivity.class);
        // Long-pressing NIGHT's row and tapping the popup's use button makes it the device skin at
        // once.
        longPress(storeList, night, R.id.fun_btn);
        assertEquals(NIGHT, DaoFactory.getRosterDao().findByLid(cloud.purifier.jid).skinId);
        // The directory is read before deletion, because the row that holds its path is gone
        // afterwards.
        final File nightFiles = new File(DaoFactory.getExtraDao().getById(NIGHT).localUri);
        // Delete removes the row straight away, but the files go later, hence the wait on the
        // directory.
        longPress(storeList, night, R.id.del_btn);
        assertNull(DaoFactory.getExtraDao().getById(NIGHT));
        Host.waitFor(() -> !nightFiles.exists());
        // the device falls back to the other installed skin
        assertEquals(40371, DaoFactory.getRosterDao().findByLid(cloud.purifier.jid).skinId);
    }

    @Test
    public void aNewerVersionOfAnInstalledSkinIsNotifiedAndListedOnce() throws Exception {
        // an earlier install of the purifier's skin, one version behind the store
        File dir = new File(Host.app().getCacheDir(), "skin");
        // The empty index.html makes this directory pass as an installed skin, the same file
        // installed() looks for.
        dir.mkdirs();
        new FileOutputStream(new File(dir, "index.html")).close();
        SkinInfo installed = new SkinInfo();
        installed.skin_id = 40371;
        installed.device_type = 4037;
        installed.installedVersion = "1.0.0";
        installed.localUri = dir.getPath();
        // Saved before Host.home, so the check the app runs at startup finds a local 1.0.0 copy of
        // skin 40371.
        DaoFactory.getExtraDao().save(installed);
        Host.home();
        final String title = Host.string(R.string.skin_mgr);
        Host.waitFor(() -> !Host.notifications(title).isEmpty());
        List<Notification> notices = Host.notifications(title);
        // The latest notice with the skin manager title is used; sending its intent opens the
        // all-devices page.
        notices.get(notices.size() - 1).contentIntent.send();
        final ListView typeList = (ListView) Host.next(SkinMgrAllDeviceActivity.class).findViewById(R.id.listview);
        Host.waitFor(() -> typeList.getAdapter() != null);
        int purifier = -1;
        // Each row view is built fresh from the adapter; only type 4037 may show the new mark, and
        // the loop remembers that row.
        for (int i = 0; i < typeList.getAdapter().getCount(); i++) {
            boolean marked = typeList.getAdapter().getView(i, null, typeList).findViewById(R.id.new_text).getVisibility() == View.VISIBLE;
            int type = ((DeviceType) typeList.getAdapter().getItem(i)).device_type;
            assertEquals(type == 4037, marked);
            purifier = type == 4037 ? i : purifier;
        }
        typeList.performItemClick(typeList.getChildAt(purifier), purifier, purifier);
        Activity store = Host.next(SkinMgrListActivity.class);
        // Opening a marked type passes update as true to the store.
        assertTrue(store.getIntent().getBooleanExtra("update", false));
        final ListView storeList = (ListView) store.findViewById(R.id.listview);
        // In update mode the store lists only the skin that has a newer version: one row whose
        // button reads update.
        Host.waitFor(() -> storeList.getAdapter() != null && storeList.getAdapter().getCount() == 1);
        assertEquals(store.getString(R.string.update), ((TextView) storeList.getAdapter().getView(0, null, storeList)
                .findViewById(R.id.download_btn)).getText().toString());

        // the mark is gone once seen: the type opens as a plain list
        Host.backTo(SkinMgrAllDeviceActivity.class);
        typeList.performItemClick(typeList.getChildAt(purifier), purifier, purifier);
        // The default is true, so false here shows the extra was put as false, not left out.
        assertFalse(Host.next(SkinMgrListActivity.class).getIntent().getBooleanExtra("update", true));
    }

    /** The skin choice of the settings, once it has listed the installed skins. */
    private static Activity openChoose(Activity settings) throws Exception {
        settings.findViewById(R.id.choose_skin_layout).performClick();
        final Activity choose = Host.next(SkinChooseActivity.class);
        // The adapter is set once the installed skins have been read, which may be after the page
        // starts.
        Host.waitFor(() -> ((ListView) choose.findViewById(R.id.listview)).getAdapter() != null);
        return choose;
    }

    /** The skin store from the skin choice's "download more", once it lists the type's two skins. */
    private static Activity openStore(Activity choose) throws Exception {
        choose.findViewById(R.id.download_more).performClick();
        final Activity store = Host.next(SkinMgrListActivity.class);
        final ListView list = (ListView) store.findViewById(R.id.listview);
        // Two rows: skin 40371 and NIGHT.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return store;
    }

    private static void longPress(ListView list, int row, int action) throws Exception {
        // The long-click listener is called directly with the row's view; the action is then
        // tapped inside the popup window it shows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(action).performClick();
        // A short idle lets the chosen action finish its work.
        Host.idle(100);
    }

    private static int ioThreads() {
        int count = 0;
        // Counts live threads whose name starts with RxIoScheduler, the prefix of RxJava's io
        // scheduler workers.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().startsWith("RxIoScheduler") ? 1 : 0;
        }
        return count;
    }

    private long downloads(long skinId) {
        // The store keeps downloads as some Number, so longValue makes the comparisons independent
        // of its type.
        return ((Number) cloud.store.skins.get(skinId).get("downloads")).longValue();
    }

    private static void download(ListView list, int row) throws Exception {
        // The row view is built from the adapter rather than taken from the list, so the click
        // reaches a button even for a row that is not laid out.
        list.getAdapter().getView(row, null, list).findViewById(R.id.download_btn).performClick();
        Host.idle(100);
    }

    private static void installed(final long skinId) throws Exception {
        Host.waitFor(() -> {
            SkinInfo skin = DaoFactory.getExtraDao().getById(skinId);
            // A skin counts as installed only when its row exists, isInstalled() holds and
            // index.html is a file in its directory.
            return skin != null && skin.isInstalled() && new File(skin.localUri, "index.html").isFile();
        });
    }
}
