/*
 * Told by ApplicationEvents of each activity's creation, resume, stop and destruction.
 */
package com.beltatia.platform.core.applicationevents

interface IAndroidLifecycleEventObserver {
    fun OnActivityCreated()
    fun OnActivityResumed()
    fun OnActivityStopped()
    fun OnActivityDestroyed()
}
