package com.pelrara.sync.push.messaging;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.util.Configuration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Information for calculating and storing a dynamic heartbeat for a listener.
 */
public final class DiscoveryQueueElement
{
	private String userID = null;
	private String deviceID = null;
	/**
	 * Zero means no optimum is held; the retry check in getNextInterval then treats the retry
	 * period as long past.
	 */
	private long lastOptimumTime = 0L;
	private int currentInterval = 0;
	/**
	 * Equal to the configured maximum while no request has been missed; a smaller value is the
	 * last missed interval and switches growth from doubling steps to halving toward it.
	 */
	private int currentUpperBound = Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt();
	/**
	 * For example, with incFactor 5 the next successful step adds 32 seconds and incFactor becomes
	 * 6.
	 */
	private int incFactor = 0; //2^incFactor = seconds to add for discovery interval
	private long timeEnqueued = 0L;
	/**
	 * Each element has its own formatter, because SimpleDateFormat keeps mutable state and
	 * toString would otherwise share it.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.getDefault());

	private static final String MSG_CURRENT_INTERVAL_NOW = "Current Interval (now ";

	/**
	 * Constructor for this class
	 * @param _userID user identifier
	 * @param _deviceID device identifier
	 */
	public DiscoveryQueueElement(String _userID, String _deviceID)
	{
		// Zero selects normal discovery, which starts from the configured initial value and sets
		// incFactor from it.
		this(_userID, _deviceID, 0);
	}

	/**
	 * Constructor for this class
	 * @param _userID user identifier
	 * @param _deviceID device identifier
	 * @param initialHeartbeatInterval initial hearbeat interval in seconds (optional, default = setting)
	 */
	public DiscoveryQueueElement(String _userID, String _deviceID, int initialHeartbeatInterval)
	{
		this.userID = _userID;
		this.deviceID = _deviceID;

		// Any value of zero or less starts normal discovery; only a positive value is used as
		// given, and then incFactor stays 0.
		if(initialHeartbeatInterval > 0)
		{
			// Initial Discovery
			setCurrentInterval(initialHeartbeatInterval);
		}
		else
		{
			// Normal Discovery
			setCurrentInterval(Configuration.NTS_PUSH_HB_DYNAMIC_INIT.getInt());

			//Calculate 2^incFactor = next increase in interval
			while((1<<this.incFactor) < this.currentInterval)
			{
				// Leaves incFactor at the smallest power of two not below the interval: an
				// interval of 60 gives 6, so the first step adds 64 seconds.
				this.incFactor++;
			}
		}
	}

   /**
	* Reset the state to the start of the normal discovery, despite the current state
	* @param initialHeartbeatInterval initial hearbeat interval in seconds
	*/
	public void reset(int initialHeartbeatInterval)
	{
		//reset the state of the discovery parameters
		this.currentInterval = 0;
		this.lastOptimumTime = 0L;
		this.currentUpperBound = Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt();
		// Clearing incFactor here is required; otherwise the loop below would keep a larger
		// exponent from the earlier search.
		this.incFactor = 0;

		// Bounds the interval to the configured minimum and maximum before the exponent is derived
		// from it.
		setCurrentInterval(initialHeartbeatInterval);

		//Calculate 2^incFactor = next increase in interval
		while((1<<this.incFactor) < this.currentInterval)
		{
			this.incFactor++;
		}
	}

	/**
	 * Get the Device Identifier for this discovery queue element
	 * @return the Device Identifier for this discovery queue element
	 */
	public String getDeviceID()
	{
		return this.deviceID;
	}

	/**
	 * Get the User Identifier for this discovery queue element
	 * @return the User Identifer for this discovery queue element
	 */
	public String getUserID()
	{
		return this.userID;
	}

	/**
	 * Set the time that this element was enqueued into a discovery delay queue
	 * @param _timeEnqueued the time in milliseconds that this element was enqueued
	 */
	public void setTimeEnqueued(long _timeEnqueued)
	{
		this.timeEnqueued = _timeEnqueued;
	}

	/**
	 * Get the time that this element was enqueued into a discovery delay queue
	 * @return the time in milliseconds that this element was enqueued
	 */
	public long getTimeEnqueued()
	{
		return this.timeEnqueued;
	}

	/**
	 * Get the current interval in seconds
	 * @return current interval in seconds
	 */
	public int getCurrentInterval()
	{
		return this.currentInterval;
	}

	/**
	 * Set the current interval in seconds
	 * @param _currentInterval current interval in seconds
	 */
	public void setCurrentInterval(int _currentInterval)
	{
		this.currentInterval = _currentInterval;
		// A negative value restarts discovery; reset calls back here with 0, which the minimum
		// check below then raises.
		if(this.currentInterval < 0)
		{
			//reset to start normal discovery from beginning
			reset(0); // 0 is raised to NTS_PUSH_HB_DYNAMIC_MIN
		}

		// Check interval bounds relative to preference settings
		if(this.currentInterval < Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt())
		{
			// Validate to minimum
			this.currentInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt();
		}
		// The maximum check runs last, so if the minimum is configured above the maximum, the
		// maximum wins.
		if(this.currentInterval > Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt())
		{
			// Validate to maximum
			this.currentInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt();
		}
	}

	/**
	 * Find the next heartbeat interval
	 * @param listener current listener
	 * @param missedInterval missed heartbeat interval in seconds
	 * @return the interval in seconds that should be the next hearbeat
	 */
	public int getNextInterval(Listener listener, int missedInterval)
	{
		boolean foundOptimum = false;
		int existingDirtyBits = listener.getDirtyBits();
		// A missedInterval of zero or less reports a successful heartbeat; a positive value is the
		// interval that failed.
		if (1 > missedInterval)
		{
			// Successful request, so move the interval up towards the upper bound
			// (either the maximum or the last missed interval)

			int nextInterval = 0; // initialize below
			// The retry setting is in minutes; a value of 5 keeps an optimum for 300000 ms before
			// the search climbs again.
			if (Utilities.getSysTime() - this.lastOptimumTime < Configuration.NTS_PUSH_HB_DYNAMIC_RETRY.getInt() * 60L * 1000L)
			{
				// Keep the last optimum until the retry period (in minutes) has passed
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueueElement", "getNextInterval", 252, 0,
						MSG_CURRENT_INTERVAL_NOW+this.currentInterval+") was unchanged because not enough time has passed since the last optimum at "+
						new Date(this.lastOptimumTime));
				}
			}
			else
			{
				//Reset the lastOptimumTime since it has expired
				this.lastOptimumTime = 0L;

				// The upper bound still equals the maximum only while no miss has happened since
				// the last optimum.
				if (this.currentUpperBound == Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt())
				{
					// Binary Exponential type increment until a request is missed
					int delta = (1<<this.incFactor);
					this.incFactor += 1;
					// For example, 60 seconds with incFactor 6 becomes 124, and the next step adds
					// 128.
					nextInterval = this.currentInterval + delta;
				}
				else
				{
					// Median with the last missed interval after a request is missed
					nextInterval = (this.currentInterval + this.currentUpperBound) / 2;
				}
				// Capping at the maximum makes the difference below zero once the maximum is
				// reached, so the maximum becomes the optimum.
				if(nextInterval > Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt())
				{
					nextInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt();
				}

				// Halving between the current interval and a bound only one second above it gives
				// no change, and that marks the optimum.
				if((nextInterval - this.currentInterval) <= 0)
				{
					//Conditions have NOT changed, so use locally OPTIMAL value
					foundOptimum = true;
				}
				else
				{
					//Conditions have changed from previously found optimum
					if(XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueueElement", "getNextInterval", 287, 0, MSG_CURRENT_INTERVAL_NOW+nextInterval+") was increased from "+this.currentInterval);
					}
					this.currentInterval = nextInterval;
				}
			}
		}
		else
		{
			// Unsuccessful request, so find the median of the lower bound (either the minimum or the last successful interval)
			// with the upper limit (the last interval that failed to requests)

			//Restart the search, so the last optimum no longer applies
			this.lastOptimumTime = 0L;

			// A miss at or below the current interval gives no usable range above it, so the
			// search restarts at the minimum.
			if(missedInterval <= this.currentInterval)
			{
				// Reported missed interval is invalid for finding a new interval, so reset to find the next interval
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueueElement", "getNextInterval", 302, 0,
						"Missed Interval ("+missedInterval+") less than or equal to Current Interval (" +
						this.currentInterval+"), so Current Interval will be reset to 0 to calculate the next interval");
				}
				this.currentInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt();
			}

			this.currentUpperBound = missedInterval;
			// Any later success halves toward this missed interval instead of doubling upward.
			this.incFactor = 0;

			// For example, current 120 and missed 240 give 180; integer division rounds down.
			int nextInterval = (this.currentInterval + missedInterval) / 2;

			if(nextInterval < Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt())
			{
				// Below the minimum, set to minimum
				nextInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt();
			}

			// When the midpoint cannot drop below the current interval, the current value is kept
			// as the optimum.
			if((nextInterval - this.currentInterval) <= 0) // The current interval might be less than or equal to the minimum
			{
				//The interval cannot be lowered any further, so use it as the locally optimal value
				foundOptimum = true;
			}
			else
			{
				//The interval changed from the previously used interval, so this will determine if a request at
				//this interval is successful.
				this.currentInterval = nextInterval;
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueueElement", "getNextInterval", 330, 0, MSG_CURRENT_INTERVAL_NOW+this.currentInterval+") was decreased from "+missedInterval);
				}
			}
		}

		// On an optimum the state goes back to upward search with the maximum as bound, held until
		// the retry period expires.
		if(foundOptimum)
		{
			//Keep the optimum within the configured bounds
			if(this.currentInterval < Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt())
			{
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueueElement", "getNextInterval", 339, 0,
						"Optimum Current Interval (now "+this.currentInterval+") is less than the Minimum Interval, so setting Current Interval to the Minimum Interval "+
						Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt()+" so that it can be used as the locally optimal interval");
				}
				this.currentInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt();
			}
			if(this.currentInterval > Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt())
			{
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueueElement", "getNextInterval", 349, 0,
						"Optimum Current Interval (now "+this.currentInterval+") is greater than the Maximum Interval, so setting Current Interval to the Maximum Interval "+
						Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt()+" so that it can be used as the locally optimal interval");
				}
				this.currentInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt();
			}

			if(XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueueElement", "getNextInterval", 356, 0, MSG_CURRENT_INTERVAL_NOW + this.currentInterval+") is locally optimal");
			}

			// Remember when the optimum was found, so that it is kept for the retry period
			this.lastOptimumTime = Utilities.getSysTime();

			// Set the last optimal interval in the current session in which this is happening
			listener.setLastOptimalInterval(this.currentInterval);

			PushServer pushServer = PushServer.getInstance();
			if (null == pushServer)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.push.messaging", "DiscoveryQueueElement", "getNextInterval", 366, 0, "PushServer instance is null");
				}
			}
			else
			{
				// The last flag tells the server whether the dirty bits changed while this method
				// ran, compared with the value read on entry.
				pushServer.setListener(listener, "found an optimal interval", existingDirtyBits != listener.getDirtyBits());
			}

			//Mark upper bound as the maximum for the next increment calculation
			this.currentUpperBound = Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt();
			this.incFactor = 0;
		}

		return this.currentInterval;
	}


	/**
	 * Get the String description of this discovery queue element, useful for debugging purposes
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(200);

		sb.append("User ID = ");
		sb.append(userID);
		sb.append(", Device ID = ");
		sb.append(this.deviceID);

		sb.append(", Current Interval (seconds) = ");
		sb.append(this.currentInterval);

		sb.append(", Current Upper Bound (seconds) = ");
		sb.append(this.currentUpperBound);

		if(this.lastOptimumTime > 0L)
		{
			sb.append(", Last Optimum Found (Date) = ");
			sb.append(sdf.format(new Date(this.lastOptimumTime)));
		}

		if(this.timeEnqueued > 0L)
		{
			sb.append(", Time Enqueued (Date) = ");
			sb.append(sdf.format(new Date(this.timeEnqueued)));
		}

		return sb.toString();
	}
	
	/**
	 * Set the device identifier
	 * @param newDeviceId new device id
	 */
	public void setDeviceId(String newDeviceId) {
		this.deviceID = newDeviceId;
	}
}
