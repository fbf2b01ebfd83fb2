/*
 * Lists this process's threads by running ps on a worker thread and streaming each output line
 * into a text view. The worker posts lines to the activity's handler, which keeps at most the last
 * 100 lines in a buffer. A dump starts on every onStart and is stopped in onStop. The refresh
 * button stays disabled while a dump runs and is re-enabled by the final done message.
 */
package com.dalvolin.husubao.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.WeakHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Queue;

public class ThreadTimeActivity extends Activity {

	private static class ThreadTimeHandler extends WeakHandler<ThreadTimeActivity> {

		private final StringBuilder buffer = new StringBuilder(1024);
		/**
		 * Length of each buffered line including its newline, oldest first, so the oldest line can
		 * be cut from the front of buffer.
		 */
		private final Queue<Integer> lineLength = new LinkedList<Integer>();

		public ThreadTimeHandler(ThreadTimeActivity obj) {
			super(obj);
		}

		@Override
		protected void onMessage(ThreadTimeActivity obj, Message msg) {
			switch (msg.what) {
				case MSG_CLEAR:
					this.buffer.delete(0, buffer.length());
					this.lineLength.clear();
					obj.contentText.setText("");
					break;
				case MSG_LINE:
					// At 100 lines the oldest line is removed before appending; for example, a
					// first line of 40 characters plus its newline deletes 41 characters.
					if (lineLength.size() >= 100) {
						int len = lineLength.poll();
						buffer.delete(0, len);
					}
					appendLine(obj, msg.obj.toString());
					break;
				case MSG_DONE:
					// Clearing dumpThread lets startDump begin a new run.
					obj.dumpThread = null;
					obj.refreshButton.setEnabled(true);
					break;
				default:
					break;
			}
		}

		private void appendLine(ThreadTimeActivity obj, String line) {
			buffer.append(line).append('\n');
			int len = line.length() + 1;
			this.lineLength.offer(len);
			obj.contentText.setText(buffer.toString());
		}
	}


	private static final int MSG_CLEAR = 0;
	private static final int MSG_LINE = 1;
	private static final int MSG_DONE = 2;

	private ThreadTimeHandler handler;
	private TextView contentText;
	private Button refreshButton;
	private PsReaderThread dumpThread;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thread_time);
		handler = new ThreadTimeHandler(this);
		contentText = (TextView) findViewById(R.id.text_content);
		refreshButton = (Button) findViewById(R.id.button_thread_time_refresh);
		refreshButton.setOnClickListener(new ThreadTimeRefreshListener(this));
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop drops the handler, so a restarted activity needs a new one
		if (handler == null) {
			handler = new ThreadTimeHandler(this);
		}
		startDump();
	}

	@Override
	protected void onStop() {
		// The thread is joined before the handler is dropped, so its final sendEmptyMessage cannot
		// see a null handler. Queued lines and the done message are then discarded, which is why
		// dumpThread is cleared here.
		if (dumpThread != null) {
			dumpThread.stopDump();
			dumpThread = null;
		}
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onStop();
	}
	
	final void startDump() {
		if (dumpThread == null) {
			// CLEAR is queued before the worker starts, so it is handled ahead of any line from
			// the new run.
			handler.sendEmptyMessage(MSG_CLEAR);
			refreshButton.setEnabled(false);
			dumpThread = new PsReaderThread(android.os.Process.myPid());
			dumpThread.start();
		}
	}


	private class PsReaderThread extends Thread {

		/**
		 * Written by stopDump on another thread and read by the worker loop, hence volatile.
		 */
		private volatile boolean stopped;
		private final int pid;

		public PsReaderThread(int pid) {
			super("Show Threads Time");
			this.pid = pid;
		}

		/**
		 * Blocks the calling thread until run returns.
		 */
		public void stopDump() {
			this.stopped = true;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {}
		}

		@Override
		public void run() {
			try {
				// stderr is merged into the output, so any ps error text shows up as ordinary
				// lines.
				Process psProcess = new ProcessBuilder()
						.command("ps", "-t", "-x", Integer.toString(pid))
						.redirectErrorStream(true)
						.start();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(psProcess.getInputStream()));
					String line;
					while (!stopped) {
						line = reader.readLine();
						if (line == null) {
							break;
						}
						sendLine(line);
					}
				} finally {
					// The ps process is destroyed whether reading reached end of output, was
					// stopped or threw.
					psProcess.destroy();
				}
			} catch (IOException e) {
				// A failure to start or read appears as a line holding the exception message;
				// MSG_DONE is sent in every case.
				sendLine(e.getMessage());
			} finally {
				handler.sendEmptyMessage(MSG_DONE);
			}
		}

		private void sendLine(String line) {
			// Reads the activity's current handler field at each send.
			handler.sendMessage(handler.obtainMessage(MSG_LINE, line));
		}
	}

}
