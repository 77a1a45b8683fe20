/*
 * Screen told when pairing starts and when it is done.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;

public interface PairingView extends BaseView {
    void showPairingStart();
    void showPairingDone();
}
