/*
 * Stores values in a hash map keyed by any object.
 */
package com.solvavo.vm;

import java.util.HashMap;

/**
 * A Lua table: values by key, and rows that add() appends under the keys 1, 2, 3 and so on.
 */
public class LuaTable {

    private final HashMap<Object, Object> entries = new HashMap<Object, Object>();
    private int length;

    public void setTable(Object key, Object value) {
        entries.put(key, value);
    }

    public Object getTable(Object key) {
        return entries.get(key);
    }

    public void add(Object value) {
        // Pre-increment makes the first row key 1. setTable with an integer key does not move
        // length, so a later add can overwrite that entry.
        setTable(++length, value);
    }
}
