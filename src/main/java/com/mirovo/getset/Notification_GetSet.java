/*
 * Plain holder for one notification's sender, text and group details.
 */
package com.mirovo.getset;

public class Notification_GetSet 
{
	public  String jid,name,message,group_name;
	public boolean is_group;
}
