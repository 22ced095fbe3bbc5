/*
 * Keeps one shared list of Item objects behind a lazily created singleton. Every read or write of
 * the list runs under the instance's lock, and items are found by sid or grouped by parent pid.
 */
package com.yy.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 项目列表
 */
public class ChannelItems {


    private ChannelItems() {
    }

    private static ChannelItems instance = null;

    public static synchronized ChannelItems getInstance() {
        if (instance == null)
            instance = new ChannelItems();
        return instance;
    }

    List<Item> items = new ArrayList<Item>();

    // 获取给定项目的所有子项目
    public List<Item> getChildren(int pid) {
        // Matches go into a new list, so callers can iterate the result after the lock is
        // released.
        List<Item> tmpList = new ArrayList<Item>();
        synchronized (this) {
            for (Item item : items) {
                if (item.getPid() == pid)
                    tmpList.add(item);
            }

            return tmpList;
        }
    }

    public void addItem(Item item) {
        synchronized (this) {
            items.add(item);
        }
    }

    public void addItems(List<Item> list) {
        synchronized (this) {
            // A null list leaves the current items untouched; any other list replaces them
            // entirely.
            if (list != null) {
                items.clear();
                items.addAll(list);
            }
        }
    }

    public Item getItem(int sid) {
        synchronized (this) {
            Iterator<Item> iterator = items.iterator();
            while (iterator.hasNext()) {
                Item item = iterator.next();
                // Returns the first item with a matching sid, or null when none matches.
                if (item.getSid() == sid)
                    return item;
            }
            return null;
        }
    }

}
