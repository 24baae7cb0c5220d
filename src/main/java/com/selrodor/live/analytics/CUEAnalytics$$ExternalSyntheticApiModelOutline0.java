/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.selrodor.live.analytics;

public final class CUEAnalytics$$ExternalSyntheticApiModelOutline0 {
}
