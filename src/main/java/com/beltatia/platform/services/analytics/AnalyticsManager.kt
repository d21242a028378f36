/*
 * Routes app analytics through one manager that passes each event to a list of providers, with
 * Topaz as the only provider created here. Events posted while no session is open are serialized
 * to JSON and appended to a single shared-preferences string. startSession opens the session,
 * starts the providers, notifies the listeners and then replays that queue. Event parameters pass
 * through an empty-value filter, then the listeners, then the event modifiers before reaching
 * providers, while header modifiers build a separate header map on demand. The nested Builder
 * collects options, constructs the manager, publishes it as the companion singleton and posts
 * lifecycle tracking plus the first session start to the main looper.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.json.GsonProvider
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazIdentification
import com.beltatia.platform.services.playerconsent.PlayerConsent

/**
 * Singleton class that abstracts all the communication with analytics framework(s). All of the events and parameters
 * sent to the analytics platform go through here.
 *
 * Analytics manager must be initialized before sending any events, or it'll throw an exception.
 *
 */

class AnalyticsManager private constructor(
    useTopaz: Boolean,
    singleActivity: Boolean,
    platform: SupportedPlatforms,
    private val isDebug: Boolean,
    activity: Activity,
    playerConsent: PlayerConsent,
    topazAppId: String,
    accountId: String,
    isReinstall: Boolean,
    sessionCloseListener: OnSessionCloseListener,
    topazIdentification: TopazIdentification,
) : IAnalyticsManager {

    /**
     * Providers receive every session, screen and event call in list order; only the Topaz
     * provider is added here, in init.
     */
    internal val analyticsProviders: MutableList<AnalyticsProvider> = mutableListOf()
    /**
     * Backed by a LinkedHashSet, so modifiers run in the order they were first added, and adding
     * the same instance twice has no effect.
     */
    internal val eventModifiers: MutableSet<AnalyticsEventModifier> = mutableSetOf()
    /**
     * Read only by createHeader; iteration order decides which modifier wins when two of them set
     * the same key.
     */
    internal val headerModifiers: MutableSet<AnalyticsHeaderModifier> = mutableSetOf()
    /**
     * Listeners are notified of each posted event before the session check, so they also see
     * events that end up queued, and they see them again when the queue is flushed.
     */
    private val listeners: MutableSet<AnalyticsListener> = mutableSetOf()

    /**
     * Only the application context is kept, so the manager does not hold on to the activity passed
     * at construction.
     */
    private val applicationContext = activity.applicationContext
    /**
     * Assigned in init before topazAnalytics is built, because the Topaz provider reads it.
     */
    internal val topazAppId: String

    // Preferences
    private val sharedPrefs by lazy { applicationContext.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE) }

    // Session Status
    private var sessionStarted = false

    // Topaz Feature
    private lateinit var topazAnalytics: TopazAnalytics

    init {
        // Both header keys carry the same account id, which is an empty string when the builder
        // got no non-blank id. These modifiers are added before any from the builder, so a builder
        // modifier that writes the same key runs later in createHeader and overrides them.
        addHeaderModifier(ANALYTICS_PLAYER_ID_IDENTIFIER_KEY, accountId)
        addHeaderModifier(ANALYTICS_ACCOUNT_ID_IDENTIFIER_KEY, accountId)

        this.topazAppId = topazAppId
        // Without withTopaz, the lateinit topazAnalytics stays unset and analyticsProviders stays
        // empty. Sessions and events then reach no provider, and triggerAllEventsUpload throws
        // UninitializedPropertyAccessException.
        if (useTopaz) {
            topazAnalytics = TopazAnalytics(
                singleActivity,
                platform,
                isDebug,
                this.topazAppId,
                isReinstall,
                sessionCloseListener,
                topazIdentification
            )
            analyticsProviders.add(topazAnalytics)
        }
        // Subscribes this manager to the player consent object only after providers and headers
        // have been set up.
        AnalyticsPlayerConsentSubscriber.subscribe(this, playerConsent)
    }

    /**
     * Add an event to the current pending events, these pending events will be sent when a session
     * is started.
     *
     * @param eventName Name of the event.
     * @param params Parameters of a given event in a map.
     * @param unique A boolean used to determine if the event should be sent only once.
     */
    private fun addPendingEvent(eventName: String, params: Map<String, String>, unique: Boolean) {
        Logger.warn(this, "Event '%s' will be sent when a session is started - Params: %s", eventName, params)

        val newParams: MutableMap<String, String> = params.toMutableMap()
        // Marks the event so it can be told apart after replay; the flag travels with the params
        // and reaches providers when the queue is flushed.
        newParams["event_sent_on_closed_session"] = "true"

        val event = Event(eventName, newParams, unique)
        // Each event becomes one JSON object holding its name, its params and the unique flag, and
        // getPendingEvents reads it back with the same Gson instance.
        var allEvents = GsonProvider.gsonInstance.toJson(event)

        val prevEvents = sharedPrefs.getString(PREF_PENDING_EVENTS, null)?: ""

        if (prevEvents.isNotEmpty()) {
            // The queue is a single string made of the existing entries, the separator, then the
            // new JSON. For example, queuing A then B stores A-json, separator, B-json, and
            // getPendingEvents splits this back into [A, B] in that order.
            allEvents = prevEvents + EVENT_SEPARATOR + allEvents
        }
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following read already sees the new queue.
        sharedPrefs.edit().putString(PREF_PENDING_EVENTS, allEvents).apply()
    }

    /**
     * Modify the current event according to an Event Modifier.
     *
     * @param eventName Name of the event.
     * @param eventParams Parameters sent with the given event in a map.
     */
    private fun callEventModifiers(eventName: String, eventParams: Map<String, String>): Map<String, String> {
        // Works on a copy so the caller's map is not touched; each modifier edits the same mutable
        // map in turn and sees the changes made by earlier modifiers.
        val newParams = eventParams.toMutableMap()
        for (modifier in eventModifiers) {
            modifier.editParameters(eventName, newParams)
        }
        return newParams
    }

    /**
     * If any invalid parameter is found, log a warning for every invalid parameter.
     *
     * @param params Parameters sent with the given event in a map.
     * @param eventName Name of the event.
     * @return valid Parameters
     */
    private fun filterInvalidParams(params: Map<String, String>, eventName: String): Map<String, String> {
        if (validateParams(params)) {
            // All params are valid, return to avoid creating new HashMap
            return params
        }
        // Filter invalid params
        val parameters: MutableMap<String, String> = HashMap()
        // Copies every entry whose key and value are both non-empty and logs each dropped one. For
        // example, {level=3, ''=x, mode=''} yields {level=3}.
        params.forEach { (k, v) ->
            if (k.isEmpty() || v.isEmpty()) {
                Logger.warn(
                    params,
                    "Send event '$eventName' - Removing invalid attribute: '$k'='$v'"
                )
            } else {
                parameters[k] = v
            }
        }
        return parameters
    }

    /**
     * Send all events in the pending events map and flush the map. This method is called when
     * a session starts.
     */
    private fun flushPendingEvents() {
        Logger.log(this, "Flushing pending events now")
        // getPendingEvents clears the stored queue before this loop runs, and the session flag is
        // already true, so each replayed event is sent rather than queued again.
        for(event: Event in getPendingEvents()) {
            // Unique events go back through sendEventOnce, which checks and sets the sent flag. If
            // the same unique event was queued twice, the first replay sets the flag and the
            // second returns false without sending.
            if (event.unique) {
                sendEventOnce(event.name, event.params)
            } else {
                sendEvent(event.name, event.params)
            }
        }
    }

    /**
     * @return a list with all the pending events.
     */
    private fun getPendingEvents(): List<Event> {
        val currentEvents: String? = sharedPrefs.getString(PREF_PENDING_EVENTS, null)
        // The queue key is removed before parsing, so entries that fail to parse are discarded
        // rather than retried.
        sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply()
        if (currentEvents == null || currentEvents.isEmpty()) {
            return listOf()
        }
        // The separator must not occur inside any stored JSON, since split would cut that event in
        // two.
        val events = currentEvents.split(EVENT_SEPARATOR).toTypedArray()
        val eventsList = ArrayList<Event>()
        for (event in events) {
            val item: Event? = try {
                GsonProvider.gsonInstance.fromJson(event, Event::class.java)
            } catch (e: Exception) {
                // In debug builds a malformed entry aborts the flush with the exception; otherwise
                // it is skipped and the remaining entries are still returned.
                if (isDebug) {
                    throw e
                }
                continue
            }
            // Gson returns null for empty input, such as an empty segment, so those entries are
            // skipped.
            if (item != null) {
                eventsList.add(item)
            }
        }
        return eventsList
    }

    /**
     * @return If the current session is active.
     */
    private val isSessionOpen: Boolean
        get() = sessionStarted

    /**
     * Internal method for sending events. If no session is open, the event is queued instead.
     *
     * @param eventName Name of the event.
     * @param eventParams Parameters sent with the given event in a map.
     */
    private fun sendEventInternal(eventName: String, eventParams: Map<String, String>) {
        // Callers have already filtered the params and notified the listeners, so a queued event
        // is stored filtered but not yet modified; the modifiers are applied when the queue is
        // flushed.
        if (!isSessionOpen) {
            addPendingEvent(eventName, eventParams, unique = false)
            return
        }
        try {
            // Modifiers run once per send, and every provider receives the same resulting map.
            val params =
                callEventModifiers(eventName, eventParams)
            for (provider in analyticsProviders) {
                provider.sendEvent(eventName, params)
            }
            Logger.log(this, "Event %s - Params: %s", eventName, params)
        } catch (e: Exception) {
            // Outside debug, an exception from a modifier or provider is swallowed. A modifier
            // failure means no provider gets this event, and a provider failure means the
            // providers after it do not.
            if (isDebug) {
                throw e
            }
        }
    }

    /**
     * Scan a Map of parameters for empty or null params.
     * @param params A map with event parameters.
     * @return Always false, so the parameters are always filtered.
     */
    private fun validateParams(params: Map<String, String>): Boolean {
        for (key: String in params.keys) {
            if (key.isEmpty() || params[key] == null || params[key]?.isEmpty() == true) {
                break
            }
        }
        return false
    }

    /**
     * Listeners are held in a set, so adding the same instance twice registers it only once.
     */
    override fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    /**
     * Add a event modifier to change events before being sent.
     *
     * - Will be send on the following order:
     * ```
     *               GAME -> A -> PARAMS
     *        Called ⌄         ⌄
     *      MODIFIERS -> B - C - D
     * ```
     * eventModifiers (B, C, D) are iterated in insertion order, so consider that
     * order.
     *
     * @param modifier The modifier to be added.
     */
    fun addEventModifier(modifier: AnalyticsEventModifier) {
        // Affects events sent after this call, including queued events replayed later, because
        // modifiers are applied at send time.
        eventModifiers.add(modifier)
    }

    /**
     * Remove a event modifier to change events before being sent.
     *
     * @param modifier The modifier to be removed.
     */
    fun removeEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.remove(modifier)
    }

    /**
     * Adds a header modifier in order to support custom identifiers
     *
     * - Parameters:
     *   - modifier: the modifier to be added
     *
     * @param modifier The modifier to add to the headers.
     */
    override fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        // Applied whenever createHeader runs, so it affects only headers built from now on.
        headerModifiers.add(modifier)
    }

    /**
     * Adds a key/value to the header in order to support custom identifiers.
     * @param key the key of the header param.
     * @param value the value of the header param.
     */
    override fun addHeaderModifier(key: String?, value: String) {
        try {
            if (key == null) {
                throw IllegalArgumentException("key cannot be null")
            }
            // Captures key and value. Each call makes a new object, so repeated calls with the
            // same key add another modifier instead of replacing one, and no reference is returned
            // for removeHeaderModifier.
            val modifier: AnalyticsHeaderModifier = object : AnalyticsHeaderModifier {
                override fun editHeader(header: MutableMap<String, String>) {
                    header[key] = value
                }
            }
            headerModifiers.add(modifier)

            Logger.log(this, "Add header modifier %s:%s", key, value)
        } catch (e: Exception) {
            Logger.warn(
                this, "Could not add header modifier %s:%s. Exception: %s", key, value, e
            )
            // The only exception raised here is the null key. Outside debug it is logged, and the
            // header modifiers are left unchanged.
            if (isDebug) {
                throw e
            }
        }
    }

    /**
     * Remove a header modifier that the user do not need anymore.
     *
     * @param modifier the modifier to be removed
     */
    fun removeHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.remove(modifier)
    }

    /**
     * Method for creating a header that includes all the attributes from
     * the headerModifiers
     *
     * @return the resulting header
     */
    fun createHeader(): Map<String, String> {
        // A new map is built on every call, so callers get a fresh copy they can edit.
        val header: MutableMap<String, String> = HashMap()

        //in case there are no header modifiers, return the empty header
        if (headerModifiers.isEmpty()) {
            return header
        }
        try {
            for (modifier in headerModifiers) {
                // Modifiers run in insertion order and write into one map, so a later modifier
                // that sets an existing key overwrites its value.
                modifier.editHeader(header)
            }
        } catch (e: Exception) {
            // Outside debug, a failing modifier stops the loop, and the header built so far is
            // returned.
            if (isDebug) {
                throw e
            }
        }
        return header
    }

    /**
     * Start Analytics session for all providers and notify the listeners.
     */
    @Synchronized
    internal fun startSession(context: Context) {
        Logger.log(this, "Start session requested; sessionStarted=$sessionStarted")
        // Repeated calls while a session is open do nothing, so providers and listeners see one
        // start per session.
        if (sessionStarted) return
        // Set before the flush below because sendEventInternal checks this flag; without it, the
        // flushed events would be queued again.
        sessionStarted = true
        for (provider in analyticsProviders) {
            provider.startSession(context)
        }
        for (l in listeners) {
            l.onSessionStarted()
        }
        // Runs after the providers have started, so queued events reach providers inside the new
        // session.
        flushPendingEvents()
    }


    /**
     * Close Analytics session for all providers.
     */
    @Synchronized
    internal fun endSession(context: Context) {
        Logger.log(this, "End session requested; sessionStarted=$sessionStarted")
        // Repeated calls do nothing, and events sent after this point are queued until the next
        // startSession.
        if (!sessionStarted) return
        sessionStarted = false
        for (provider in analyticsProviders) {
            provider.endSession(context)
        }
        for (l in listeners) {
            l.onSessionEnded()
        }
    }

    /**
     * Call on-screens (activity/fragment) that require tracking.
     *
     * @param screenName Name of the track screen.
     */
    override fun trackScreen(screenName: String) {
        try {
            // Screen tracking is not gated by the session flag and is never queued. Only
            // IllegalStateException is caught below; other exceptions propagate to the caller.
            for (provider in analyticsProviders) {
                provider.trackScreen(screenName)
            }
            Logger.log(this, "Track screen %s", screenName)
        } catch (e: IllegalStateException) {
            if (isDebug) {
                throw e
            }
        }
    }

    /**
     * Send an event with no parameters.
     *
     * - Parameters:
     *      - name: name to identify the event.
     *
     * @param name Name to identify the event.
     */
    override fun sendEvent(name: String) {
        // Goes through the full sendEvent path with an empty map, so listeners and modifiers still
        // run.
        sendEvent(name, mapOf<String, String>())
    }

    /**
     * Send an event only if an event with the same name has never been sent before.
     *
     * - Parameters:
     *      - name: name to identify the event.
     *      - params: to be sent following the event
     *
     * @param name Name to identify the event.
     * @return True if the event has never been sent before, otherwise false.
     */
    override fun sendEventOnce(
        name: String,
        params: Map<String, String>
    ): Boolean {

        // Check the shared preferences first
        if (sharedPrefs.getBoolean(name, false)) {
            // The sent flag is stored under the bare event name in the same preferences file that
            // holds the pending queue, and it is never cleared here.
            return false // Event was already sent before so we don't call again a forwarder.
        }
        // Filtering happens before queuing, so queued params are already cleaned.
        val filteredParams = filterInvalidParams(params, name)
        // Listeners hear about the event now, and again if a queued copy is replayed through this
        // method.
        for (l in listeners) {
            l.onEventPosted(name, filteredParams, unique = true)
        }
        // While no session is open the flag stays unset, so calling again before the session
        // starts queues a second copy and still returns true.
        if (isSessionOpen) {
            sendEventInternal(name, filteredParams)
            // Mark the event as sent only when it was actually sent. Otherwise it is queued and
            // marked once the pending events are flushed.
            sharedPrefs.edit().putBoolean(name, true).apply()
        } else {
            // queue the event with unique = true
            addPendingEvent(name, filteredParams, true)
        }
        // True means the event was sent or queued, not that providers received it.
        return true
    }

    /**
     * Send an event to all the Analytics Providers added to the AnalyticsManager.
     *
     * - Precondition: The AnalyticsManager class must be initialized to send events
     *
     * @param name Name of the event
     * @param params Parameters sent with the given event in a map
     */
    override fun sendEvent(name: String, params: Map<String, String>) {
        // Unlike sendEventOnce, no sent flag is involved, so every call reaches sendEventInternal,
        // which either sends or queues the event.
        val filteredParams = filterInvalidParams(params, name)
        for (l in listeners) {
            l.onEventPosted(name, filteredParams, unique = false)
        }
        sendEventInternal(name, filteredParams)
    }

    override fun isDebug(): Boolean {
        return isDebug
    }

    /**
     * Trigger Topaz immediate upload of the events.
     */
    override fun triggerAllEventsUpload() {
        // Needs the Topaz provider that withTopaz causes to be built, and does not check the
        // session flag.
        topazAnalytics.triggerAllEventsUpload()
    }

    companion object {
        const val SHARED_PREFERENCE_TAG: String = "Analytics"

        private const val PREF_PENDING_EVENTS = "pending_events"
        /**
         * Delimits the JSON events inside the single pending-events preference string.
         */
        private const val EVENT_SEPARATOR = "<#!E!#>"
        const val ANALYTICS_PLAYER_ID_IDENTIFIER_KEY: String = "TFGPlayerId"
        const val ANALYTICS_ACCOUNT_ID_IDENTIFIER_KEY: String = "WLSAccountId"

        /**
         * Singleton object. The shared instance of [AnalyticsManager], must be initialized before you start using it.
         *
         * @see init
         */
        @JvmField
        var instance: AnalyticsManager? = null

        /**
         * Kept at companion level so that a later finishInit can unregister the previous tracker
         * before registering its own.
         */
        private var tracker: AnalyticsLifecycleTracker? = null

        /**
         * Get the [AnalyticsManager] singleton instance that must be previously initialized
         * using [AnalyticsManager.init]
         *
         * - Note: Only use this method after [AnalyticsManager] has been initialized
         * otherwise, it will throw an exception.
         *
         * @throws IllegalArgumentException if you have not called [AnalyticsManager.init]
         * before trying to access to this value.
         *
         * @return the [AnalyticsManager] singleton instance
         */
        @JvmStatic
        fun getInstance(): AnalyticsManager {
            // Returns whatever finishInit stored last; before any finishInit, callers get an
            // IllegalArgumentException.
            return instance ?: throw IllegalArgumentException("You must call init() first")
        }

        /**
         * Creates an instance of [AnalyticsManager.Builder] that can be used to configure and start analytics
         *
         * @param activity the activity that is running the loading, needed to get the context
         *
         * @return the AnalyticsManager's builder
         */
        @JvmStatic
        fun init(
            activity: Activity,
            playerConsent: PlayerConsent
        ): Builder {
            // Only creates the builder; nothing is initialized until finishInit.
            return Builder(activity, playerConsent)
        }

    }

    /**
     * AnalyticsManager's builder used to instantiate a properly-configured AnalyticsManager
     *
     */
    class Builder(
        private val activity: Activity,
        private val playerConsent: PlayerConsent
    ) {

        /**
         * Stays empty unless withAccountId gets a non-blank id; an empty value is still written to
         * both id headers.
         */
        private var accountId = ""
        private val eventModifiers: MutableSet<AnalyticsEventModifier> = mutableSetOf()
        private val headerModifiers: MutableSet<AnalyticsHeaderModifier> = mutableSetOf()

        private var isReinstall = false
        /**
         * Bound to the activity's main looper, so lifecycle registration and the first session
         * start run on the main thread.
         */
        private val uiThreadHandler = Handler(activity.mainLooper)
        private var useTopaz = false
        private var singleActivity = false
        private var platform: SupportedPlatforms = SupportedPlatforms.GOOGLE
        private var topazAppId: String = ""
        private var isDebug = false
        private var firstInstallId: String = ""
        private var firstInstallDateString: String = ""
        private var firstInstallVersionName: String = ""
        private var firstInstallVersionCode: String = ""
        private var currentInstallId: String = ""
        private var lastAccessDate: String = ""
        private var sessionCloseListener: OnSessionCloseListener = OnSessionCloseListener.createDefaultSessionCloseListener()

        /**
         * Set the debug flag. In debug mode, exceptions caught while handling events are rethrown.
         * Default: false.
         *
         * - Parameters:
         *      - isDebug: whether debug mode is on or not
         *
         * @param isDebug [Boolean] indicating if debug mode must be used
         * @return the builder instance
         */
        fun withDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        /**
         * Stores an event modifier that is added to the manager on [finishInit].
         *
         * - Parameters:
         *      - modifier: the event modifier to be added
         *
         * @param modifier the event modifier to add
         * @return the builder instance
         */
        fun withModifier(modifier: AnalyticsEventModifier): Builder {
            eventModifiers.add(modifier)
            return this
        }

        /**
         * Adds a header modifier in order to support custom identifiers.
         *
         * - Parameters:
         *      - modifier: the header modifier to be added
         *
         * @param modifier the header modifier to add
         *
         * @return the builder instance
         */
        fun withModifier(modifier: AnalyticsHeaderModifier): Builder {
            headerModifiers.add(modifier)
            return this
        }

        /**
         * Set the selected user's Wildlife account Id.
         * The account id is sent as the player id and account id headers.
         * By default, it's an empty string. Blank ids are ignored.
         *
         * - Parameters:
         *      - accountId: account id
         *
         * @param accountId the user's Wildlife account Id
         * @return the builder instance
         */
        fun withAccountId(accountId: String): Builder {
            // Blank ids are ignored, so an earlier valid id is kept.
            if (!accountId.isBlank()) {
                this.accountId = accountId
            }
            return this
        }

        /**
         * Activate [TopazAnalytics] as one of the analytics providers.
         *
         * @param singleActivity indicates if the Application uses a single Activity
         * @return the builder instance
         */
        fun withTopaz(singleActivity: Boolean): Builder {
            this.useTopaz = true
            this.singleActivity = singleActivity
            return this
        }

        /**
         * Set if the installation is a reinstall.
         * By default, it is false.
         *
         * @param isReinstall whether this install is a reinstall
         * @return the builder instance
         */
        fun withReinstallFlag(isReinstall: Boolean): Builder {
            this.isReinstall = isReinstall
            return this
        }

        /**
         * Set the first install info, in case you are using Topaz and want to have the first
         * session associated to the install.
         *
         * @param firstInstallId unique identifier for the installation
         * @param firstInstallDate date of the first install
         * @param firstInstallVersionName version name of application.
         * @param firstInstallVersionCode version code of application.
         *
         * @return the builder instance
         */
        fun withFirstInstallInfo(
            firstInstallId: String, firstInstallDate: String, firstInstallVersionName: String,
            firstInstallVersionCode: String
        ): Builder {
            this.firstInstallId = firstInstallId
            firstInstallDateString = firstInstallDate
            this.firstInstallVersionName = firstInstallVersionName
            this.firstInstallVersionCode = firstInstallVersionCode
            return this
        }

        /**
         * Set the current install info, in case you are using Topaz's feature reinstallation
         * tracker and want to have the install associated to the user's profile.
         *
         * @param currentInstallId unique identifier for the installation
         *
         * @return the builder instance
         */
        fun withCurrentInstallInfo(currentInstallId: String): Builder {
            this.currentInstallId = currentInstallId
            return this
        }

        /**
         * Change the platform provider to the one passed as argument. If no platform is set,
         * it uses [SupportedPlatforms.GOOGLE] as platform provider.
         *
         * @param platform platform provider you want to use
         *
         * @return the builder instance
         */
        fun withPlatform(platform: SupportedPlatforms): Builder {
            this.platform = platform
            return this
        }

        /**
         * Set the topaz app id associated to the game using topaz.
         *
         * @param topazAppId topaz app id
         *
         * @return the builder instance
         */
        fun withTopazAppId(topazAppId: String?): Builder {
            // Null or blank ids keep the previous value, which starts as an empty string.
            if (!topazAppId.isNullOrBlank()) {
                this.topazAppId = topazAppId
            }
            return this
        }

        /**
         * Set the listener used when Topaz closes a session.
         * By default, [OnSessionCloseListener.createDefaultSessionCloseListener] is used.
         *
         * @param sessionCloseListener session close listener
         */
        fun withSessionCloseListener(sessionCloseListener: OnSessionCloseListener): Builder {
            this.sessionCloseListener = sessionCloseListener
            return this
        }

        /**
         * Finish the configuration of the AnalyticsManager and starts the default singleton instance
         * Must be called after all other options passed.
         *
         * @return the configured [AnalyticsManager.instance]
         */
        fun finishInit(): IAnalyticsManager {
            // Runs before the manager and its Topaz provider are constructed.
            LegacyTopazInfoRetriever.init(activity.applicationContext)
            // Only the first install date, the first install id and the current install id go into
            // the identification, in that argument order.
            val firstInstallInfo =
                TopazIdentification(firstInstallDateString, firstInstallId, currentInstallId)
            val analyticsManager = AnalyticsManager(
                useTopaz,
                singleActivity,
                platform,
                isDebug,
                activity,
                playerConsent,
                topazAppId,
                accountId,
                isReinstall,
                sessionCloseListener,
                firstInstallInfo
            )
            // Posts work to the main looper and returns at once, so the session is not yet open
            // when finishInit returns. Events sent before the posted work runs are queued and then
            // flushed by its startSession.
            trackActivityLifecycle(analyticsManager, activity)
            // Builder modifiers are added after the constructor's own account-id header modifiers,
            // so they run later in createHeader.
            for (eventModifier in eventModifiers) {
                analyticsManager.addEventModifier(eventModifier)
            }
            for (headerModifier in headerModifiers) {
                analyticsManager.addHeaderModifier(headerModifier)
            }
            // Replaces any earlier instance. When finishInit is called on the main thread, this
            // assignment happens before the posted session start runs.
            instance = analyticsManager
            return analyticsManager
        }

        /*
         * Access to context methods for activity lifecycle
         */
        /**
         * Post to the main looper to start tracking activity status.
         * @param activity [Activity] to track.
         * @param analyticsManager the AnalyticsManager instance.
         */
        private fun trackActivityLifecycle(
            analyticsManager: AnalyticsManager,
            activity: Activity
        ) {
            // The block runs later, on the main thread, after finishInit has returned.
            uiThreadHandler.post {
                val applicationContext = activity.applicationContext
                val application = applicationContext as Application
                // Removes the tracker from a previous finishInit, so only the newest manager
                // receives lifecycle callbacks.
                tracker?.let {
                    application.unregisterActivityLifecycleCallbacks(
                        it
                    )
                }
                tracker = AnalyticsLifecycleTracker(analyticsManager, activity)
                application.registerActivityLifecycleCallbacks(tracker)

                // Start the session right away and report the app entering the foreground.
                analyticsManager.startSession(applicationContext)
                // Sent with the session already open, so it goes straight to the providers, after
                // the replayed queue.
                analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredForeground")
            }
        }
    }
}
