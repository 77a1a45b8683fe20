/*
 * Serializable pair: whether the distance threshold was crossed, and the threshold value.
 */
package net.alnetro.ble.bean;

import java.io.Serializable;

public class BLELossDistance implements Serializable{

	public boolean crossedLossDistance; //是否过了安全距离
	public byte lossDistance;//安全距离数值
	
}
