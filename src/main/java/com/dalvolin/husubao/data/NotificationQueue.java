/*
 * Holds notices that must each be handed out once to two consumers, identified by FLAG_FIRST and
 * FLAG_SECOND. add() ignores a notice whose key is already queued; takeForFlag marks every entry
 * not yet taken for that flag and returns them sorted, with urgent ones first. An entry stays
 * queued until both flags have taken it, so the same notice reaches each consumer exactly once.
 */
package com.dalvolin.husubao.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通告消息队列
 */
public class NotificationQueue {

	/**
	 * Bit flags; each consumer passes its own, and an entry's flags collect the bits already
	 * taken.
	 */
	public static final int FLAG_FIRST = 0x01;
	public static final int FLAG_SECOND = 0x02;
	public static final int FLAG_BOTH = FLAG_FIRST | FLAG_SECOND;


	public static final NotificationQueue INSTANCE = new NotificationQueue();

	private final List<NoticeEntry> entries = new ArrayList<NoticeEntry>();

	private NotificationQueue() {
	}


	/**
	 * Returns false for a duplicate key, which only counts notices still queued; a key whose entry
	 * was removed after both takes can be added again.
	 */
	public boolean add(Notice notice) {
		for (NoticeEntry entry : entries) {
			if (entry.notice.key.equals(notice.key)) {
				return false;
			}
		}
		return entries.add(new NoticeEntry(notice));
	}

	public NoticeBatch takeForFlag(int flag) {
		if (!entries.isEmpty()) {
			List<Notice> notices = null;
			// Walking from the end lets remove(i) drop an entry without shifting the entries still
			// to be visited.
			for (int i = entries.size() - 1; i >= 0; --i) {
				NoticeEntry entry = entries.get(i);
				// An entry already taken for this flag is skipped, so a second call with the same
				// flag returns only notices added since.
				if ((entry.flags & flag) == 0) {
					entry.flags |= flag;
					if (notices == null) {
						notices = new ArrayList<Notice>(entries.size());
					}
					notices.add(entry.notice);
					// 所有标志都取过后移出队列
					if (entry.flags == FLAG_BOTH) {
						entries.remove(i);
					}
				}
			}
			if (notices != null) {
				// The batch order comes from the comparator, not from the queue's insertion order.
				Collections.sort(notices, new NoticeComparator(this));
				return new NoticeBatch(notices);
			}
		}
		// Null, not an empty batch, when the queue is empty or nothing is new for this flag.
		return null;
	}

	private static class NoticeEntry {

		public final Notice notice;
		public int flags;

		public NoticeEntry(Notice notice) {
			this.notice = notice;
		}
	}


	public static class Notice {
		public final String key;
		public final String value;
		public final boolean urgent;

		public Notice(String key, String value, boolean urgent) {
			this.key = key;
			this.value = value;
			this.urgent = urgent;
		}
	}

	public static class NoticeBatch {
		private final List<Notice> notices;

		private NoticeBatch(List<Notice> notices) {
			this.notices = notices;
		}

		public boolean isEmpty() {
			return this.notices.isEmpty();
		}

		public int size() {
			return this.notices.size();
		}

		public Notice getNotice(int index) {
			return this.notices.get(index);
		}

		public Notice findByKey(String key) {
			for (Notice notice : this.notices) {
				if (notice.key.equals(key)) {
					return notice;
				}
			}
			return null;
		}

		public boolean containsKey(String key) {
			return findByKey(key) != null;
		}

		/**
		 * Puts a key present in this batch before an absent one: present and absent gives -1,
		 * absent and present gives 1, and two present or two absent keys give 0.
		 */
		public int compareByKey(String key1, String key2) {
			Notice notice1 = findByKey(key1);
			Notice notice2 = findByKey(key2);
			if (notice1 == null) {
				return notice2 != null ? 1 : 0;
			} else if (notice2 == null) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
