package net.alnetro.lexy.mvp.view;

import java.util.List;

import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.linkus.helper.download.DownloadInfo;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Contained View interface contracts for reusable domain concepts.
 * - GenericDataView: generic data loading/changing/removing callbacks
 * - DownloadView: download lifecycle states
 * - DownloadResponseView: download response callback
 * - CwmprpcView: CWMP RPC result callbacks
 * - RosterListView: roster list page/entry/search callbacks
 * - RosterEditView: roster edit show auth/edit/note callbacks
 * - ResetView: reset confirm/cancel callbacks
 */
public interface ViewContracts {

    /** Generic data view callbacks. */
    interface GenericDataView extends BaseView {
        /**
         * The data is untyped; the implementer casts it to the expected type.
         */
        void onDataLoaded(Object data);
        void onDataChanged(Object data);
        void onDataRemoved(Object data);
    }

    /** Download view callbacks. */
    interface DownloadView extends BaseView {
        /**
         * One callback for each download state; every call carries the same DownloadInfo type.
         */
        void onDownloadQueued(DownloadInfo data);
        void onDownloadStarted(DownloadInfo data);
        void onDownloadProgress(DownloadInfo data);
        void onDownloadPaused(DownloadInfo data);
        void onDownloadResumed(DownloadInfo data);
        void onDownloadCompleted(DownloadInfo data);
        /**
         * Failure is reported as a state, not as an exception.
         */
        void onDownloadFailed(DownloadInfo data);
    }

    /** Download response view callback. */
    interface DownloadResponseView extends BaseView {
        /**
         * The key tells the view which request a response belongs to.
         */
        void onDownloadResponse(String key, DownloadResponse response);
    }

    /** CWMP RPC result view callback. */
    interface CwmprpcView extends BaseView {
        /**
         * Receives the raw RPC packet.
         */
        void onCwmprpcResult(CwmprpcIQ cwmprpc);
    }

    /** Roster list view callbacks. */
    interface RosterListView extends BaseView {
        /**
         * Page, single entry, search and filter results each have their own callback, so the view
         * can treat them differently.
         */
        void showRosterPage(List<RosterItemDB> rosters);
        void showRosterEntry(RosterItemDB roster);
        void showRosterSearch(List<RosterItemDB> rosters);
        void showRosterFiltered(List<RosterItemDB> rosters);
    }

    /** Roster edit view callbacks. */
    interface RosterEditView extends BaseView {
        void showRosterEdit(RosterItemDB roster);
        /**
         * Receives the roster authorisation type taken directly from the XMPP packet.
         */
        void showRosterAuth(RosterPacket.Auth auth);
        void showRosterNote(String note);
        /**
         * Pairs a roster jid with a display alias.
         */
        void showRosterPair(String jid, String alias);
        void onRosterSaved();
    }

    /** Reset view callbacks. */
    interface ResetView extends BaseView {
        /**
         * Confirm and cancel callbacks for a reset prompt.
         */
        void onResetConfirm();
        void onResetCancel();
    }

}
