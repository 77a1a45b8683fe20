/*
 * Lazily created singleton that picks an avatar source for a roster item. devicetype 0 loads
 * avatarUrl directly. Any other value goes through the device path, which falls back to an icon
 * for the item's device type and then to a default drawable. Fallback image changes are posted to
 * a Handler rather than set inline. The device type list is fetched from AppDataManager on first
 * need and cached for the life of the singleton.
 */
package net.alnetro.lexy.view.avatar;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.view.image.AvatarOptions;

public class AvatarLoader{

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile AvatarLoader instance= null;

	private ArrayList<DeviceType> deviceTypes;
	/**
	 * Bound to the Looper of the thread that first calls getInstance, so all posted image updates
	 * run on that thread, and that thread must have a Looper.
	 */
	private Handler handler;
	private AvatarLoader(){
		handler= new Handler();
	}

	public static AvatarLoader getInstance(){

		if (instance == null) {
			synchronized (AvatarLoader.class) {
				if (instance == null)
					instance = new AvatarLoader();
			}
		}
		return instance;
	}

	public void loadAvatar(RosterItemDB item, ImageView view){

		// devicetype 0 uses URL options with no fallback; any other value uses the device path.
		if(item.devicetype == 0){
			displayAvatarUrl(item.avatarUrl, view);
		}else{
			loadDeviceAvatar(item, view);
		}

	}

	/**
	 * An empty avatarUrl, or a failed load, shows img_vehicular instead.
	 */
	public void loadAvatarWithFallback(final RosterItemDB db, final ImageView imageView){

		if(TextUtils.isEmpty(db.avatarUrl)){
			handler.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageResource(R.drawable.img_vehicular);
				}
			});
		}else{
			ImageLoader.getInstance().displayImage(db.avatarUrl, imageView, AvatarOptions.getAvatarOptions(), new SimpleImageLoadingListener(){
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageResource(R.drawable.img_vehicular);
						}
					});
				}
			});
		}
	}

	public void displayAvatarUrl(String url, ImageView imageView){
		ImageLoader.getInstance().displayImage(url, imageView, AvatarOptions.getUrlOptions());
	}

	/**
	 * Three cases: an empty URL goes straight to the type icon; a BLE device with a URL uses
	 * loadAvatarWithFallback; any other device loads the URL with device options and falls back to
	 * the type icon on failure.
	 */
	public void loadDeviceAvatar(final RosterItemDB db, final ImageView imageView){
		if(TextUtils.isEmpty(db.avatarUrl)){
			loadDeviceTypeIcon(db, imageView);
		}else{

			if(db.isBLEDevice()){
				loadAvatarWithFallback(db,imageView);
			}else{

				ImageLoader.getInstance().displayImage(db.avatarUrl, imageView, AvatarOptions.getDeviceOptions(), new SimpleImageLoadingListener(){
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						loadDeviceTypeIcon(db, imageView);
					}	
				});
			}
		}
	}

	private void loadDeviceTypeIcon(final RosterItemDB db, final ImageView imageView){
		// Fetched once and cached. If the fetch returns null, the next call tries again.
		if(deviceTypes == null){
			deviceTypes = AppDataManager.getInstance().getDeviceTypes();
		}
		if(deviceTypes!=null){
			for (final DeviceType deviceType : deviceTypes) {

				// The first type whose id matches and whose icon is non-null wins. A match with a
				// null icon keeps scanning, and if nothing qualifies the default
				// btn_default_normal drawable is shown.
				if(deviceType.device_type == db.devicetype){
					if(deviceType.device_icon != null){
						handler.post(new Runnable() {

							@Override
							public void run() {
								ImageLoader.getInstance().displayImage(deviceType.device_icon, imageView, AvatarOptions.getDeviceOptions());
							}
						});
						return;
					}
				}
			}
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				imageView.setImageResource(R.drawable.btn_default_normal);
			}
		});
	}

}
