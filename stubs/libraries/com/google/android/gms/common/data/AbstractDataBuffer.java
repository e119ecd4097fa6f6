// Stand-in for Google Play services' AbstractDataBuffer (the Play services app is absent here): the
// results of a request, held in a list until released.
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Releasable;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Releasable, Iterable<T> {
    private final List<T> items;

    protected AbstractDataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public void release() {
        items.clear();
    }
}
