/*
 * Event that carries a Bluetooth LE status code together with an lid.
 */
package net.alnetro.lexy.bean.event;

/**
 * BLE蓝牙状态
 */
public class BLENotify {
    public int status = 0;
    public String lid;
    public BLENotify(int status, String lid){
        this.status = status;
        this.lid = lid;
    }
}
