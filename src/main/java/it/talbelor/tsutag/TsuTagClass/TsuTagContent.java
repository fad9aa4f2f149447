/*
 * Keeps tag items both in insertion order and keyed by id; addItem updates both collections
 * together.
 */
package it.talbelor.tsutag.TsuTagClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds tag items, both as a list and indexed by ID.
 */
public class TsuTagContent {

    /**
     * The items in insertion order.
     */
    public List<TsuTagItem> ITEMS = new ArrayList<>();

    /**
     * The items, by ID.
     */
    public Map<String, TsuTagItem> ITEM_MAP = new HashMap<>();

    public void addItem(TsuTagItem item) {
        ITEMS.add(item);
        // A duplicate id is appended to the list again but replaces the map entry, so the list can
        // outgrow the map.
        ITEM_MAP.put(item.id, item);
    }

}
