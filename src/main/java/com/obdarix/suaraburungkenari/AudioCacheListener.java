package com.obdarix.suaraburungkenari;

/**
 * Marks a class that keeps the current audio cache up to date.
 */
public interface AudioCacheListener {
}
