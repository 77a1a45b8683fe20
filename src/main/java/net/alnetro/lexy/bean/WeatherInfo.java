/*
 * Holds a city's weather as filled by FeedbackApi.getWeatherInfo, with one WeatherData per
 * forecast entry. It also has string helpers that cut display pieces out of those values.
 */
package net.alnetro.lexy.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class WeatherInfo implements Serializable {

    public ArrayList<WeatherData> weather_data;
    public String currentCity;
    public String date;
    public String pm25;

    public static class WeatherData {
        public String dayPictureUrl;
        public String nightPictureUrl;
        public String weather;
        public String wind;
        public String date;

        public String temperature;
    }

    /**
     * 截取url中最后一个"/"与最后一个"."之间的文件名
     */
    public String subWeatherPicureUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // The last slash must come before the last dot, e.g. "a/b/sunny.png" gives "sunny";
        // otherwise substring throws.
        return url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
    }

    /**
     * 截取"："之后、")"之前的部分
     */
    public String subTemperatureCur(String tempture) {
        if (TextUtils.isEmpty(tempture)) {
            return "";
        }
        // Expects a full-width colon, e.g. "周一 (实时：25℃)" gives "25℃". Without a colon, indexOf
        // returns -1 and the cut starts at index 0.
        return tempture.substring(tempture.indexOf("：") + 1, tempture.indexOf(")"));
    }

    public String subWeek(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        // Takes the first two characters, so shorter input throws.
        return date.substring(0, 2);
    }

}
