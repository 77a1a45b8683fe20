package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.bean.WeatherInfo;
import net.alnetro.lexy.mvp.base.BaseView;

/**
 * Contract for the single-list home screen: login state and weather.
 */
public interface HomeView extends BaseView {
    void showLoggedIn();
    void showLoggedOut();
    void showWeather(WeatherInfo weatherInfo);
}
