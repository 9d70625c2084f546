/*
 * Numeric helpers: a relative-tolerance equality test, and a routine that sorts an array and
 * reduces it to its distinct positive values, merging near-equal neighbours.
 */
package com.torrerio.android.maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MathUtils{


	public static boolean isApproximatelyEqual(double a, double b) {
		// The tolerance is a hundred-thousandth of |a|, so when a is 0 nothing counts as equal.
		if (Math.abs(a - b) < Math.abs(a) / 100000) {
			return true;
		} else {
			return false;
		}
	}

	public static double[] distinctValues(double[] a) {
		// Sorts the caller's array in place, and an empty array fails at a[0].
		Arrays.sort(a);
		List<Double> list = new ArrayList<Double>();
		int i = 0;
		double prev = a[0];
		// Leading values not above about 1e-10 are skipped, and null is returned if none are
		// positive.
		if (prev < 0.0000000001) {
			for (i = 1; i < a.length; i++) {
				if (a[i] > 0.0000000001) {
					prev = a[i];
					break;
				}
			}
			if (prev < 0.0000000001) {
				return null;
			}
		}
		list.add(prev);
		// Each value is compared with the last one kept, e.g. 1.0, 1.000001, 2.0 gives 1.0 and
		// 2.0.
		for (i++; i < a.length; i++) {
			if (prev > 0.0000000001
					&& !isApproximatelyEqual(prev, a[i])) {
				prev = a[i];
				list.add(prev);
			}
		}
		int size = list.size();
		double[] values = new double[list.size()];
		for (i = 0; i < size; i++) {
			values[i] = list.get(i);
		}
		return values;
	}
}
