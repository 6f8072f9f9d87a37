// Stand-in for Firebase Realtime Database (DataSnapshot): a copy of the value at a path.
package com.google.firebase.database;

import java.util.Collection;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return (value instanceof Map && !((Map<?, ?>) value).isEmpty())
                || (value instanceof Collection && !((Collection<?>) value).isEmpty());
    }

    /** HashMap for a node with children, ArrayList for a list, Long, Double, Boolean or String for a leaf; null when absent. */
    public Object getValue() {
        return value;
    }
}
