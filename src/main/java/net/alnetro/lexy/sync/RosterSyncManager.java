/*
 * Removes locally stored roster items that no longer appear in the roster held by the SDK's roster
 * manager. getRosterItemDBs converts each live RosterItem into a RosterItemDB. removeStaleItems
 * loads every stored item and deletes those missing from that list. Items of the BLE device
 * category are kept regardless.
 */
package net.alnetro.lexy.sync;

import java.util.ArrayList;

import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class RosterSyncManager {
    private static RosterSyncManager instance = null;
    LinkusLogger logger = LinkusLogger.getLogger(RosterSyncManager.class.getSimpleName());

    private RosterSyncManager() {
    }

    public static synchronized RosterSyncManager getInstance() {
        if (instance == null)
            instance = new RosterSyncManager();

        return instance;
    }

    /**
     * 根据长连接的列表数据，转换成 RosterItemDB
     */
    public ArrayList<RosterItemDB> getRosterItemDBs() {

        ArrayList<RosterItemDB> rosterItemDBs = new ArrayList<RosterItemDB>();

        for (RosterItem rosterItem : ManagerFactory.getRosterManager().getAllRosterItem()) {
            rosterItemDBs.add(new RosterItemDB(rosterItem));
        }

        return rosterItemDBs;
    }

    /**
     * 删除多余的 RosterItems
     */
    public void removeStaleItems() {

        ArrayList<RosterItemDB> rosterItemDBs = this.getRosterItemDBs();

        for (RosterItemDB item : DaoFactory.getRosterDao().loadAll()) {
            if (item.getDeviceCategory() != RosterItem.DeviceCategory.BLE) {
                // contains compares through RosterItemDB.equals, and the live list is built once
                // before the loop.
                if (!rosterItemDBs.contains(item)) {
                    logger.e("同步本地数据， 删除RosterItem: " + item.LID);
                    DaoFactory.getRosterDao().delete2(item);
                }
            }
        }
    }
}
