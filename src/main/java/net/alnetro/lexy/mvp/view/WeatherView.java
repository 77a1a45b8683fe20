/*
 * Roster list screen that also shows weather data and extra values keyed by a command string.
 */
package net.alnetro.lexy.mvp.view;

import java.util.HashMap;

import net.alnetro.lexy.bean.WeatherInfo;

public interface WeatherView extends ViewContracts.RosterListView {
    void showWeather(WeatherInfo weather);
    void showWeatherExtras(String cmd, HashMap<String, String> extras);
}
