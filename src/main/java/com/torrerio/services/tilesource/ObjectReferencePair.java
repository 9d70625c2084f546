/*
 * Pairs a shared object with the list of holders that reference it, and guards the list with a
 * lock so concurrent add, remove and size calls don't interleave. Holders are matched by identity,
 * so add refuses the same instance twice and returns false, and remove drops only that instance.
 * The container releases obj when the size reaches zero.
 */
package com.torrerio.services.tilesource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ObjectReferencePair<O, R> {
    public O obj;
    public List<R> referenceList = new ArrayList<R>();
    private ReentrantLock lock = new ReentrantLock();

    public ObjectReferencePair(O obj) {
        this.obj = obj;
    }

    public boolean add(R reference) {
        try {
            lock.lock();
            for (int i = 0; i < referenceList.size(); i++) {
                if (reference == referenceList.get(i)) {
                    return false;
                }
            }
            return referenceList.add(reference);
        } finally {
            lock.unlock();
        }
    }

    public void remove(R reference) {
        try {
            lock.lock();
            for (int i = 0; i < referenceList.size(); i++) {
                if (reference == referenceList.get(i)) {
                    referenceList.remove(i);
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public int getReferenceSize() {
        try {
            lock.lock();
            return referenceList.size();
        } finally {
            lock.unlock();
        }
    }
}
