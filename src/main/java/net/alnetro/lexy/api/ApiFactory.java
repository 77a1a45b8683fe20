/*
 * Hands out one shared instance of each web API class, creating it on the first request and
 * returning that same object on every later call. The four getters are independent, and each one
 * uses only its own static field.
 */
package net.alnetro.lexy.api;

/**
 * api工厂
 */
public class ApiFactory {

    private static BaseApi baseApi;

    private static UserApi userApi;

    private static DeviceApi deviceApi;

    private static FeedbackApi feedbackApi;

    public static BaseApi getBaseApi() {
        if (baseApi == null) {
            baseApi = new BaseApi();
        }
        return baseApi;
    }

    public static UserApi getUserApi() {
        if (userApi == null) {
            userApi = new UserApi();
        }
        return userApi;
    }

    public static DeviceApi getDeviceApi() {
        if (deviceApi == null) {
            deviceApi = new DeviceApi();
        }
        return deviceApi;
    }

    public static FeedbackApi getFeedbackApi() {
        if (feedbackApi == null) {
            feedbackApi = new FeedbackApi();
        }
        return feedbackApi;
    }
}
