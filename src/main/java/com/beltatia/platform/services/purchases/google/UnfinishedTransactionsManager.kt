/*
 * Persists the skus of unfinished transactions as a JSON string array under one SharedPreferences
 * key, read through Gson. Saving and removing both read the whole set, change it and write it
 * back. As a result, duplicates collapse, and removing an absent sku rewrites the set unchanged.
 */
package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.json.GsonProvider
import org.json.JSONException

class UnfinishedTransactionsManager(private val sharedPrefs: SharedPreferences) {
    companion object {
        const val SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY = "UNFINISHED_TRANSACTIONS"
    }

    fun getUnfinishedTransactions(): Set<String> {
        return try {
            // With no stored value, the default "[]" yields an empty set.
            val json =
                sharedPrefs.getString(SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY, "[]")
            GsonProvider.gsonInstance.fromJson(json, object : TypeToken<Set<String>>() {}.type)
        } catch (e: JSONException) {
            Logger.warn(this, e)
            setOf()
        }
    }

    fun saveUnfinishedTransaction(sku: String) {
        try {
            // Set addition, so saving a sku twice keeps one entry.
            val transactions = getUnfinishedTransactions() + sku
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; failures here are only logged.
            sharedPrefs.edit()
                .putString(
                    SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY,
                    GsonProvider.gsonInstance.toJson(transactions).toString()
                )
                .apply()
            Logger.log(this, "Unfinished transaction saved for $sku")
        } catch (exception: Exception) {
            Logger.warn(this, exception)
        }
    }

    fun removeUnfinishedTransaction(sku: String) {
        try {
            val transactions = getUnfinishedTransactions() - sku
            sharedPrefs.edit()
                .putString(
                    SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY,
                    GsonProvider.gsonInstance.toJson(transactions).toString()
                )
                .apply()

        } catch (exception: Exception) {
            Logger.warn(this, exception)
        }
    }
}
