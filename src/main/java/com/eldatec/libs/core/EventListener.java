/*
 * A listener registered with EventManager. It is handed each fired event on the main thread, and
 * returning true consumes the event, so later listeners do not see it.
 */
package com.eldatec.libs.core;

/**
 * Oyente de eventos del {@link EventManager}.
 */
public interface EventListener {

    /**
     * Recibe un evento. Devuelve true si lo consume.
     */
    boolean onEventReceived(Object event);

}
