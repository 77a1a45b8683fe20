/*
 * One point of a cleaning track, with grid coordinates, a sequence index and a role type. Equality
 * and hashing use x, y and index but not type, and clone makes a field-by-field copy.
 */
package net.alnetro.lexy.bean;

public class RobotCleanerTrackPoint implements Cloneable
{
	public enum Type {
		NORMAL, START, END, CHARGE
	}
	public int x;
	public int y;
	public int index;
	public Type type = Type.NORMAL;
	public RobotCleanerTrackPoint(){
		
	}
	public RobotCleanerTrackPoint(int x, int y){
		this.x = x;
		this.y = y;
	}
	public RobotCleanerTrackPoint(int index, int x, int y){
		this.x = x;
		this.index = index;
		this.y = y;
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal points hash alike; different points can
		// collide, e.g. (x=0, y=1, index=0) and (x=0, y=0, index=1) both hash to 1.
		return x * 31 + y +index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		RobotCleanerTrackPoint point = (RobotCleanerTrackPoint) o;
		
		if (x != point.x)
			return false;
		
		if (y != point.y)
			return false;
		
		if (index != point.index)
			return false;
		
		return true;
	}
	
	@Override
	public Object clone() {
		RobotCleanerTrackPoint o = null;
		try {
			// The class implements Cloneable, so Object.clone does not throw here and null is not
			// returned in practice; the type enum reference is shared with the copy.
			o = (RobotCleanerTrackPoint) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
	
	@Override
	public String toString() {
		return "x="+x+"; y="+y+"; index="+index;
	}
}
