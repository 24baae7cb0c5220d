/*
 * Declares three constants, NONE, PREFETCH and NAVIGATE, with no attached behavior.
 */
package com.selrodor.cuelightshow;

public enum ContentLoadType {NONE,PREFETCH,NAVIGATE};
