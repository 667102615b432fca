/*
 * Feed item kinds, each with the type string compared against NewsItem.getType().
 */
package com.melmevel.utils;

public enum NewsItemTypeEnum {
	NEWS("news"),
	DISCUSSION("discussion");

	private final String type;

	NewsItemTypeEnum(String type) {
		this.type = type;
	}

	public String getType() { return this.type; }
}
