// Stand-in for the screenshot-task SDK's start options.
package com.fendasz.moku.planet.entity;

import java.util.HashMap;

public class MokuOptions extends HashMap<String, Object> {
    public void putString(String key, String value) { put(key, value); }
    public void putInteger(String key, int value) { put(key, value); }
}
