package com.fenbevan.videochat;

/**
 * Process-wide static state for the current user, shared by every screen.
 */
public class UserSession {

	public static String userEmail;
	
	public static String userAvatar;
	
	public static String userId;
	
	public static String userName;
	
	public static String userStatus = "";
	
	public static int unreadCount = 0;
	
	public static boolean soundEnabled = false;

}
