/*
 * Orders notices with urgent ones first and then by value in natural String order.
 */
package com.dalvolin.husubao.data;

import java.util.Comparator;

class NoticeComparator implements Comparator {

	final NotificationQueue owner;

	NoticeComparator(NotificationQueue owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareNotices((NotificationQueue.Notice)lhs, (NotificationQueue.Notice)rhs);
	}

	public int compareNotices(NotificationQueue.Notice lhs, NotificationQueue.Notice rhs) {
		// For example, an urgent notice with value "b" sorts before a non-urgent one with "a"; two
		// non-urgent ones with "a" and "b" keep that order.
		return (lhs.urgent != rhs.urgent) ? (lhs.urgent ? -1 : 1) : lhs.value.compareTo(rhs.value);
	}
}
