/*
 * Holds cleaning area and time as strings and turns them into whole numbers, zero-padded to at
 * least three digits for display.
 */
package net.alnetro.lexy.bean;

public class CleanData {
	public String area;
	public String time;
	
	public String regularArea() {
		// Area is parsed as a float and truncated, e.g. "12.7" gives "12"; null gives "000".
		return area == null ? "000" : String.valueOf((Float.valueOf(area)).intValue());
	}
	public String regularTime() {
		// Time is divided by 60 with integer division, e.g. "150" gives "2".
		return time == null ? "000" : String.valueOf(Long.valueOf(time) / 60);
	}
	
	public String UIArea() {
		String str = regularArea();
		switch(str.length()){
		case 0:str="000";break;
		// For example "7" becomes "007" and "42" becomes "042"; three or more digits pass through
		// unchanged.
		case 1:str="00"+str;break;
		case 2:str="0"+str;break;
		}
		return str;
	}
	
	public String UITime() {
		String str = regularTime();
		switch(str.length()){
		case 0:str="000";break;
		case 1:str="00"+str;break;
		case 2:str="0"+str;break;
		}
		return str;
	}
}
