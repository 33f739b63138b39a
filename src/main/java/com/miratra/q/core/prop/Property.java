package com.miratra.q.core.prop;

/** A property of the settings; HistoryPanel holds an empty one and calls nothing on it. */
public interface Property {
}
