/*
 * Whether a verified receipt is a real purchase or a test one, mapped from the verifier's answer;
 * anything but "sandbox" counts as production.
 */
package com.beltatia.platform.services.purchases

enum class ReceiptType {
    PRODUCTION, SANDBOX;

    companion object {
        @JvmStatic
        fun mapType(type: String?): ReceiptType =
            if (type.equals("sandbox", ignoreCase = true)) SANDBOX else PRODUCTION
    }
}
