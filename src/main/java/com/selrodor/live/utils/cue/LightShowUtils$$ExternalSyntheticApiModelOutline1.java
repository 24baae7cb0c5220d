/*
 * Empty final class with no fields, methods or behaviour of its own.
 */
package com.selrodor.live.utils.cue;

public final class LightShowUtils$$ExternalSyntheticApiModelOutline1 {
}
