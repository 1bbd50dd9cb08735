package com.pelrara.sync.db;

import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.db.queries.MoveSelectAccountNotMoved;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TDSUser;
import com.pelrara.sync.util.TDSUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Moves multiple accounts to a destination host.
 */
public class MoveUserMultiple {
    
    /**
     * The starting index from where the accounts will be moved
     */
	private final int startIndex;
	
	/**
	 * The number of accounts to be moved
	 */
	private final int numbOfUsers;
	
	/**
	 * The destination host where the accounts will be moved
	 */
	private final String destination;
	
	/**
	 * List of users obtained from the start index and the number of users to be moved
	 */
	private final List<TDSUser> users = new ArrayList<TDSUser>();

    /**
     * The total number of subscribers
     */
    private int totalSubscribers = 0;
    
    /**
     * Creates an instance of the MoveUserMultiple class
     * @param startIndex the starting index from where the accounts will be moved
     * @param numberOfUsers the number of accounts to be moved
     * @param destination the destination host where the accounts will be moved
     */
	public MoveUserMultiple(int startIndex, int numberOfUsers, String destination) {
		this.startIndex = startIndex;
		this.numbOfUsers = numberOfUsers;
		// The requested count is published before any users are selected, so it reflects the
		// request even if selection later finds fewer accounts.
		Stats.setStat("Move.Count.Requested", this.numbOfUsers);
		this.destination = destination;
	}
	/**
	 * This method is used to obtain the list of users from TDS, by using the start index and the number of users to be moved.
	 * 
	 * @param activeFirst passed on to TDS when selecting the users
	 * @return the number of users selected, or -1 if the selection failed
	 */
    public int getUserList(boolean activeFirst) {
	try {
	    // Selection failures are logged and reported to the caller as -1.
	    totalSubscribers = TDSUtil.getCurrentAssignedUsers(startIndex, numbOfUsers, users, activeFirst);
	} catch (Exception e) {
	    if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.db","MoveUserMultiple","getUserList",58,0,e); }
	    return -1;
	}
	// The list is never cleared here, so calling this twice on one instance appends a second
	// selection to the first.
	return users.size();
    }
    
    /**
     * This method is used to move the accounts one at a time using the TDS service calls.
     * When failure occurs it saves that account within the failed moves and keeps moving the next
     * until there are no more accounts in the list, the configured failure tolerance is exceeded
     * or a quit is requested.
     * 
     * @param activeFirst passed on to TDS when selecting the users
     * @return true if all the accounts successfully moved
     */
	public boolean executeMultipleMovesUsingTDS(boolean activeFirst) {
		// The flag is static and shared, so resetting it here also clears a quit request aimed at
		// any other multiple move running at the same time.
		MoveUserCommand.isQuitRequested = false;     // Set quit condition false at the beginning of each multiple move
		boolean success = false;
		Set<TDSUser> failedMoves = new HashSet<TDSUser>();
              int tolerateFailCount = Configuration.NTS_MOVE_USER_N_FAILURE_TOLERANCE.getInt();
              int i = 0;
              // A configured tolerance of -1 means unlimited failures.
              if (tolerateFailCount == -1)
                  tolerateFailCount = Integer.MAX_VALUE;
	        
		try {
		    // Get the list of users from the TDS service
                  if (getUserList(activeFirst) < 0)
                      return false;
                  Stats.setStat("Move.Count.Subscribers", totalSubscribers);
                  Stats.setStat("Move.Count.MovableUsersFound", this.users.size());
                  Stats.setStat("Move.Count.Remaining", this.users.size());
                  
			// The list is created at construction and never reassigned, so only the empty check
			// can take effect here.
			if((null == this.users) || (this.users.isEmpty())) {        // If no user found, return.
				if (XLog.isLoggable(XLog.INFO))
					 XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingTDS",131,0,"No users found that can be moved.");
				return true;
		         }
		         
                  MainTask.getInstance().consolePrintLine("Move User: Traveler will move " + this.users.size()+ " users.", true, true);
		    // Move the accounts one at a time
			for(; (i < users.size()) && (failedMoves.size() <= tolerateFailCount); i++) {
				// Quit is checked before each move, never during one, so the account in progress
				// always finishes its move first.
				if(MoveUserCommand.isQuitRequested || Dispatch.isQuitRequested()) {
					if (XLog.isLoggable(XLog.INFO))
						 XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingTDS",98,0,"MoveUser: Quit requested during multiple move.");
					if (XLog.isLoggable(XLog.INFO))
						 XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingTDS",99,0,"Moves attempted: " + i +
                                                                " Moves failed: " + failedMoves.size());
					// A quit skips the summary and the failed-account list; only the attempted and
					// failed counts are logged.
					return false;
				 }

				TDSUser user = users.get(i);
				MoveUserCommand muc = new MoveUserCommand(user, destination);
				if(!(muc.executeMove())) {
					// Remaining drops on failure as well as on success, because it counts accounts
					// not yet attempted.
					Stats.dec("Move.Count.Remaining");
				       MainTask.getInstance().consolePrintLine("Account "+ user.getSubscriberID()+" failed to move.", true, true);
					if (XLog.isLoggable(XLog.INFO))
						 XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingTDS",110,0,"MoveUser: Account "+ user.getDNName()+" failed to move.");
                              // Failed users are kept in a HashSet, so duplicate users in the list
                              // count once and the failed count can then be below the real number
                              // of failures.
                              failedMoves.add(user);
				} 
                        else {
					Stats.dec("Move.Count.Remaining");
					// Only a successful move lowers the subscriber count.
					Stats.dec("Move.Count.Subscribers");
                              MainTask.getInstance().consolePrintLine("MoveUser: Account "+user.getSubscriberID()+" move succeeded.\r", false, false);
					if (XLog.isLoggable(XLog.INFO))
					    XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingTDS",119,0,"MoveUser: Account "+ user.getDNName()+" move succeeded.");
                         }
			   }     // End of for

                  if (failedMoves.size() > tolerateFailCount) {
                      if (XLog.isLoggable(XLog.INFO))
                          XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingTDS",125,0,"MoveUser: Failed " + failedMoves.size() + " moves and quitting due to the fail tolerance of " + tolerateFailCount + ". Attempted " + i + " of " + users.size() + " moves.");
                  }
			
                  // With i attempted and f failed, i - f succeeded; for example 10 attempted with
                  // 3 failed reports 7 moved.
                  MainTask.getInstance().consolePrintLine("MoveUser: "+(i-failedMoves.size())+" accounts successfully moved.", true, true);
			if(!(failedMoves.isEmpty())) {
                         // All accounts are not moved successfully.
				MainTask.getInstance().consolePrintLine("MoveUser: "+failedMoves.size()+" accounts failed to move.", true, true);
				// When the loop ran to the end, i equals the list size and this prints zero.
				MainTask.getInstance().consolePrintLine("MoveUser: "+(users.size()-i)+" accounts never attempted due to previous failures.", true, true);
				for (TDSUser fMove : failedMoves) {
					if (XLog.isLoggable(XLog.INFO))
					    XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingTDS",146,0,"MoveUser: "+fMove.toString());
				}
			} 
                    else {       // All accounts are moved successfully
				success = true;
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
			    XLog.zIMPLerror("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingTDS",157,0,e);
		}

		// Any exception after the move loop starts leaves the result false, even if every move
		// already succeeded.
		return success;
	}
	
	
    /**
     * This method is used to move the accounts one at a time while querying the AccountTable 
     * to get the list of the accounts to be moved. At the end log the failed moves and the
     * number of successfully moved accounts
     * 
     * @return true if all the accounts are moved successfully.
     */
    public boolean executeMultipleMovesUsingAccountTable() {
	    boolean isMultipleMoveSuccessful = false;
	    Set<MoveSelectAccountNotMoved.ResultRow> failedMoves = new HashSet<MoveSelectAccountNotMoved.ResultRow>();
	    try {
	        // The mask arguments are passed to the query as given; the requested count limits the
	        // rows, and the start index is not used by this path.
	        MoveSelectAccountNotMoved.ResultRow[] usersArray = MoveSelectAccountNotMoved.getArray(
	                8L, 
	                8L, 
	                16L,
	                16L,
	                256L,
	                256L,
	                32L,
                    32L,
	                this.numbOfUsers);

	        Stats.setStat("Move.Count.MovableUsersFound", usersArray.length);
	        Stats.setStat("Move.Count.Remaining", usersArray.length);
	        
	        if(usersArray.length == 0) {
	            if (XLog.isLoggable(XLog.INFO)) 
	                XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",200,0,
	                        "MoveUser: All accounts are in either \"Move in Progress\" or \"Move Succeeded\" state. No accounts to be moved.");
	            return true;
	        }
	        
	        // No failure tolerance applies here; every selected account is attempted unless a quit
	        // is requested.
	        for (MoveSelectAccountNotMoved.ResultRow account : usersArray) {
	            if(MoveUserCommand.isQuitRequested || Dispatch.isQuitRequested()) {
	                if (XLog.isLoggable(XLog.INFO))
						 XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",181,0,"MoveUser: Quit requested during multiple move.");
	                // Unlike the other path, this one does not reset the static quit flag at the
	                // start, so a quit left over from a previous run stops this run before its
	                // first move.
	                return false;
	            }
	                
                // The account is addressed by its login name, not by a user object.
                MoveUserCommand muc = new MoveUserCommand(account.loginName, destination);
                if(!(muc.executeMove())) {
                    Stats.dec("Move.Count.Remaining");
						if(XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",188,0,
                                    "MoveUser: Account "+account.loginName +" failed to move.");
					    // Failed rows are kept in a HashSet, so the success count below relies on
					    // their equality being distinct per row.
					    failedMoves.add(account);
                } else { 
                    Stats.dec("Move.Count.Remaining");
						if(XLog.isLoggable(XLog.INFO))
						    XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",194,0,
                                        "MoveUser: Account "+account.loginName+" succeeded to move.");
                }
            }
        
            if(XLog.isLoggable(XLog.INFO))
                XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",205,0,
                        "MoveUser: "+(usersArray.length-failedMoves.size()) +" accounts moves succeeded."); 
            
			if(!(failedMoves.isEmpty())) {
				if(XLog.isLoggable(XLog.INFO))
                    XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",208,0,"MoveUser: "+failedMoves.size()+" accounts failed to move."); 
                if(XLog.isLoggable(XLog.INFO))
                    XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",209,0,"MoveUser: Accounts.."); 
                for (MoveSelectAccountNotMoved.ResultRow fAccount : failedMoves) {
					if(XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",212,0,
                                "MoveUser: " + fAccount.loginName);
                    }
            } 
            else
                isMultipleMoveSuccessful = true;
	    
        } catch(Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.db","MoveUserMultiple","executeMultipleMovesUsingAccountTable",223,0,e);
        }
        
        return isMultipleMoveSuccessful;
	}
	
	
    /**
     * Lists every selected user, so the output grows with the number of users.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("\nMove User: Start Index: ").append(this.startIndex);
        sb.append("\nMove User: NumberOfUsers requested: ").append(this.numbOfUsers);
        sb.append("\nMove User: Total Subscribers: ").append(this.totalSubscribers);
        sb.append("\nMove User: Number of users selected: ").append(this.users.size());	    
        sb.append("\nMove User: Destination requested: ").append(this.destination);
        for(int i=0; i<users.size(); i++) {
        	sb.append("\nMove User: User[").append(i).append("]:").append(users.get(i).toString());
        }
    	return sb.toString();
    }
}
