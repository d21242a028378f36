/*
 * Creates the header that the Topaz session sends with its data.
 */
package com.beltatia.platform.services.analytics.topaz;

import java.util.Map;

public interface SessionHeaderCreator {
    Map<String, String> createHeader();
}
