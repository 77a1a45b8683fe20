/*
 * Screen that receives the list of skins to display.
 */
package net.alnetro.lexy.mvp.view;

import java.util.ArrayList;

import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.mvp.base.BaseView;

public interface SkinListView extends BaseView {
    void showSkinList(ArrayList<SkinInfo> skins);
}
