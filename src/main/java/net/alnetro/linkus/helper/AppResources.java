/*
 * Groups the app's resource ids into nested classes named like R's own groups, so helper code
 * written against R.x.y can use AppResources.x.y instead. Every field is copied from the R field
 * of the same name when the class initializes, and nothing else is computed. Renaming or removing
 * a resource therefore breaks the build here rather than failing at run time, and each value is
 * the same int the app's own code sees.
 */
package net.alnetro.linkus.helper;

import net.alnetro.lexy.R;

/**
 * The helper library reads the app's resources through this class. Each field stands for the app
 * resource of the same name.
 */
public final class AppResources {

	/**
	 * Animation ids; each value can be passed anywhere R.anim of the same name is accepted.
	 */
	public static final class anim {
		public static final int slide_left_in = R.anim.slide_left_in;
		public static final int slide_left_out = R.anim.slide_left_out;
		public static final int slide_right_in = R.anim.slide_right_in;
		public static final int slide_right_out = R.anim.slide_right_out;
	}

	/**
	 * Drawable ids, the same values as in R.drawable.
	 */
	public static final class drawable {
		public static final int common_input_clear = R.drawable.common_input_clear;
		public static final int dialog_btn_bg = R.drawable.dialog_btn_bg;
	}

	/**
	 * View ids; findViewById with one of these finds the same view as with the R id, provided the
	 * inflated layout declares it. fun_btn is the id that SkinActionPopup reports for its first
	 * button.
	 */
	public static final class id {
		public static final int back_btn = R.id.back_btn;
		public static final int bottom_line = R.id.bottom_line;
		public static final int dialogMainIcon = R.id.dialogMainIcon;
		public static final int dialogText = R.id.dialogText;
		public static final int dialog_contentPanel = R.id.dialog_contentPanel;
		public static final int dialog_custom = R.id.dialog_custom;
		public static final int dialog_customPanel = R.id.dialog_customPanel;
		public static final int dialog_message = R.id.dialog_message;
		public static final int dialog_negativebutton = R.id.dialog_negativebutton;
		public static final int dialog_positivebutton = R.id.dialog_positivebutton;
		public static final int dialog_title = R.id.dialog_title;
		public static final int dialog_top = R.id.dialog_top;
		public static final int fun_btn = R.id.fun_btn;
		public static final int fun_img = R.id.fun_img;
		public static final int fun_tv = R.id.fun_tv;
		public static final int loading = R.id.loading;
		public static final int loadingText = R.id.loadingText;
		public static final int navigate_layout = R.id.navigate_layout;
		public static final int positiveBtnDivLine = R.id.positiveBtnDivLine;
		public static final int title = R.id.title;
		public static final int title_line = R.id.title_line;
	}

	/**
	 * Layout ids for inflation, identical to R.layout's.
	 */
	public static final class layout {
		public static final int custom_progress_dialog = R.layout.custom_progress_dialog;
		public static final int dialog_base = R.layout.dialog_base;
	}

	/**
	 * String ids for messages and labels; each resolves through the app's resources, so the
	 * current locale's translation is used.
	 */
	public static final class string {
		public static final int cancel = R.string.cancel;
		public static final int confirm = R.string.confirm;
		public static final int device_add_err = R.string.device_add_err;
		public static final int device_connect_err = R.string.device_connect_err;
		public static final int device_control_unautherized = R.string.device_control_unautherized;
		public static final int download_failed = R.string.download_failed;
		public static final int file_already_exists = R.string.file_already_exists;
		public static final int forbidden = R.string.forbidden;
		public static final int get_data_err = R.string.get_data_err;
		public static final int invalid_version = R.string.invalid_version;
		public static final int kickout = R.string.kickout;
		public static final int lable_conflict_error = R.string.lable_conflict_error;
		public static final int loading = R.string.loading;
		public static final int loading_error = R.string.loading_error;
		public static final int network_error = R.string.network_error;
		public static final int no_data = R.string.no_data;
		public static final int not_authenticated = R.string.not_authenticated;
		public static final int not_found = R.string.not_found;
		public static final int parse_err = R.string.parse_err;
		public static final int pause = R.string.pause;
		public static final int sdcard_full = R.string.sdcard_full;
		public static final int sdcard_not_found = R.string.sdcard_not_found;
		public static final int server_err = R.string.server_err;
		public static final int server_response_timeout = R.string.server_response_timeout;
		public static final int server_unavailable = R.string.server_unavailable;
		public static final int set_data_err = R.string.set_data_err;
		public static final int tips = R.string.tips;
		public static final int unknown_exception = R.string.unknown_exception;
		public static final int unsupport_media_type = R.string.unsupport_media_type;
		public static final int wrong_account_or_password = R.string.wrong_account_or_password;
	}

	/**
	 * Style ids, identical to R.style's, usable wherever a theme or style id is taken.
	 */
	public static final class style {
		public static final int Dialog = R.style.Dialog;
		public static final int ProgressDialog = R.style.ProgressDialog;
	}
}
