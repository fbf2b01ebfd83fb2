/*
 * Keeps the most recent capacity items as a ring buffer. Until it is full, add appends and
 * insertPos stays 0. Once full, add overwrites the oldest slot at insertPos and advances it,
 * wrapping to 0. Reads start at insertPos, so index 0 is always the oldest. Example: capacity 3
 * after adding a, b, c, d stores [d,b,c] with insertPos 1, so get(0) is b and toList gives
 * [b,c,d].
 */
package com.dalvolin.husubao.utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class FixedSizeQueue<T> {
	private final int capacity;
	private final List<T> list;
	private int insertPos;

	/**
	 * Rejects a capacity of zero or less with InvalidParameterException.
	 */
	public FixedSizeQueue(int capacity) throws InvalidParameterException {
		if (capacity <= 0) {
			throw new InvalidParameterException();
		}
		this.capacity = capacity;
		this.list = new ArrayList<T>(capacity);
	}

	public void addAll(Iterable<T> iterable) {
		for (T obj : iterable) {
			add(obj);
		}
	}

	public void add(T obj) {
		if (list.size() < this.capacity) {
			list.add(obj); // 填充未满，直接追加
		} else {
			list.set(insertPos, obj); // 填充已满，替换原坐标位置上的对象
			++insertPos;
			if (insertPos >= capacity) {
				insertPos = 0;
			}
		}
	}

	public void clear() {
		insertPos = 0;
		list.clear();
	}

	public int getCount() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public T get(int index) throws IndexOutOfBoundsException {
		if (index < 0 || index >= list.size()) {
			throw new IndexOutOfBoundsException();
		}
		// Wraps at most once because index is below the current count, which never exceeds
		// capacity.
		int listIndex = insertPos + index;
		if (listIndex >= capacity) {
			listIndex -= capacity;
		}
		return list.get(listIndex);
	}

	/**
	 * Returns null, not an empty list, when the queue is empty.
	 */
	public List<T> toList() {
		List<T> result = null;
		int count = getCount();
		if (count > 0) {
			result = new ArrayList<T>(count);
			int listIndex = insertPos;
			while (count > 0) {
				if (listIndex >= capacity) {
					listIndex -= capacity;
				}
				result.add(list.get(listIndex));
				++listIndex;
				--count;
			}
		}
		return result;
	}
}
