/*
 * Empty marker event with no fields, so its type alone carries the message.
 */
package net.alnetro.lexy.bean.event;

public class RosterMove {
}
