/*
 * Base for the column classes, giving them the _id column and a reflective way to list their
 * names.
 */
package net.alnetro.lexy.db.tables;

import java.io.Serializable;
import java.lang.reflect.Field;

public class BaseTableColumns implements Serializable {

	public static final String _ID = "_id";

	/**
	 * Reads every public field of clazz, inherited ones included and in no guaranteed order, as a
	 * String; any failure, such as a non-String public field, returns null.
	 */
	public static String[] listColumns(Class clazz) {
		String[] columns = null;
		try {
			Object clazzInstance = clazz.newInstance();
			Field[] fields = clazz.getFields();
			columns = new String[fields.length];

			for (int i = 0; i < fields.length; i++) {
				columns[i] = (String) fields[i].get(clazzInstance);
			}

		} catch (Exception e) {
			e.printStackTrace();
			columns = null;
		}

		return columns;
	}
}
