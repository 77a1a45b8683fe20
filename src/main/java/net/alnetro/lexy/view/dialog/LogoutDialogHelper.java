/*
 * Static helpers that build a CommonDialog, attach button handlers where needed, show it and
 * return it so the caller can keep a reference. The dialogs cover an app update prompt, two
 * notices that only carry a title and text, and a logout confirmation.
 */
package net.alnetro.lexy.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.BaseActivity;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.download.manager.ApkUpdateManager;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.helper.dialog.CommonDialog;

public class LogoutDialogHelper {

	public static CommonDialog showUpdateDialog(final Context context, final ApkVersionInfo versionInfo) {
		// The title is the version_update string followed directly by version_name. The trailing
		// true is also passed to the logout dialog's two-button form.
		final CommonDialog dialog = new CommonDialog(context, 
				versionInfo.description, 
				context.getString(R.string.update_now), 
				context.getString(R.string.later_on),
				context.getString(R.string.version_update) + versionInfo.version_name ,
				true);
		dialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				//后台更新APK
				ApkUpdateManager.getInstance().startUpdate(versionInfo);
				// The toast appears once the update has been handed to ApkUpdateManager, and the
				// dialog closes right after.
				Toast.makeText(context, R.string.new_version_download, Toast.LENGTH_SHORT).show();
			
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Postponing saves the current time as delayUpdateTime and resets downloadId to 0
				// in the stored version info.
				versionInfo.delayUpdateTime = System.currentTimeMillis();
				versionInfo.downloadId = 0;
				AppDataManager.getInstance().saveApkVersionInfo(versionInfo);
				dialog.dismiss();
			}
		});
		dialog.show();
		// A Dialog creates its views when it is first shown, so the message gravity is set after
		// show(). Left alignment suits a multi-line description.
		dialog.getMessageView().setGravity(Gravity.LEFT);
		return dialog;
	}

	public static CommonDialog showSmsCodeFailDialog(Context context) {
		// The form without listeners attaches no button handlers here; any closing behaviour comes
		// from CommonDialog.
		final CommonDialog dialog = new CommonDialog(context, context.getString(R.string.can_not_get_smscode), context.getString(R.string.can_not_get_smscode_reason));
		dialog.show();
		return dialog;
	}

	public static CommonDialog showActivateDialog(Context context){
		final CommonDialog dialog = new CommonDialog(context, context.getString(R.string.activate_tips), context.getString(R.string.activate_tips_details));
		dialog.show();
		return dialog;
	}
	
	public static CommonDialog showLogoutDialog(final BaseActivity activity){
		final CommonDialog dialog = new CommonDialog(activity, activity.getString(R.string.plz_confirm_logout),true);
		dialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Confirming hands control to the activity's logout flow. This handler does not
				// dismiss the dialog itself.
				activity.logoutAndGoLogin();
			}
		});
		dialog.show();
		return dialog;
	}
}
