/*
 * Pairs a time string with an on/off flag for one water-drinking entry.
 */
package net.alnetro.lexy.bean;

public class WaterDrink {

    public String time;
    public boolean isOn;

    public WaterDrink(String time, boolean isOn) {
        this.time = time;
        this.isOn = isOn;
    }
}
