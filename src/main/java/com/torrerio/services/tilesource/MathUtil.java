/*
 * Compares doubles within an absolute tolerance and builds arrays from them. The two-argument
 * forms use DEFAULT_TOLERANCE, and unionDoubles merges arrays by testing each new value with
 * containsDouble.
 */
package com.torrerio.services.tilesource;

import java.util.ArrayList;
import java.util.List;

public class MathUtil {
    /**
     * The tolerance is absolute, not relative: doubleEquals(1.0, 1.0 + 5e-11) is true, while
     * values 1e-9 apart are not equal.
     */
    static final double DEFAULT_TOLERANCE = 1e-10;

    public static boolean containsDouble(double[] arr, double v) {
        return containsDouble(arr, v, DEFAULT_TOLERANCE);
    }

    public static boolean containsDouble(double[] arr, double v, double tolerance) {
        if (arr == null) {
            return false;
        }
        for (double value : arr) {
            if (doubleEquals(value, v, tolerance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first index within DEFAULT_TOLERANCE of match, or -1. Unlike containsDouble, a
     * null array throws instead of counting as a miss.
     */
    public static int getMatchedIndex(double[] arr, double match) {
        int matchedIndex = -1;
        if (arr == null) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < arr.length; i++) {
            if (doubleEquals(arr[i], match)) {
                matchedIndex = i;
                break;
            }
        }
        return matchedIndex;
    }

    /**
     * Keeps every value of arr in order, then appends each value of other that is not within
     * tolerance of a value in arr. Values repeated inside other are each appended, because only
     * arr is checked. Example: {1, 2} and {2, 3} give {1, 2, 3}.
     */
    public static double[] unionDoubles(double[] arr, double[] other) {
        List<Double> resultList = new ArrayList<Double>();
        if (arr == null) {
            arr = new double[0];
        }
        for (double v : arr) {
            resultList.add(v);
        }
        if (other != null) {
            for (double v : other) {
                if (!containsDouble(arr, v)) {
                    resultList.add(v);
                }
            }
        }
        return doubleListToArray(resultList);
    }

    public static double[] doubleListToArray(List<Double> list) {
        if (list == null) {
            return null;
        }
        int size = list.size();
        double[] result = new double[size];
        for (int i = 0; i < size; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static boolean doubleEquals(double a, double b) {
        return Math.abs(a - b) <= DEFAULT_TOLERANCE;
    }

    public static boolean doubleEquals(double a, double b, double tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

}
