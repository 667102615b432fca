/*
 * Name and avatar URL of a chat topic's author.
 */
package com.melmevel.model;

import java.io.Serializable;

public class ChatUserItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String userName;
	public String avatarUrl;
}
