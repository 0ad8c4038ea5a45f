package garriRel.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting that does not check the comparator's contract (Collections.sort may throw on an
 * inconsistent one).
 */
public class ArraysMod {
	/** Sorts the list in place with a plain merge sort. */
	public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
		// The result is written back only after sorting ends, so a comparator that throws leaves
		// the list untouched.
		List<T> sorted = mergeSort(new ArrayList<T>(list), comparator);
		for (int i = 0; i < sorted.size(); i++)
			list.set(i, sorted.get(i));
	}

	private static <T> List<T> mergeSort(List<T> list, Comparator<? super T> comparator) {
		// Lists that are empty or hold one element are already sorted.
		if (list.size() < 2)
			return list;
		// Example: a list of 5 splits into 2 and 3.
		List<T> left = mergeSort(new ArrayList<T>(list.subList(0, list.size() / 2)), comparator);
		List<T> right = mergeSort(new ArrayList<T>(list.subList(list.size() / 2, list.size())), comparator);
		List<T> merged = new ArrayList<T>(list.size());
		int l = 0, r = 0;
		while (l < left.size() && r < right.size())
			merged.add(comparator.compare(left.get(l), right.get(r)) <= 0 ? left.get(l++) : right.get(r++));
		merged.addAll(left.subList(l, left.size()));
		merged.addAll(right.subList(r, right.size()));
		return merged;
	}
}
