/*
 * Callbacks for a skin being selected and for a skin being applied.
 */
package net.alnetro.lexy.listener;

import net.alnetro.lexy.bean.SkinInfo;

public interface SkinListener {
	void onSkinSelected(SkinInfo skin);
	void onSkinApplied(SkinInfo skin);
}
