package com.epson.memcardacc;

import java.util.HashMap;

/**
 * In-memory map from a card file path to its cached thumbnail file (see BitmapCache).
 */
public class CacheHashMap<K, V> extends HashMap<K, V> {
}
