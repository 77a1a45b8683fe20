/*
 * Drives a RecyclerView of one group's devices as cards, each showing the name, PM2.5 reading,
 * mode, power, wind speed, an error line and a red or green filter dot. setRosterItems loads and
 * sorts the list. applyStatus, setErrorMsg and setDisplayName then find a device by its jid,
 * change fields on that RosterItemDB and refresh only its row. applyStatus turns raw status codes
 * into the display strings that bindItem reads, such as "开"/"关" for power, which also select the
 * grey or blue backgrounds. Filter readings sit in fixed slots of resideTimes, and any reading at
 * or below 0.1 turns the dot red.
 */
package net.alnetro.lexy.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.lexy.store.PmColorMapper;
import net.alnetro.lexy.store.TextUtil;

public class GroupRosterAdapter extends RecyclerView.Adapter<GroupRosterAdapter.ViewHolder>{
    private Context context;
    private List<RosterItemDB> rosterItems=new ArrayList<>();
    public GroupRosterAdapter(Context context) {
        this.context=context;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Payload-carrying notifyItemChanged calls still land here, because only the two-argument
        // bind is overridden, so each refresh rebinds the whole card.
        bindItem(holder, position);
    }

    @Override
    public GroupRosterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return rosterItems.size()>0?rosterItems.size():0;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int itemType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.library_item, parent,
                false));
    }

    /**
     * The list is kept by reference and sorted in place, so the caller's own list is reordered by
     * RosterItemDB's natural order and later changes to it affect this adapter.
     */
    public void setRosterItems(List<RosterItemDB> rosterItems){
        this.rosterItems=rosterItems;
        Collections.sort(this.rosterItems);
        notifyDataSetChanged();
    }

    public void setErrorMsg(String deviceJid,String errorMsg){
        if (deviceJid!=null){
            // The lookup key carries only the jid, so a match relies on RosterItemDB's equals; an
            // unknown jid gives -1 and nothing changes.
            int position=rosterItems.indexOf(new RosterItemDB(deviceJid));
            if (position!=-1&&position<rosterItems.size()){
                RosterItemDB rosterItemDB=rosterItems.get(position);
                rosterItemDB.errorMsg=errorMsg;
                notifyItemChanged(position, rosterItemDB);
            }
        }
    }

    public void bindItem(ViewHolder holder, int position) {
        int pos = position;
        Log.d("groupadapter","position:"+pos+" size:"+rosterItems.size());
        RosterItemDB rosterItemDB = rosterItems.get(pos);
        // 设置设备名称
        holder.nameText.setText(rosterItemDB.displayName);

        // The pm, mode, power and windSpeed values shown here are the display strings that
        // applyStatus has already converted.
        holder.pmText.setText(formatPm(rosterItemDB.pm));

        //设置模式
        holder.modelText.setText(rosterItemDB.mode);

        holder.switchText.setText(rosterItemDB.power);
        // power is compared with the exact string "关" set by applyStatus; any other value,
        // including "开", picks the blue style.
        holder.switchText.setBackgroundResource(getCircleBackground(rosterItemDB.power));

        holder.windSpeedText.setText(rosterItemDB.windSpeed);
        holder.windSpeedText.setBackgroundResource(getOvalBackground(rosterItemDB.power));

        //设置错误信息
        String errorText=getErrorText(rosterItemDB);
        holder.errorText.setText(errorText);

        //设置滤网颜色
        Drawable drawableRight;
        // One filter reading at or below 0.1 is enough to turn the dot red.
        if (hasLowReading(rosterItemDB.resideTimes)){
            drawableRight=context.getResources().getDrawable(R.drawable.shape_circle_red);
        }else{
            drawableRight=context.getResources().getDrawable(R.drawable.shape_circle_green);
        }
        drawableRight.setBounds(0,0,drawableRight.getMinimumWidth(),drawableRight.getMinimumHeight());
        holder.filterText.setCompoundDrawables(null,null,drawableRight,null);

    }

    private String getErrorText(RosterItemDB rosterItemDB){
        String errorText="";
        Log.d("rosteradapter",rosterItemDB.displayName+" :"+rosterItemDB.errorMsg);
        // Read-only access wins over a stored error message: such a device always shows the
        // unauthorized text, and a device with neither shows an empty line.
        if (rosterItemDB.isAuthRead()){
            //只读
            errorText=context.getResources().getString(R.string.device_control_unautherized);
        }else if (rosterItemDB.errorMsg!=null){
            //错误信息
            errorText=rosterItemDB.errorMsg;
        }
        return errorText;
    }

    private int getOvalBackground(String power){
        if (power.equals("关")){
            return R.drawable.shape_oval_gray;
        }else{
            return R.drawable.shape_oval_blue;
        }
    }

    private int getCircleBackground(String power){
        if (power.equals("关")){
            return R.drawable.shape_circle_gray;
        }else{
            return R.drawable.shape_circle_blue;
        }
    }

    private boolean hasLowReading(List<String> resideTimes){
        // A null or empty list counts as no low reading, so the dot stays green.
        if (resideTimes==null||resideTimes.size()==0){
            return false;
        }
        for (String resideTime:resideTimes){
            // The isNumeric check runs before parsing, so a non-numeric or null entry is skipped.
            if (TextUtil.isNumeric(resideTime)&&Double.valueOf(resideTime)<=0.1){
                return true;
            }
        }
        return false;
    }

    /**
     * 根据PM2.5值设置显示内容以及颜色
     */
    private Spanned formatPm(String pm) {
        Log.d("group","pm2.5:"+pm);
        StringBuilder sb = new StringBuilder();
        Spanned spannable;
        // Non-numeric input, such as a missing reading, shows a grey "000" placeholder.
        if (!TextUtil.isNumeric(pm)) {
            spannable = Html.fromHtml(sb.append("<font color=\"")
                    .append("#d0d4e7").append("\">").append("000")
                    .append("</font>").toString());
        } else {
            String color = PmColorMapper.getPm25Color(Integer.valueOf(pm));
            Log.d("group","color:"+color);
            Integer integer = Integer.valueOf(pm);
            Log.d("group","integer:"+integer);
            // Pads to three digits, with the padding in grey and the value in its PM2.5 colour: 7
            // becomes grey "00" plus coloured "7", and 42 becomes grey "0" plus coloured "42". For
            // example, 1234 is shown as 999.
            if (integer < 100) {
                if (integer < 10) {
                    sb.append("<font color=\"").append("#d0d4e7").append("\">")
                            .append("00").append("</font>")
                            .append("<font color=\"").append(color).append("\">")
                            .append(integer).append("</font>");
                } else {
                    sb.append("<font color=\"").append("#d0d4e7").append("\">")
                            .append("0").append("</font>")
                            .append("<font color=\"").append(color).append("\">")
                            .append(integer).append("</font>");
                }
            } else {
                // Values of 100 or more are shown in their colour, capped at 999, so the field never
                // needs more than three digits.
                Integer showPm = integer > 999 ? 999 : integer;
                sb.append("<font color=\"").append(color).append("\">")
                        .append(showPm).append("</font>");

            }
            Log.d("group","sb:"+sb.toString());
            spannable = Html.fromHtml(sb.toString());
        }
        return spannable;
    }

    public void setDisplayName(String deviceJid,String displayName){
        if (deviceJid!=null){
            int position=rosterItems.indexOf(new RosterItemDB(deviceJid));
            // As in setErrorMsg, this changes the item inside the list and refreshes only its row.
            if (position!=-1&&position<rosterItems.size()){
                RosterItemDB rosterItemDB=rosterItems.get(position);
                rosterItemDB.displayName=displayName;
                notifyItemChanged(position, rosterItemDB);
            }
        }
    }

    public void applyStatus(String deviceJid, HashMap<String,String> status){
        // A null jid or status map, an unknown jid, or a device that is not an air purifier 2
        // leaves the list untouched and triggers no refresh.
        if (deviceJid==null||status==null){
            return;
        }
        int position=rosterItems.indexOf(new RosterItemDB(deviceJid));
        Log.d("groupadapter","position:"+position);
        Log.d("groupadapter","values:"+status.toString());
        if (position!=-1&&position<rosterItems.size()){

            RosterItemDB rosterItemDB=rosterItems.get(position);
            if (rosterItemDB.isAirPurifier2Device()){
                //需要更新的各项指标
                if (status.containsKey(DeviceKeys.AIR_PURIFIER_PM25_KEY)){
                    rosterItemDB.pm=status.get(DeviceKeys.AIR_PURIFIER_PM25_KEY);
                }
                if (status.containsKey(DeviceKeys.AIR_PURIFIER_POWER_KEY)){
                    // Only the code "1" means on; any other value is stored as "关" and shows the
                    // grey styles.
                    rosterItemDB.power=status.get(DeviceKeys.AIR_PURIFIER_POWER_KEY).equals("1")?"开":"关";
                }
                if (status.containsKey(DeviceKeys.AIR_PURIFIER_MODE_KEY)){
                    String modeValue=status.get(DeviceKeys.AIR_PURIFIER_MODE_KEY);
                    String modeText=getModeText(modeValue);
                    rosterItemDB.mode=modeText;
                }
                if (status.containsKey(DeviceKeys.AIR_PURIFIER_SPEED_KEY)){
                    String windSpeedValue=status.get(DeviceKeys.AIR_PURIFIER_SPEED_KEY);
                    String windSpeedText=getWindSpeedText(windSpeedValue);
                    rosterItemDB.windSpeed=windSpeedText;
                }
                //滤网相关信息
                if (status.containsKey(DeviceKeys.AIR_PURIFIER_FILTER1_TIME_KEY)){
                    String filterTime= status.get(DeviceKeys.AIR_PURIFIER_FILTER1_TIME_KEY);
                    // Each filter keeps one slot (filter 1 first, filter 2 second), so a new
                    // reading replaces that filter's earlier one and only current readings count
                    // toward the red indicator.
                    setReading(rosterItemDB.resideTimes, 0, filterTime);
                }
                if (status.containsKey(DeviceKeys.AIR_PURIFIER_FILTER2_TIME_KEY)){
                    String filterTime= status.get(DeviceKeys.AIR_PURIFIER_FILTER2_TIME_KEY);
                    setReading(rosterItemDB.resideTimes, 1, filterTime);
                }
                notifyItemChanged(position);
            }
        }
    }

    private static void setReading(List<String> readings, int slot, String value){
        // Pads with nulls up to the slot so set never goes out of range: an empty list with slot 1
        // becomes [null, value]. The list must not be null.
        while (readings.size()<=slot){
            readings.add(null);
        }
        readings.set(slot, value);
    }

    private String getModeText(String modeValue){
        String modeTxt;
        switch (modeValue){
            case "1":
                //智能
                modeTxt="智能模式";
                break;
            case "2":
                modeTxt="极速模式";
                break;
            case "3":
                modeTxt="静音模式";
                break;
            case "4":
                modeTxt="手动模式";
                break;
            // Any code other than "1" to "4" shows the standby text.
            default:
                modeTxt="待机状态";
                break;

        }
        return modeTxt;
    }

    private String getWindSpeedText(String windSpeedValue){
        // Codes outside 1 to 5 keep this default and display as low speed.
        String windSpeedTxt="风速-低";
        switch (windSpeedValue){
            //电机的三个档位：弱、中、强
            case "1":
            case "2":
                windSpeedTxt="风速-低";
                break;
            case "3":
                windSpeedTxt="风速-中";
                break;
            case "4":
            case "5":
                windSpeedTxt="风速-高";
                break;
        }
        return windSpeedTxt;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView positionText;// 序号

        TextView nameText;// 设备名称

        TextView pmText;// 室内指数
        TextView modelText;//模式
        TextView switchText;//开关状态
        TextView windSpeedText;//风速
        TextView filterText;//滤网
        TextView errorText;

        CardView cardView;

        ViewHolder(View view) {
            super(view);
            positionText = (TextView) view.findViewById(R.id.tv_position);
            nameText = (TextView) view.findViewById(R.id.tv_name);
            pmText = (TextView) view.findViewById(R.id.tv_pm);
            modelText= (TextView) view.findViewById(R.id.tv_model);
            switchText= (TextView) view.findViewById(R.id.tv_switch);
            windSpeedText= (TextView) view.findViewById(R.id.tv_wind_speed);
            filterText= (TextView) view.findViewById(R.id.tv_filter);
            errorText= (TextView) view.findViewById(R.id.tv_error);

            cardView= (CardView) view.findViewById(R.id.cardView);
            // setMargins takes pixels, so cards get a 15-pixel margin on all sides on API 20 and
            // above, and none below it.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (Build.VERSION.SDK_INT>=20){
                //API 20及以上
                lp.setMargins(15,15,15,15);
            }else{
                lp.setMargins(0,0,0,0);
            }
            cardView.setLayoutParams(lp);
        }
    }
}
