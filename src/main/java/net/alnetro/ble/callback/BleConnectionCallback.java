package net.alnetro.ble.callback;

/**
 * Connection-state callbacks from the BLE manager; every notify helper skips the call when no
 * callback is set.
 */
public interface BleConnectionCallback {
    /**
     * 开始搜索回调
     */
    public void onScanStart();

    /**
     * 连接回调
     */
    public void onConnecting(String deviceId);

    /**
     * 是否在搜索蓝牙设备
     *
     * @param scaning true 搜索中 false 停止搜索
     */
    public void onScanStateChanged(boolean scaning);

    /**
     * 搜索超时未找到设备回调（15s）
     */
    public void onScanTimeout();

    /**
     * 搜索，连接过程中的异常提示
     */
    public void onError(String msg);

    /**
     * 设备移除回调
     */
    public void onDeviceRemoved(String deviceId);
}
