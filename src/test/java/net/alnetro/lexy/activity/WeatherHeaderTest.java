package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.WeatherInfo;
import net.alnetro.lexy.mvp.presenter.HomePresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J11: the home header shows the weather of the city the location gives. AMap's location needs
 * its location service and the location permissions, which this host lacks: the location reports
 * its error and the weather part is run with a city.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WeatherHeaderTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void theHeaderShowsTheWeatherOfTheCity() throws Exception {
        final HomeTabActivity home = Host.home();
        final TextView city = (TextView) home.findViewById(R.id.city_text);
        // the location failed (no permission, no location service): no city, the header stays empty
        assertEquals("", city.getText().toString());

        // a city whose weather today is not the one the layout's placeholder icon shows
        String name = null, picture = null;
        for (String candidate : new String[] {"上海", "北京", "广州", "成都", "西安"}) {
            WeatherInfo weather = ApiFactory.getFeedbackApi().getWeatherInfo(candidate);
            picture = weather.subWeatherPicureUrl(weather.weather_data.get(0).dayPictureUrl);
            name = candidate;
            if (!"qing".equals(picture)) {
                break;
            }
        }
        final String cityName = name;
        ((HomePresenter) home.presenter).loadWeather(cityName);
        Host.waitFor(() -> cityName.equals(city.getText().toString()));
        assertTrue(text(home, R.id.pm25_cur_text).matches("\\d+"));
        assertTrue(text(home, R.id.temperature_cur_text).matches("-?\\d+℃"));
        assertTrue(text(home, R.id.temperature_day_text).matches("-?\\d+ ~ -?\\d+℃"));
        assertTrue(text(home, R.id.weather_text).length() > 0);
        int icon = shadowOf(((ImageView) home.findViewById(R.id.weather_icon)).getDrawable()).getCreatedFromResId();
        assertEquals(picture, home.getResources().getResourceEntryName(icon));
    }

    private static String text(HomeTabActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
