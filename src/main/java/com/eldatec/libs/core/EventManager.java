/*
 * Keeps one app-wide ordered set of EventListener objects and hands each fired event to them one
 * by one on the main thread. fire only schedules the delivery, so it returns before any listener
 * runs. Registration order decides who sees an event first, and the first listener that returns
 * true stops the others from seeing it. Listeners are never removed automatically; callers must
 * unregister them.
 */
package com.eldatec.libs.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sistema simple de eventos. Los eventos se entregan a los oyentes
 * en el hilo principal.
 */
public class EventManager {

    private static final EventManager instance = new EventManager();
    /**
     * LinkedHashSet keeps registration order and ignores a second register of the same listener.
     */
    private final Set<EventListener> listeners = new LinkedHashSet<EventListener>();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Obtiene la instancia singleton de este objeto.
     */
    public static EventManager get() {
        return instance;
    }

    /**
     * Lanza un evento al sistema; se propaga a los oyentes hasta que uno lo consuma.
     */
    public void fire(final Object event) {
        Logger.log(this, "Firing event: %s", event);
        if (event == null) {
            return;
        }

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dispatch runs over a copy, so listeners can register or unregister during
                // delivery without breaking the loop; their changes apply from the next event.
                final List<EventListener> listeners;
                synchronized (EventManager.this) {
                    listeners = new ArrayList<EventListener>(EventManager.this.listeners);
                }
                for (EventListener listener : listeners) {
                    try {
                        if (listener.onEventReceived(event)) {
                            Logger.log(this, "Event listener %s consumed event %s", listener, event);
                            break;
                        }
                    } catch (Exception e) {
                        // A throwing listener is logged and skipped, and the event continues to
                        // the next listener.
                        Logger.warn(this, "Event listener threw exception", e);
                    }
                }
            }
        });
    }

    /**
     * Registra un nuevo listener.
     * Tenga en cuenta que siempre debe liberarse el objeto manualmente.
     */
    public synchronized void register(final EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Para de escuchar al objeto.
     */
    public synchronized void unregister(final EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Elimina los listeners cuya clase concreta sea la indicada,
     * no los de sus subtipos.
     */
    public synchronized void unregister(final Class<?> clazz) {
        Iterator<EventListener> it = listeners.iterator();

        while (it.hasNext()) {
            // The comparison is on the exact class, so instances of a subclass of clazz stay
            // registered.
            if (clazz.equals(it.next().getClass())) {
                it.remove();
            }
        }
    }

}
