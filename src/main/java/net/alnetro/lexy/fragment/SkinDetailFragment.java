package net.alnetro.lexy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.SkinInfoDetail;
import net.alnetro.lexy.view.SkinMgrDetailShotHorSrcollView;
import net.alnetro.lexy.view.SkinMgrDetailSrcollView;
import net.alnetro.linkus.helper.DateFormatHelper;
import net.alnetro.linkus.sdk.LinkusLogger;

public class SkinDetailFragment extends Fragment {

    private View                         rootView = null;
    private static LinkusLogger          logger   = LinkusLogger.getLogger(SkinDetailFragment.class.getName());

    private SkinMgrDetailSrcollView      skinDetailScrollView;
    private SkinMgrDetailShotHorSrcollView shotScrollView;
    private TextView                     descriptionText;
    private TextView                     timeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_skin_detail, container, false);
        skinDetailScrollView = (SkinMgrDetailSrcollView) rootView.findViewById(R.id.skin_detail_srcoll_view);
        shotScrollView = (SkinMgrDetailShotHorSrcollView) rootView.findViewById(R.id.shot_hor_srcoll);
        shotScrollView.setDetailSrcollView(skinDetailScrollView);

        descriptionText = (TextView) rootView.findViewById(R.id.descript);
        timeText = (TextView) rootView.findViewById(R.id.time);
        return rootView;
    }

    public void showSnapshots(String[] snapURLs) {
        if (null != shotScrollView) {
            shotScrollView.setSnapshots(snapURLs);
            shotScrollView.invalidate();
        }
    }

    public void bindDetail(SkinInfoDetail detail) {
        showSnapshots(detail.skin_snapshots);
        if (null != descriptionText) {
            descriptionText.setText(detail.description);
        }
        if (null != timeText) {
            try {
                String formatted = DateFormatHelper.formatDate(Long.valueOf(detail.last_modify));
                timeText.setText(getString(R.string.release_time) + formatted);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public void attachViewPager(ViewPager pager) {
        shotScrollView.setViewPager(pager);
    }

    public void attachDownloadInfoView(View downloadView) {
        skinDetailScrollView.setDonwloadInfoView(downloadView);
    }

}
