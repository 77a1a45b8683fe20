/*
 * Screen that receives one skin's detail to display.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.bean.SkinInfoDetail;
import net.alnetro.lexy.mvp.base.BaseView;

public interface SkinDetailView extends BaseView {
    void showSkinDetail(SkinInfoDetail detail);
}
