/*
 * Plain holder for a service provider's short message and multimedia message settings: an access
 * number, an Ice identity and a white-list command for each channel, plus a single white-list
 * flag. It has no logic beyond its getters and setters, and every field stays null or false until
 * set.
 */
package com.welrerio.util;

public class SPInfo {

	private String smAccessNum;
	private String smIceIdentity;
	private String smWhiteListCmd;
	/**
	 * One flag covers both channels, unlike the other settings, which come in pairs.
	 */
	private boolean needWhiteList;
	private String mmIceIdentity;
	private String mmAccessNum;
	private String mmWhiteListCmd;
	
	public String getMmAccessNum() {
		return mmAccessNum;
	}
	public void setMmAccessNum(String mmAccessNum) {
		this.mmAccessNum = mmAccessNum;
	}
	

	public boolean isNeedWhiteList() {
		return needWhiteList;
	}
	public void setNeedWhiteList(boolean needWhiteList) {
		this.needWhiteList = needWhiteList;
	}
	public String getSmAccessNum() {
		return smAccessNum;
	}
	public void setSmAccessNum(String smAccessNum) {
		this.smAccessNum = smAccessNum;
	}
	public String getSmWhiteListCmd() {
		return smWhiteListCmd;
	}
	public void setSmWhiteListCmd(String smWhiteListCmd) {
		this.smWhiteListCmd = smWhiteListCmd;
	}
	public String getMmWhiteListCmd() {
		return mmWhiteListCmd;
	}
	public void setMmWhiteListCmd(String mmWhiteListCmd) {
		this.mmWhiteListCmd = mmWhiteListCmd;
	}
	public String getMmIceIdentity() {
		return mmIceIdentity;
	}
	public void setMmIceIdentity(String mmIceIdentity) {
		this.mmIceIdentity = mmIceIdentity;
	}
	public String getSmIceIdentity() {
		return smIceIdentity;
	}
	public void setSmIceIdentity(String smIceIdentity) {
		this.smIceIdentity = smIceIdentity;
	}
	
	
	
}
