package com.velvalia.app02hd;

import java.util.LinkedList;

/**
 * Queue of received frames shared between the receive thread and the play/download threads.
 * Each entry is a copy of the bytes handed to addLast, so the caller may reuse its buffer.
 */
public class FIFO {

	private LinkedList<byte[]> m_list = new LinkedList<byte[]>();
	private long m_nTotalReceiveByte = 0;

	public synchronized void addLast(int streamIOType, byte[] buf, int len) {
		byte[] data = new byte[len];
		System.arraycopy(buf, 0, data, 0, len);
		m_list.addLast(data);
		m_nTotalReceiveByte += len;
	}

	/**
	 * Returns the oldest entry, or null when the queue is empty.
	 */
	public synchronized byte[] removeHead() {
		if (m_list.isEmpty()) {
			return null;
		}
		return m_list.removeFirst();
	}

	/**
	 * Empties the queue and starts the received-byte count again.
	 */
	public synchronized void removeAll() {
		m_list.clear();
		m_nTotalReceiveByte = 0;
	}

	/**
	 * Drops the count oldest entries (all of them when count exceeds the queue).
	 */
	public synchronized void removeRemainCount(int count) {
		for (int i = 0; i < count && !m_list.isEmpty(); i++) {
			m_list.removeFirst();
		}
	}

	public synchronized int getNum() {
		return m_list.size();
	}

	public synchronized boolean isEmpty() {
		return m_list.isEmpty();
	}

	/**
	 * Bytes added since the queue was created or last emptied with removeAll.
	 */
	public synchronized long getTotalReceiveByte() {
		return m_nTotalReceiveByte;
	}
}
