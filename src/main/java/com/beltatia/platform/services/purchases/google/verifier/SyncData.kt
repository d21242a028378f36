/*
 * Shared by the attempts to verify one purchase; finished is set once one of them has decided.
 */
package com.beltatia.platform.services.purchases.google.verifier

internal class SyncData {
    @Volatile
    var finished = false
}
