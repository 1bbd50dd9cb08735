/*
 * A sink that is handed objects through push_back; setComplete marks the end of input.
 */
package com.pelrara.sync.caf.util;

public interface IConsumer {
	void push_back(Object data);

	void setComplete();

}
