package com.pelrara.sync.caf.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Unsynchronized list-backed queue. Items are never removed, so memory grows with every push_back.
 */
public class SimpleProducerConsumer implements IEnumObject, IConsumer {

	private final List<Object> _queue = new ArrayList<Object>();
	int _currentPosition = 0;

	public SimpleProducerConsumer() {
		_currentPosition = 0;
	}

	@Override
	public int Next(Object[] results) {
		int i = 0;
		// Copies up to results.length items starting from the read cursor and advances the cursor.
		// Items read once are never returned again.
		for (i = 0; ((i < results.length) && (_currentPosition < (_queue.size()))); i++, _currentPosition++) {
			results[i] = _queue.get(_currentPosition);
		}
		return i;
	}

	@Override
	public void push_back(Object data) {
		_queue.add(data);
	}

	@Override
	public void setComplete() {
		// We don't worry about setComplete as it is not currently needed in
		// this implementation
	}
}
