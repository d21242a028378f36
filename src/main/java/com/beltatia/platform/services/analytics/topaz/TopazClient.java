/*
 * Static facade that forwards analytics calls (open, close, event and screen tags, customer data,
 * uploads) to one shared LocalyticsSession. init stores the application context and posts the
 * session's creation, followed by open(), onto the main thread. Every public call that finds no
 * session yet posts its work onto that same queue and checks the session again there, so a call
 * made before creation runs after it in posting order, or does nothing if no session exists by
 * then. Calls made once the session exists run directly on the caller's thread. Alongside this,
 * open and close start and stop a play-time tracker and an upload scheduler, and tag and upload
 * calls report to that scheduler.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.beltatia.platform.services.analytics.OnSessionCloseListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TopazClient {

    /**
     * Zero, used as the customerValueLow passed by the tagEvent overloads that omit it.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Written only inside a main-thread runnable under the class lock; read without the lock by
     * the public methods, which treat null as meaning the queued creation has not run yet.
     * Volatile, so those reads on other threads see the written session.
     */
    private static volatile LocalyticsSession session;
    private static SessionHeaderCreator sessionHeaderCreator;
    private static Context appContext;
    /**
     * Single thread executorService to avoid concurrent upload.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);
    /**
     * Bound to the main looper, so posted runnables run on the main thread in the order they were
     * posted.
     */
    private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    // Queued calls run on the main thread, serialized on the class lock.
    private static void addToUiThreadQueue(final Runnable runnable) {
        uiThreadHandler.post(() -> {
            // The class lock also excludes the synchronized tracker initializer while a queued
            // call runs.
            synchronized (TopazClient.class) {
                runnable.run();
            }
        });
    }

    /**
     * Initializes the SDK as a single activity application.
     * <p>
     * Call before {@link TopazClient#open()}. This is equivalent to calling the other overload with
     * isSingleActivityApp set to true.
     *
     * @param context               context.
     * @param platform              supported platforms.
     * @param isDebug               whether the session runs in debug mode.
     * @param appKey                app key.
     * @param isReinstall           whether this install is a reinstall.
     * @param sessionCloseListener  listener.
     * @param topazIdentification   identifiers of the install.
     */
    public static void init(
            Context context,
            SupportedPlatforms platform,
            boolean isDebug,
            String appKey,
            boolean isReinstall,
            OnSessionCloseListener sessionCloseListener,
            TopazIdentification topazIdentification) {
        init(context, true, platform, isDebug, appKey, isReinstall, sessionCloseListener, topazIdentification);
    }

    /**
     * Initializes the SDK.
     * <p>
     * Call before {@link TopazClient#open()}. Does nothing if a session already exists.
     *
     * @param context               context.
     * @param isSingleActivityApp   whether the application has a single activity.
     * @param platform              supported platforms.
     * @param isDebug               whether the session runs in debug mode.
     * @param appKey                app key.
     * @param isReinstall           whether this install is a reinstall.
     * @param sessionCloseListener  listener.
     * @param topazIdentification   identifiers of the install.
     */
    public static void init(
            Context context,
            boolean isSingleActivityApp,
            SupportedPlatforms platform,
            boolean isDebug,
            String appKey,
            boolean isReinstall,
            OnSessionCloseListener sessionCloseListener,
            TopazIdentification topazIdentification) {
        // Only a session that already exists makes this return; the session itself is created
        // later on the main thread.
        if (TopazClient.session != null) {
            return;
        }
        // Kept as the application context so the static field does not hold on to the caller's
        // Activity; the queued runnable reads this field, not the parameter.
        appContext = context.getApplicationContext();
        // Creation is deferred to the main thread, so session is still null when init returns and
        // isInitialized reports false until this runs.
        addToUiThreadQueue(() -> {
            TopazClient.session = new LocalyticsSession(
                    appContext,
                    appKey,
                    platform,
                    isDebug,
                    isReinstall,
                    sessionCloseListener,
                    topazIdentification);
            TopazClient.session.setIsSingleActivityApp(isSingleActivityApp);
            // Opens the new session at once; since session is now set, open runs openSessionBody
            // directly and starts the tracker and scheduler timers.
            TopazClient.open();
        });

        // Assigned before the posted runnable can run, so the open() inside it finds a scheduler.
        scheduler = new SessionUploadScheduler();
        initializeTopazTotalTimePlayedTracker(context);
    }

    /**
     * Shared by every init; started by open and stopped by close.
     */
    private static TopazTotalTimePlayedTracker timePlayedTracker;

    // The tracker is created only once.
    private static synchronized void initializeTopazTotalTimePlayedTracker(Context context){
        if(timePlayedTracker == null){
            timePlayedTracker = new TopazTotalTimePlayedTracker(context);
        }
    }

    /**
     * Opens a session.
     */
    public static void open() {
        open(null);
    }

    /**
     * Opens a session.
     *
     * @param tags list of tags.
     */
    public static void open(final List<String> tags) {
        // With no session yet, the body is queued on the main thread behind any pending creation
        // and checks again there, doing nothing if the session is still missing.
        if (TopazClient.session == null) {
            addToUiThreadQueue(() -> {
                if (TopazClient.session != null) {
                    openSessionBody(tags);
                }
            });
        } else {
            openSessionBody(tags);
        }

        // The timers start on the calling thread at once, even when the session call itself was
        // queued.
        timePlayedTracker.startTimer();
        scheduler.startTimer();
    }

    /**
     * Closes the session.
     */
    public static void close() {
        close(null);
    }

    /**
     * Closes the session.
     *
     * @param tags list of tags.
     */
    public static void close(final List<String> tags) {
        // Same deferral as open: queued behind any pending creation and skipped if no session
        // exists by then.
        if (TopazClient.session == null) {
            addToUiThreadQueue(() -> {
                if (TopazClient.session != null) {
                    closeSessionBody(tags);
                }
            });
        } else {
            closeSessionBody(tags);
        }

        // Stopped at once, whether or not the session close was queued.
        timePlayedTracker.stopTimer();
        scheduler.stopTimer();
    }

    /**
     * Tag an Event to the Session.
     *
     * @param event is name of event.
     */
    public static void tagEvent(String event) {
        tagEvent(event, null);
    }

    /**
     * Tag an Event to the Session.
     *
     * @param event      is name of event.
     * @param attributes is collection of key value pair.
     */
    public static void tagEvent(String event, Map<String, String> attributes) {
        tagEvent(event, attributes, null);
    }

    /**
     * Tag an Event to the Session.
     *
     * @param event         is name of event.
     * @param attributes    is collection of key value pair.
     * @param customerValue list passed along with the event.
     */
    public static void tagEvent(String event, Map<String, String> attributes, List<String> customerValue) {
        tagEvent(event, attributes, customerValue, DEFAULT_VALUE);
    }

    /**
     * Tag an Event to the Session.
     *
     * @param event            is name of event.
     * @param attributes       is collection of key value pair.
     * @param customerValue    list passed along with the event.
     * @param customerValueLow numeric value passed along with the event.
     */
    public static void tagEvent(String event, Map<String, String> attributes, List<String> customerValue, long customerValueLow) {
        // Same deferral pattern as open; customerValue and customerValueLow go to the session
        // unchanged.
        if (TopazClient.session == null) {
            addToUiThreadQueue(() -> {
                if (TopazClient.session != null) {
                    tagEventBody(event, attributes, customerValue, customerValueLow);
                }
            });
        } else {
            tagEventBody(event, attributes, customerValue, customerValueLow);
        }

        // Counted even when the tag itself was queued or later skipped; the null check covers
        // calls made before init has created the scheduler.
        if (scheduler != null) {
            scheduler.trackTagEvent();
        }
    }

    private static void tagEventBody(String event, Map<String, String> attributes, List<String> customerValue, long customerValueLow) {
        TopazClient.session.tagEvent(event, attributes, customerValue, customerValueLow);
    }

    /**
     * Created by init; null until init has been called.
     */
    private static SessionUploadScheduler scheduler;

    /**
     * Tags the current screen.
     *
     * @param screen is name of the screen.
     */
    public static void tagScreen(String screen) {
        if (TopazClient.session == null) {
            addToUiThreadQueue(() -> {
                if (TopazClient.session != null) {
                    tagScreenBody(screen);
                }
            });
        } else {
            tagScreenBody(screen);
        }

        // As in tagEvent, screen tags count toward the scheduler's tag tracking.
        if (scheduler != null) {
            scheduler.trackTagEvent();
        }
    }

    private static void tagScreenBody(String screen) {
        TopazClient.session.tagScreen(screen);
    }

    /**
     * Set or update Attribute name/value pair on the current remote user.
     *
     * @param name  is name of the attribute.
     * @param value is value to attribute.
     */
    public static void setValueForIdentifier(String name, String value) {
        // Same main-thread deferral as the other session calls; the pair is handed to
        // setCustomerData.
        if (TopazClient.session == null) {
            addToUiThreadQueue(() -> {
                if (TopazClient.session != null) {
                    setSessionValueBody(name, value);
                }
            });
        } else {
            setSessionValueBody(name, value);
        }
    }

    private static void setSessionValueBody(String name, String value) {
        TopazClient.session.setCustomerData(name, value);
    }

    /**
     * True only once the queued creation from init has run, not as soon as init returns.
     */
    public static boolean isInitialized() {
        return session != null;
    }

    private static void openSessionBody(List<String> tags) {
        TopazClient.session.open(tags);
    }

    private static void closeSessionBody(List<String> tags) {
        TopazClient.session.close(tags);
    }

    /**
     * Only stored here and handed back by getSessionHeaderCreator; it can be set before or after
     * init.
     */
    public static void setSessionHeaderCreator(SessionHeaderCreator sessionHeaderCreator) {
        TopazClient.sessionHeaderCreator = sessionHeaderCreator;
    }

    public static SessionHeaderCreator getSessionHeaderCreator(){
        return TopazClient.sessionHeaderCreator;
    }

    private static void sendUploadMessageBody() {
        TopazClient.session.triggerUploadMessage();
    }

    public static void triggerAllEventsUpload() {
        // Runs on the single-thread executor instead of the main queue, so upload triggers made
        // here run one at a time; the session is checked on that thread, and a call made before
        // creation is skipped, not queued.
        executorService.execute(() -> {
            if (TopazClient.session != null) {
                sendUploadMessageBody();
            }
        });

        // Recorded on the caller's thread whether or not the upload task finds a session.
        if (scheduler != null) {
            scheduler.trackUploadEvent();
        }
    }
}
