package org.telvolor.utils;

import java.util.Comparator;

/**
 * Sort utility to sort items of an array and return the
 * index of sorted elements
 *
 * @param <E> type of element
 */
public class SortUtil<E> 
{

	/**
	 * This is the public interface of the class.  It allows sorting
	 * an array but returns the indexes of sorted elements.
	 * 
	 * @param array The array of elements
	 * @param index The array to store result (if null, a new array will be created).
	 * 		the size must be no less than end
	 * @param comparer comparator for comparing the elements
	 * @param start starting index for the sorted index
	 * @param end ending index (exclusive) for the sorted index
	 */
	public int[] sortIndex(E[] array, int[] index, Comparator<E> comparer, int start, int end)
	{
		// A supplied index array must hold at least end entries; slots outside start to end - 1
		// are left as they are.
		int n = array.length;
		if (index == null) {
			index = new int[n];
		}
		for (int i = start; i < end; ++i) {
			index[i] = i;
		}
		// The array itself is reordered in place too; afterwards index[k] is the original position
		// of the element now at k.
		this.quickSort(array, index, comparer, start, end-1);
		return index;
	}
	
	private void swap(E[] items, int[] indexes, int i, int j)
	{
		E Eobj = items[i];
		int indexTemp = indexes[i];
		
		items[i] = items[j];
		indexes[i] = indexes[j];
		
		items[j] = Eobj;
		indexes[j] = indexTemp;
	}

	/**
	 * A classic quick sort algorithm, sorting items[l..r] in place
	 * and moving the indexes along with the items.
	 */
	private void quickSort(E items[], int[] indexes, Comparator<E> comparer, int l, int r) 
	{
		if (r > l) 
		{
			// A middle pivot avoids the deepest recursion on input that is already sorted.
			int m = (l + r) / 2;
			if (m != l) {
				this.swap(items, indexes, m, l); 
			}

			E pivot = items[l];
			// Ends as the rightmost index holding a value below the pivot, or l - 1; elements
			// after it up to j equal the pivot.
			int p = l - 1; 				// location of the pivot value
			
			int i = l + 1;
			int j = r;
			
			while (i <= j) 
			{
				int cn = comparer.compare(items[i], pivot);
				if (cn <= 0) 
				{
					if (cn < 0) {
						p = i; 
					}
					++i;
				} 
				else 
				{
					// values get swapped
					while (true) 
					{
						cn = comparer.compare(items[j], pivot);
						if (cn > 0)
						{
							--j;
							if (i > j) {
								break;
							}
							continue;
						}
						this.swap(items, indexes, i, j);
						if (cn < 0) {
							p = i; 
						}
						++i;
						--j;
						break;
					}
				}
			}
			if (p > l) 
			{
				this.swap(items, indexes, l, p); 											
				this.quickSort(items, indexes, comparer, l, p - 1);
			}
			// Positions j + 1 to r hold only elements greater than the pivot.
			this.quickSort(items, indexes, comparer, j + 1, r);
		}
	}

	

}
