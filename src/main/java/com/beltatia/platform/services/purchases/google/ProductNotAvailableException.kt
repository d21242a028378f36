/*
 * Thrown when a purchase is asked for a product that is not loaded.
 */
package com.beltatia.platform.services.purchases.google

internal class ProductNotAvailableException : Exception()
