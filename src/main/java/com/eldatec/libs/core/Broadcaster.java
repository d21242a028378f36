/*
 * Wraps a single, lazily created LocalBroadcastManager as an app-wide event bus keyed by action
 * strings. Every entry point (listen, unregister, publish and the Broadcast builder) first makes
 * sure the shared manager exists, so callers never need to call initialize beforehand. Events
 * travel as Intents. The static publish methods build one from an action and an optional Bundle,
 * while build returns a Broadcast that collects typed extras and flags before sending. A receiver
 * added with listen gets only intents whose action matches exactly, and stays registered until the
 * caller passes it to unregister.
 */
package com.eldatec.libs.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;

/**
 * Un bus de eventos ligero con el que poder difundir eventos entre objetos
 * de la aplicación.
 */
public class Broadcaster {

    /**
     * Shared by every static method. It is null until the first init, and afterwards it never
     * changes because init assigns it only while it is still null.
     */
    private static LocalBroadcastManager broadcastManager;

    /**
     * Inicializa el bus si todavía no lo está.
     */
    public static void initialize(final Context context) {
        init(context);
    }

    /**
     * Devuelve el LocalBroadcastManager subyacente (null si aún no se ha inicializado).
     */
    public static LocalBroadcastManager getBroadcastManager() {
        // Returns null until some method taking a Context has run, which is why Broadcast.publish
        // calls initialize before using it.
        return broadcastManager;
    }

    /**
     * Crea un broadcast
     *
     * @param context Contexto
     * @param action  Acción de este broadcast
     * @return Objeto builder con el que añadir extras al broadcast
     */
    public static Broadcast build(final Context context, final String action) {
        return new Broadcast(context, action);
    }


    /**
     * Synchronized so that two threads reaching the first use together cannot both see null and
     * create it twice. The Context only matters on this first call; later calls ignore it.
     */
    private static synchronized void init(final Context context) {
        if (broadcastManager == null) {
            Logger.log(Broadcaster.class, "Initializing");
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }
    }



    /**
     * Recibe eventos del bus.
     *
     * @param context  Contexto
     * @param action   La acción que se quiere escuchar.
     * @param receiver El listener de este evento.
     */
    public static void listen(final Context context, final String action, final BroadcastReceiver receiver) {
        init(context);

        Logger.log(Broadcaster.class, "Listener registered: %s:%s", receiver, action);
        // Each call adds a filter for one action, so one receiver can listen to several actions by
        // calling listen once per action.
        broadcastManager.registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Publica el evento con la acción en el bus, sin datos adjuntos.
     *
     * @param context Contexto
     * @param action  La acción del evento.
     */
    public static void publish(final Context context, final String action) {
        publish(context, action, null);
    }

    /**
     * Elimina al listener del monitor de eventos.
     *
     * @param context  Contexto
     * @param receiver El objeto que registró en un evento en el bus.
     */
    public static void unregister(final Context context, final BroadcastReceiver receiver) {
        init(context);

        Logger.log(Broadcaster.class, "Listener unregistered: %s", receiver);
        // LocalBroadcastManager drops every registration of this receiver, whatever actions it was
        // registered for.
        broadcastManager.unregisterReceiver(receiver);
    }


    /**
     * Publica el evento con la acción en el bus.
     *
     * @param context Contexto
     * @param action  Acción del evento
     * @param extras  Los datos adjuntos. Pueden ser null.
     */
    public static void publish(final Context context, final String action, @Nullable final Bundle extras) {
        init(context);

        // The Bundle's entries are added as intent extras, so receivers read them with the same
        // keys through the intent's getters.
        final Intent intent = new Intent(action);

        if (extras != null) {
            intent.putExtras(extras);
        }

        Logger.log(Broadcaster.class, "Publishing: %s", action);
        // Delivery is asynchronous: receivers run later on the main thread, not inside this call.
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Builder around one intent. Extras and flags accumulate on it, and each add method returns
     * this so calls can be chained. Nothing is sent until publish. Publishing twice sends the same
     * intent again with everything added so far.
     */
    public static class Broadcast {

        private final Context context;
        private final Intent intent;

        public Broadcast(final Context context, final String action) {
            this.context = context;
            this.intent = new Intent(action);
        }

        public Broadcast addExtra(final String key, final boolean value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public Broadcast addFlags(final int flags) {
            this.intent.addFlags(flags);
            return this;
        }

        public void publish() {
            Broadcaster.initialize(context);
            // Unlike the static publish, this path does not log the action.
            Broadcaster.getBroadcastManager().sendBroadcast(intent);
        }

        public Broadcast addExtra(final String key, final double value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public Broadcast addExtra(final String key, final int value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public Broadcast addExtra(final String key, final long value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public Broadcast addExtra(final String key, final String value) {
            this.intent.putExtra(key, value);
            return this;
        }


        public Broadcast addExtra(final String key, final Bundle value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public Broadcast addExtra(final String key, final Parcelable value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public Broadcast addExtra(final String key, final Serializable value) {
            this.intent.putExtra(key, value);
            return this;
        }

    }

}
