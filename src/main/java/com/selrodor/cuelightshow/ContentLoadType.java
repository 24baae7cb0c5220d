package com.selrodor.cuelightshow;

/**
 * Only the constant names are defined here; NONE is the first constant, ordinal 0.
 */
public enum ContentLoadType {NONE,PREFETCH,NAVIGATE};
