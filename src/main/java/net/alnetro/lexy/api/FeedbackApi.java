/*
 * Sends feedback with an optional screenshot, looks up weather for a city, and records onboarding
 * results. Feedback goes out as a multipart form through openUrl. The other two calls post JSON
 * bodies through postJson with the base parameters. The weather reply is mapped key by key into
 * WeatherInfo rather than through JsonHelper.
 */
package net.alnetro.lexy.api;

import java.io.File;
import java.util.ArrayList;

import net.alnetro.lexy.bean.OnboardingResult;
import net.alnetro.lexy.bean.WeatherInfo;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * web 反馈接口
 */
public class FeedbackApi extends BaseApi {

    public final static String FEEDBACK_PATH = baseUrl + "/feedback/";
    public final static String ONBOARDING_LOG_PATH = baseUrl + "/onboardinglog/";

    public boolean submitFeedback(String appName, String appVersion, String mobileModel, String mobileOs, String username, String content, String email, File attachment) throws LinkusException {
        // Each text field becomes a form part under the exact name shown, including the mixed-case
        // AppName. The method returns true whenever openUrl does not throw.
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM) // add parameters
                .addFormDataPart("AppName", appName)
                .addFormDataPart("appversion", appVersion)
                .addFormDataPart("mobilemodel", mobileModel)
                .addFormDataPart("mobileos", mobileOs)
                .addFormDataPart("username", username)
                .addFormDataPart("content", content)
                .addFormDataPart("email", email);
        // add file
        if (attachment != null) {
            // The attachment is labelled image/png whatever its real format, and it is sent under
            // the part name snapshot with its own file name.
            multipartBodyBuilder.addFormDataPart("snapshot", attachment.getName(), RequestBody.create(MediaType.parse("image/png"), attachment));
        }
        MultipartBody requestBody = multipartBodyBuilder.build();

        RequestParameters params = HttpManagerImpl.getBaseParamter();
        HttpManagerImpl.getInstance().openUrl(FEEDBACK_PATH + "add", "POST", params, requestBody, false);
        return true;
    }

    /**
     * Every listed key must be present, both at the top level and in each weather_data entry. A
     * missing key or a non-object reply surfaces as LinkusException -1003, and no partial
     * WeatherInfo is returned.
     */
    public WeatherInfo getWeatherInfo(String city) throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();

        String data = "{\"city\":\"" + city + "\"}";
        String weatherString = HttpManagerImpl.getInstance().postJson(baseUrl+ "/weather/get", params, data);
        try {
            JSONObject json = new JSONObject(weatherString);
            WeatherInfo weatherInfo = new WeatherInfo();
            weatherInfo.currentCity = json.getString("currentCity");
            weatherInfo.date = json.getString("date");
            weatherInfo.pm25 = json.getString("pm25");
            JSONArray array = json.getJSONArray("weather_data");
            ArrayList<WeatherInfo.WeatherData> list = new ArrayList<>();
            // Forecast entries keep the order the server sent them in.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                WeatherInfo.WeatherData data1 = new WeatherInfo.WeatherData();
                data1.date = object.getString("date");
                data1.dayPictureUrl = object.getString("dayPictureUrl");
                data1.nightPictureUrl = object.getString("nightPictureUrl");
                data1.weather = object.getString("weather");
                data1.wind = object.getString("wind");
                data1.temperature = object.getString("temperature");
                list.add(data1);
            }
            weatherInfo.weather_data = list;
            return weatherInfo;
        } catch (JSONException e) {
            throw new LinkusException(-1003);
        }
    }

    /**
     * Posts the result bean serialized by JsonHelper and ignores the reply.
     */
    public void addOnboardingLog(OnboardingResult result) throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();
        String data = JsonHelper.toJson(result);
        HttpManagerImpl.getInstance().postJson(ONBOARDING_LOG_PATH + "add", params, data);
    }
}
