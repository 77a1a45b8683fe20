package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.WeatherInfo;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J11: the home header shows the weather of the city the phone is in, as AMap's location client
 * gives it (its stand-in hands the city Host puts the phone in). The home screen locates when it
 * starts and when the app logs in again; the first weather shown stops the location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WeatherHeaderTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void theHeaderShowsTheWeatherOfTheCityThePhoneIsIn() throws Exception {
        Host.locateIn("上海");
        HomeTabActivity home = Host.home();
        assertWeather(home, "上海");

        // the phone taken to a city whose weather today has another icon, its connection lost on
        // the way and back: the app logs in again
        String other = null;
        for (String candidate : new String[] {"北京", "广州", "成都", "西安", "杭州"}) {
            if (!picture(candidate).equals(picture("上海"))) {
                other = candidate;
                break;
            }
        }
        Host.locateIn(other);
        Cloud.current().xmpp.closeSessions();
        Host.waitFor(() -> !ManagerFactory.getConnectionManager().isLogin());
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertWeather(home, other);

        // a picture the app has no icon for, or none, leaves the icon as it is
        for (String url : new String[] {"/files/weather/day/shachenbao.png", null}) {
            WeatherInfo weather = ApiFactory.getFeedbackApi().getWeatherInfo(other);
            weather.weather_data.get(0).dayPictureUrl = url;
            home.showWeather(weather);
            assertEquals(picture(other), home.getResources().getResourceEntryName(icon(home)));
        }
    }

    private static void assertWeather(HomeTabActivity home, String city) throws Exception {
        Host.waitFor(() -> city.equals(text(home, R.id.city_text)));
        assertTrue(text(home, R.id.pm25_cur_text).matches("\\d+"));
        assertTrue(text(home, R.id.temperature_cur_text).matches("-?\\d+℃"));
        assertTrue(text(home, R.id.temperature_day_text).matches("-?\\d+ ~ -?\\d+℃"));
        assertTrue(text(home, R.id.weather_text).length() > 0);
        assertEquals(picture(city), home.getResources().getResourceEntryName(icon(home)));
    }

    private static int icon(HomeTabActivity home) {
        return shadowOf(((ImageView) home.findViewById(R.id.weather_icon)).getDrawable()).getCreatedFromResId();
    }

    /** The icon of the city's weather today, as the weather service names it. */
    private static String picture(String city) throws Exception {
        WeatherInfo weather = ApiFactory.getFeedbackApi().getWeatherInfo(city);
        return weather.subWeatherPicureUrl(weather.weather_data.get(0).dayPictureUrl);
    }

    private static String text(HomeTabActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
