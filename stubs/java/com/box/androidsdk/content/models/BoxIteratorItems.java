package com.box.androidsdk.content.models;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the Box Android SDK (not served): the items a listing or search gave. */
public class BoxIteratorItems implements Iterable<BoxItem> {
    private final List<BoxItem> mItems = new ArrayList<>();

    public BoxIteratorItems(BoxSession session, File[] files) {
        Arrays.sort(files);
        for (File file : files) {
            mItems.add(session.item(file));
        }
    }

    @Override
    public Iterator<BoxItem> iterator() {
        return mItems.iterator();
    }
}
