package com.fenbevan.videochat;

/**
 * Process-wide static state for the current user and the other party of a call, shared by every
 * screen.
 */
public class UserSession {

	public static String remoteId;
	
	public static String remoteName;
	
	public static String userId;
	
	public static String userName;
	
	public static String userStatus = "";
	
	public static int unreadCount = 0;
	
	public static boolean addFriendsDialogShown = false;

}
