// Part of the stand-in devices (StandInCamera, StandInGateway): what a device received, in order, for the
// tests to look at, and a wait for the first entry that matches.
package com.p2p.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class ReceivedLog<T> {
	private final List<T> m_entries = new ArrayList<T>();

	synchronized void add(T entry) {
		m_entries.add(entry);
		notifyAll();
	}

	synchronized List<T> all() {
		return new ArrayList<T>(m_entries);
	}

	synchronized void clear() {
		m_entries.clear();
	}

	/** The first entry that matches, waiting up to timeoutMs for it; null if none came. */
	synchronized T waitFor(Predicate<T> match, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (T entry : m_entries)
				if (match.test(entry))
					return entry;
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}
}
