/*
 * The Topaz session behind TopazClient. Every session open and close, event, screen and piece of
 * customer data becomes one record, kept in the session's shared preferences so that nothing is
 * lost between runs. triggerUploadMessage sends the stored records, with the header from
 * TopazClient's session header creator and the install identifiers, to the Topaz collector, and
 * removes them once the collector answers 2xx; records stored meanwhile, or refused, wait for the
 * next upload. The collector's address is a constant that the topaz.collector.url system property
 * replaces.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.beltatia.platform.services.analytics.OnSessionCloseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class LocalyticsSession {

    private static final String COLLECTOR_URL = "https://topaz-collector.example";
    private static final String COLLECTOR_URL_PROPERTY = "topaz.collector.url";
    private static final String SHARED_PREFERENCES = "TopazSession";
    private static final String KEY_RECORDS = "records";

    private final Context context;
    private final String appKey;
    private final SupportedPlatforms platform;
    private final boolean isDebug;
    private final boolean isReinstall;
    private final OnSessionCloseListener sessionCloseListener;
    private final TopazIdentification identification;
    private final SharedPreferences preferences;

    private boolean isSingleActivityApp;
    /**
     * Set while a session is open; each record carries the id of the session it was made in.
     */
    private String sessionId;

    LocalyticsSession(
            Context context,
            String appKey,
            SupportedPlatforms platform,
            boolean isDebug,
            boolean isReinstall,
            OnSessionCloseListener sessionCloseListener,
            TopazIdentification identification) {
        this.context = context;
        this.appKey = appKey;
        this.platform = platform;
        this.isDebug = isDebug;
        this.isReinstall = isReinstall;
        this.sessionCloseListener = sessionCloseListener;
        this.identification = identification;
        this.preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    void setIsSingleActivityApp(boolean isSingleActivityApp) {
        this.isSingleActivityApp = isSingleActivityApp;
    }

    /**
     * Opening an open session does nothing.
     */
    synchronized void open(List<String> tags) {
        if (sessionId != null) {
            return;
        }
        sessionId = UUID.randomUUID().toString();
        store(newRecord("open", "tags", tags == null ? null : new JSONArray(tags)));
    }

    /**
     * Closing a closed session does nothing; otherwise the close listener is told.
     */
    void close(List<String> tags) {
        synchronized (this) {
            if (sessionId == null) {
                return;
            }
            store(newRecord("close", "tags", tags == null ? null : new JSONArray(tags)));
            sessionId = null;
        }
        sessionCloseListener.onSessionClose();
    }

    synchronized void tagEvent(String name, Map<String, String> attributes, List<String> customerValue, long customerValueLow) {
        store(newRecord("event",
                "name", name,
                "attributes", attributes == null ? null : new JSONObject(attributes),
                "customerValue", customerValue == null ? null : new JSONArray(customerValue),
                "value", customerValueLow));
    }

    synchronized void tagScreen(String name) {
        store(newRecord("screen", "name", name));
    }

    synchronized void setCustomerData(String name, String value) {
        store(newRecord("customerData", "name", name, "value", value));
    }

    /**
     * Blocks until the collector answers, so it runs off the main thread.
     */
    void triggerUploadMessage() {
        final JSONArray records;
        synchronized (this) {
            records = loadRecords();
        }
        if (records.length() == 0) {
            return;
        }

        final SessionHeaderCreator headerCreator = TopazClient.getSessionHeaderCreator();
        final Map<String, String> header = headerCreator == null ? null : headerCreator.createHeader();
        final JSONObject body = new JSONObject();
        try {
            body.put("appKey", appKey)
                    .put("platform", platform.name())
                    .put("debug", isDebug)
                    .put("reinstall", isReinstall)
                    .put("singleActivity", isSingleActivityApp)
                    .put("identifiers", new JSONObject()
                            .put("activationDate", identification.getActivationDate())
                            .put("firstInstallId", identification.getFirstInstallId())
                            .put("currentInstallId", identification.getCurrentInstallId()))
                    .put("header", header == null ? new JSONObject() : new JSONObject(header))
                    .put("records", records);
        } catch (JSONException e) {
            Logger.warn(this, e);
            return;
        }

        final String url = System.getProperty(COLLECTOR_URL_PROPERTY, COLLECTOR_URL) + "/v1/apps/" + appKey + "/uploads";
        final HttpResponse response = HttpRequest.create(context)
                .withUrl(url)
                .withContentType("application/json")
                .withBody(body)
                .post();

        if (response.getStatusCode() / 100 != 2) {
            Logger.warn(this, "Upload refused: %d %s", response.getStatusCode(), response.getStatusMessage());
            return;
        }

        final Set<String> uploaded = new HashSet<>();
        for (int i = 0; i < records.length(); i++) {
            uploaded.add(records.optJSONObject(i).optString("id"));
        }
        synchronized (this) {
            final JSONArray stored = loadRecords();
            final JSONArray remaining = new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                if (!uploaded.contains(stored.optJSONObject(i).optString("id"))) {
                    remaining.put(stored.opt(i));
                }
            }
            preferences.edit().putString(KEY_RECORDS, remaining.toString()).apply();
        }
        Logger.log(this, "Uploaded %d records", records.length());
    }

    /**
     * fields holds the record's own keys and values in turn; a null value is left out.
     */
    private JSONObject newRecord(String type, Object... fields) {
        try {
            final JSONObject record = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("type", type)
                    .put("time", System.currentTimeMillis())
                    .putOpt("sessionId", sessionId);
            for (int i = 0; i < fields.length; i += 2) {
                record.putOpt((String) fields[i], fields[i + 1]);
            }
            return record;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void store(JSONObject record) {
        final JSONArray records = loadRecords();
        records.put(record);
        preferences.edit().putString(KEY_RECORDS, records.toString()).apply();
    }

    private JSONArray loadRecords() {
        try {
            return new JSONArray(preferences.getString(KEY_RECORDS, "[]"));
        } catch (JSONException e) {
            Logger.warn(this, e);
            return new JSONArray();
        }
    }
}
