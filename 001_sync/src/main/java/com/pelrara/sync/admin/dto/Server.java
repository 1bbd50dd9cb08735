package com.pelrara.sync.admin.dto;

import java.sql.Timestamp;

/**
 * A server of the HA pool, as registered in the ts_global table, plus its status worked out when
 * the list is read. ServerAPI exposes the values under the REST names.
 */
public class Server {

	private String domName;
	private String hostname;
	private String ip;
	/**
	 * Port reads 0 when never set.
	 */
	private int port;
	private long lid;
	/**
	 * Kept behind assign/retrieve rather than a getter/setter pair, so the bean serialization
	 * sees only the string form from getHeart_beat.
	 */
	private Timestamp heart_beat;
	/**
	 * Availability index; negative when the server reports itself unavailable.
	 */
	private int ai;
	private long num_users;
	/**
	 * 1 alive (heart beat within the timeout), 0 not alive, -1 the database time could not be read.
	 */
	private int alive;
	private String build_level;

	public String getDomName() {
		return domName;
	}
	public void setDomName(String domName) {
		this.domName = domName;
	}

	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	public long getLid() {
		return lid;
	}
	public void setLid(long lid) {
		this.lid = lid;
	}

	/**
	 * The same Timestamp object is stored and returned, so a caller that changes it with setTime
	 * changes this server's heart beat.
	 */
	public void assignHeart_beat(Timestamp heart_beat) {
		this.heart_beat = heart_beat;
	}
	public Timestamp retrieveHeart_beat() {
		return heart_beat;
	}

	/**
	 * The last heart beat in milliseconds since the epoch, as the API reports times; "" when the
	 * server has none.
	 */
	public String getHeart_beat() {
		// Timestamp.getTime gives whole milliseconds, so a heart beat 1500 ms after the epoch
		// reads "1500". An unset heart beat gives "", never null.
		return (null == heart_beat) ? "" : Long.toString(heart_beat.getTime());
	}

	public int getAi() {
		return ai;
	}
	public void setAi(int ai) {
		this.ai = ai;
	}

	public long getNum_users() {
		return num_users;
	}
	public void setNum_users(long num_users) {
		this.num_users = num_users;
	}

	public int getAlive() {
		return alive;
	}
	public void setAlive(int alive) {
		this.alive = alive;
	}

	public String getBuild_level() {
		return build_level;
	}
	public void setBuild_level(String build_level) {
		this.build_level = build_level;
	}
}
