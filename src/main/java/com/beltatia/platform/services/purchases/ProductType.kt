/*
 * The kind of a store product, mapped from the store's product type text.
 */
package com.beltatia.platform.services.purchases

enum class ProductType {
    IN_APP, SUBSCRIPTION, UNKNOWN;

    companion object {
        @JvmStatic
        fun mapType(type: String?): ProductType = when (type) {
            "inapp" -> IN_APP
            "subs" -> SUBSCRIPTION
            else -> UNKNOWN
        }
    }
}
