/*
 * Runs visitor callbacks over iterables and arrays, stopping at the first visit that returns true.
 * Every overload ends in the ModifVisitor loop, which passes the live iterator so a callback may
 * remove the current element; Container is a mutable holder an anonymous visitor can write a
 * result into.
 */
package com.torrerio.services.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IterableUtil {

    private IterableUtil() {
    }

    /**
     * Wraps the plain visitor in a ModifVisitor that ignores the iterator, so both kinds share one
     * loop and one stop rule.
     */
    public static <T> void iterate(Iterable<T> iterable, final Visitor<T> visitor) {
        iterate(iterable, new ModifVisitor<T>() {
            @Override
            public boolean visit(Iterator<T> it, T t) {
                return visitor.visit(t);
            }
        });
    }

    public static <T> void iterate(Iterable<T> iterable, ModifVisitor<T> visitor) {
        Iterator<T> itr = iterable.iterator();
        while (itr.hasNext()) {
            // next() runs before visit, so itr.remove() inside the visitor removes the element it
            // was just given.
            if (visitor.visit(itr, itr.next())) {
                break;
            }
        }
    }

    /**
     * Works on a copy so removals through the iterator are possible; the result is an array of the
     * same component type as arr.
     */
    public static <T> T[] iterate(T[] arr, ModifVisitor<T> visitor){
        List<T> list = new ArrayList<T>(Arrays.asList(arr));
        iterate(list, visitor);
        return list.toArray(Arrays.copyOf(arr, 0));
    }

    /**
     * Arrays.asList is a fixed-size view backed by arr; a plain Visitor never sees the iterator,
     * so nothing tries to remove through it.
     */
    public static <T> void iterate(T[] arr, Visitor<T> visitor){
        iterate(Arrays.asList(arr), visitor);
    }

    public interface Visitor<T> {
        public boolean visit(T t);
    }

    public interface ModifVisitor<T> {
        public boolean visit(Iterator<T> itr, T t);
    }

    public static class Container<T> {

        private T val;

        public Container() {
        }

        public Container(T val) {
            this.val = val;
        }

        public void set(T val) {
            this.val = val;
        }

        public T get() {
            return val;
        }
    }
}
