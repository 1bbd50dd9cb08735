/*
 * Declares lookup, move and named-action calls for a subscriber, each returning MoveInfo and
 * allowed to throw any Exception.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dto.MoveInfo;

public interface MoveDao {

	public MoveInfo getMoveInfoForUser(String subscriber) throws Exception;
	
	public MoveInfo executeMove(String subscriber, String server) throws Exception;

	public MoveInfo executeAction(String subscriber, String action, String destination) throws Exception;
	
}
