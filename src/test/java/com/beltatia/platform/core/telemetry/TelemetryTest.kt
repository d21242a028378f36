/*
 * Tests how Telemetry forwards to the process-wide observer. Create calls pass the name,
 * description and unit, with tags serialized as a JSON object (null tags become the text null) and
 * bounds as a JSON array. Later updates go out under the instrument name the observer returned. An
 * update is dropped when the same Telemetry instance holds no instrument for that name. The fake
 * observer logs every call to calls and names instruments by how many calls were logged so far.
 */
package com.beltatia.platform.core.telemetry

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class TelemetryTest {
    // The observer is process-wide and setObserver takes no null, so the field is put back as found.
    private val observerField = Telemetry::class.java.getDeclaredField("telemetryObserver").apply { isAccessible = true }
    /**
     * Read when the test instance is built, before a test installs its own observer, so
     * restoreObserver can put it back.
     */
    private val previous = observerField.get(null)
    private val calls = mutableListOf<String>()

    /** Names starting with "none" get no instrument; others get "i<call number>-<name>". */
    private val observer = object : IAndroidTelemetryObserver {
        private fun made(call: String, name: String): String? {
            calls += call
            // The call number counts every logged call, updates included. In the first test the
            // three creates become i1, i2 and i3. In the second test the gauge's second create is
            // the third logged call, giving "i3-gems".
            return if (name.startsWith("none")) null else "i${calls.size}-$name"
        }
        override fun createCounter(name: String, description: String, unit: String, tags: String) = made("counter $name $description $unit $tags", name)
        override fun createGauge(name: String, description: String, unit: String, tags: String) = made("gauge $name $description $unit $tags", name)
        override fun createHistogram(name: String, description: String, unit: String, tags: String, explicitBounds: String) =
            made("histogram $name $description $unit $tags $explicitBounds", name)
        override fun addCounter(instrumentName: String, value: Int, tags: String) { calls += "add $instrumentName $value $tags" }
        override fun setGauge(instrumentName: String, value: Int, tags: String) { calls += "set $instrumentName $value $tags" }
        override fun observeHistogram(instrumentName: String, value: Double, tags: String) { calls += "observe $instrumentName $value $tags" }
    }

    @After
    fun restoreObserver() = observerField.set(null, previous)

    @Test
    fun metricsReachTheObserverUnderItsInstrumentNamesWithJsonTags() {
        Telemetry.setObserver(observer)
        val telemetry = Telemetry()
        telemetry.createCounter("logins", "Logins", "1", mapOf("store" to "play"))
        telemetry.createGauge("gems", "Gems", "gem", null)
        telemetry.createHistogram("load", "Load", "ms", mapOf("screen" to "shop"), listOf(10.0, 100.0))
        telemetry.addCounter("logins", 2, mapOf("k" to "v"))
        telemetry.setGauge("gems", 40, null)
        telemetry.observeHistogram("load", 12.5, mapOf("a" to "b"))

        // The null tags of the gauge calls appear as the text null, and the histogram bounds as
        // [10.0,100.0].
        assertEquals(
            listOf(
                "counter logins Logins 1 {\"store\":\"play\"}", "gauge gems Gems gem null",
                "histogram load Load ms {\"screen\":\"shop\"} [10.0,100.0]",
                "add i1-logins 2 {\"k\":\"v\"}", "set i2-gems 40 null", "observe i3-load 12.5 {\"a\":\"b\"}",
            ),
            calls
        )
    }

    @Test
    fun updatesWithoutAnInstrumentOfThisInstanceAreDroppedAndRecreateRetargets() {
        Telemetry.setObserver(observer)
        val telemetry = Telemetry()
        telemetry.addCounter("early", 1, null)        // before any create
        telemetry.createCounter("none-made", "", "", null)
        telemetry.addCounter("none-made", 1, null)    // observer gave no instrument
        telemetry.createGauge("gems", "", "", null)
        telemetry.createGauge("gems", "", "", null)   // second create replaces the first instrument
        Telemetry().setGauge("gems", 5, null)         // another instance never created it
        telemetry.setGauge("gems", 7, null)
        telemetry.observeHistogram("unknown", 1.0, null)

        // An empty description and unit leave three spaces before "null". Of all the updates, only
        // the last setGauge is logged, and it goes under i3-gems, the newer instrument, not
        // i2-gems.
        assertEquals(listOf("counter none-made   null", "gauge gems   null", "gauge gems   null", "set i3-gems 7 null"), calls)
    }
}
