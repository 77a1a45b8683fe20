/*
 * Caches child views per list row in the row's tag, so repeated binds of a recycled row skip
 * findViewById.
 */
package net.alnetro.linkus.helper.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a child of a list row once and keeps it in the row's tag for the next bind.
 */
public class ViewHolderUtil {
    @SuppressWarnings("unchecked")
    public static View get(View row, int id) {
        // The row's tag must be empty or a holder made here; any other tag makes this cast fail.
        SparseArray<View> holder = (SparseArray<View>) row.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        // A stored null reads as absent, so an id not found in the row is searched again on every
        // call.
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return child;
    }

    public static View findView(View row, int id) {
        return get(row, id);
    }
}
