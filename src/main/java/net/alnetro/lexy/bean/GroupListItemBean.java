/*
 * List row for a group with online and total counts; it is compared, hashed and sorted by
 * groupName alone.
 */
package net.alnetro.lexy.bean;

public class GroupListItemBean implements Comparable<GroupListItemBean>
{
	public String groupName;
	public int onlineNum;
	public int allNum;

	public GroupListItemBean(String groupName)
	{
		this.groupName = groupName;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		GroupListItemBean retRosterItemDB = (GroupListItemBean) o;

		// Two null names count as equal, while a null name never equals a non-null one.
		if (groupName != null)
			return groupName.equals(retRosterItemDB.groupName);
		else
		{
			if (retRosterItemDB.groupName != null)
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		return groupName != null ? groupName.hashCode() : 0;
	}

	@Override
	public int compareTo(GroupListItemBean rosterItemDB)
	{
		// A null groupName on this side compares as equal to anything; a null name only on the
		// argument's side throws NullPointerException from String.compareTo.
		if (groupName == null)
			return 0;
		return groupName.compareTo(rosterItemDB.groupName);
	}
}
