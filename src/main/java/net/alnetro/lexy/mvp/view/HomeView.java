/*
 * Extends the weather contract with two callbacks the presenter calls as the login state changes.
 */
package net.alnetro.lexy.mvp.view;

/**
 * Contract for the single-list home screen: login state, and the weather and roster callbacks of
 * its presenter (HomePresenter).
 */
public interface HomeView extends WeatherView {
    void showLoggedIn();
    void showLoggedOut();
}
