/*
 * Second singleton front for the same stream: post forwards each event unchanged to EventBus, so
 * both names reach the same observers.
 */
package net.alnetro.lexy.event;

/**
 * Posts into the EventBus stream, so EventBus observers receive what is posted here.
 */
public class RxBus {

    private static final RxBus instance = new RxBus();

    public static RxBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        EventBus.getInstance().post(event);
    }
}
