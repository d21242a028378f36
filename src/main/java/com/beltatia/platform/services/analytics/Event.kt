package com.beltatia.platform.services.analytics

/**
 * Represents an analytics event
 * @param name - event name
 * @param params - event parameters
 * @param unique - flag to identify if the event is unique
 */

data class Event(val name: String = "null",
                 val params: Map<String, String> = mapOf(),
                 val unique : Boolean = false) {
}
