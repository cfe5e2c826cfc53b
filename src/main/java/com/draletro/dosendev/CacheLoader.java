package com.draletro.dosendev;

/** A pending cache request of a screen, dropped with the cache service connection. */
public interface CacheLoader {
}
