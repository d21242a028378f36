/*
 * Forwards metric calls to one process-wide IAndroidTelemetryObserver, turning tag maps and
 * histogram bounds into JSON strings with Gson. Each create call asks the observer to build an
 * instrument and stores the returned instrument name under the caller's metric name. addCounter,
 * setGauge and observeHistogram look that name up and send their values to it. setObserver must
 * therefore run before any create call. Without an observer nothing is mapped, and later updates
 * for that name are silently dropped even after an observer is set.
 */
package com.beltatia.platform.core.telemetry

import com.google.gson.Gson

class Telemetry : ITelemetry {

    private val gson = Gson()
    /**
     * Each instance has its own map from caller metric name to observer instrument name, while the
     * observer itself is shared by all instances. A second create with the same name overwrites
     * the earlier entry.
     */
    private val nameToInstrumentDict = mutableMapOf<String, String>()

    override fun addCounter(
        name: String,
        value: Int,
        tags: Map<String, String?>?
    ) {
        // Gson writes a null map as the text null, so the observer always receives a string;
        // serialization happens even when the name has no instrument.
        val tagsAsString = gson.toJson(tags)
        nameToInstrumentDict[name]?.let { instrumentName ->
            telemetryObserver?.addCounter(instrumentName, value, tagsAsString)
        }
    }

    override fun createCounter(
        name: String,
        description: String,
        unit: String,
        tags: Map<String, String?>?
    ) {
        val tagsAsString = gson.toJson(tags)
        telemetryObserver?.createCounter(name, description, unit, tagsAsString)?.let { instrumentName ->
            nameToInstrumentDict[name] = instrumentName
        }
    }

    override fun createGauge(
        name: String,
        description: String,
        unit: String,
        tags: Map<String, String?>?
    ) {
        val tagsAsString = gson.toJson(tags)
        telemetryObserver?.createGauge(name, description, unit, tagsAsString)?.let { instrumentName ->
            nameToInstrumentDict[name] = instrumentName
        }
    }

    override fun createHistogram(
        name: String,
        description: String,
        unit: String,
        tags: Map<String, String?>?,
        explicitBounds: List<Double?>?
    ) {
        val tagsAsString = gson.toJson(tags)
        val explicitBoundsAsString = gson.toJson(explicitBounds)
        telemetryObserver?.createHistogram(name, description, unit, tagsAsString, explicitBoundsAsString)?.let { instrumentName ->
            nameToInstrumentDict[name] = instrumentName
        }
    }

    override fun observeHistogram(name: String, value: Double, tags: Map<String, String?>?) {
        val tagsAsString = gson.toJson(tags)
        nameToInstrumentDict[name]?.let { instrumentName ->
            telemetryObserver?.observeHistogram(instrumentName, value, tagsAsString)
        }
    }

    override fun setGauge(name: String, value: Int, tags: Map<String, String?>?) {
        val tagsAsString = gson.toJson(tags)
        nameToInstrumentDict[name]?.let { instrumentName ->
            telemetryObserver?.setGauge(instrumentName, value, tagsAsString)
        }
    }

    companion object {
        private var telemetryObserver: IAndroidTelemetryObserver? = null

        @JvmStatic
        fun setObserver(telemetryObserver: IAndroidTelemetryObserver) {
            this.telemetryObserver = telemetryObserver
        }
    }
}
