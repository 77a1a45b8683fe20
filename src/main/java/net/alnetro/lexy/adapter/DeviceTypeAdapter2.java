/*
 * Lists device type entries given as strings, each shown with an icon and a name resolved against
 * the device types held by AppDataManager. An entry is split on underscores: the second part is
 * parsed as a numeric type id and looked up, and a third part, if present, is appended to that
 * type's name. Entries that cannot be resolved get a default icon and their raw string as the
 * name.
 */
package net.alnetro.lexy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.view.image.AvatarOptions;
import net.alnetro.linkus.helper.view.BaseListAdapter;
import net.alnetro.linkus.helper.view.ViewHolderUtil;

/**
 * 显示设备类型列表的适配器
 */
public class DeviceTypeAdapter2 extends BaseListAdapter<String> {
    /**
     * Read once, when the adapter is constructed.
     */
    private List<DeviceType> deviceTypes = AppDataManager.getInstance().getDeviceTypes();

    public DeviceTypeAdapter2(Context context, List<String> strings) {
        super(context, strings);
    }

    @Override
    public View getItemView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.device_type_item, parent, false);
        }
        String deviceTypeStr = getItem(position);

        // Example: "x_12_B" gives three parts, so type 12 is looked up and, if found, the name
        // becomes that type's name followed by "B".
        String[] split = deviceTypeStr.split("_");
        DeviceType deviceType = null;
        // A missing or non-numeric second part throws inside this try and is caught, leaving
        // deviceType null so the defaults below apply.
        try {
            // Matches only if DeviceType.equals treats an instance built from the id alone as
            // equal to the stored one.
            int indexOf = deviceTypes.indexOf(new DeviceType(Integer
                    .valueOf(split[1])));
            if (indexOf != -1) {
                deviceType = deviceTypes.get(indexOf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView itemImg = (ImageView) ViewHolderUtil.findView(view, R.id.item_img);
        if (deviceType == null || deviceType.device_icon == null
                || deviceType.device_icon.equals("")) {
            itemImg.setImageResource(R.drawable.btn_default_normal);
        } else {
            ImageLoader imageLoader = ImageLoader
                    .getInstance();
            imageLoader.displayImage(deviceType.device_icon, itemImg,
                    AvatarOptions.getOptions());
        }

        TextView itemName = (TextView) ViewHolderUtil.findView(view, R.id.device_name);
        itemName.setMaxWidth(1000);
        String itemNameStr = deviceTypeStr;
        if (deviceType != null) {
            if (split.length > 2) {
                itemNameStr = deviceType.device_type_name + split[2];
            } else {
                itemNameStr = deviceType.device_type_name;
            }
        }

        itemName.setText(itemNameStr);

        // Hidden on every bind, including reused rows.
        ViewHolderUtil.findView(view, R.id.new_text).setVisibility(View.GONE);
        return view;
    }
}
