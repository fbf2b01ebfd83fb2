/*
 * Non-blocking FIFO of (what, payload) messages backed by ConcurrentLinkedQueue, usable across
 * threads; dequeue returns the oldest message, or null when empty.
 */
package com.dalvolin.husubao.thread;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueue {

	private final ConcurrentLinkedQueue<Message2> queue
			= new ConcurrentLinkedQueue<Message2>();

	public void enqueue(int what, Object payload) {
		Message2 m = new Message2(what, payload);
		queue.add(m);
	}
	
	public Message2 dequeue() {
		return queue.poll();
	}
	
	public static class Message2 {
		public final int what;
		public final Object payload;
		Message2(int what, Object payload){
			this.what = what;
			this.payload = payload;
		}
	}
}
