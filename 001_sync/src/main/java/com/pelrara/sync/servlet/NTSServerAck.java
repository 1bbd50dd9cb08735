/*
 * An acknowledgement built from a received request with type ACK; it never times out, and
 * processing it does nothing.
 */
package com.pelrara.sync.servlet;

public class NTSServerAck extends NTSServerToServerDefaultListener {
	private static final long serialVersionUID = 387911782513750358L;

	public NTSServerAck(NTSServerToServerSerializable req) {
		super(req, NTSServerToServerSerializable.Type.ACK);
	}
	

	@Override
	public long getTimeout() {
		// Acks don't timeout
		return 0;
	}
	
	@Override
	public void process() {
	}
}
