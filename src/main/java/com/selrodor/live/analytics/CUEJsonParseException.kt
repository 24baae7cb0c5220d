/*
 * Wraps a JSON parse failure, quoting the cause's message and the JSON.
 */
package com.selrodor.live.analytics

internal class CUEJsonParseException(json: String, throwable: Throwable) : Exception("JSON parse exception: ${throwable.message}\nJSON object: $json", throwable)
