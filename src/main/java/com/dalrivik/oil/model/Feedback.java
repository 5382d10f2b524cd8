/*
 * Serializable holder for a feedback entry's reply, stats, created_at, type, text and image_url
 * strings, read only through getters. It has no setters, so its fields are filled from outside, as
 * FeedbackParser does through ReflectUtils.setFieldsValue.
 */
package com.dalrivik.oil.model;

import java.io.Serializable;

public class Feedback implements Serializable {
	private static final long serialVersionUID = 8497950905185349180L;

	private String reply;
	private String stats;
	private String created_at;
	private String type;
	private String text;
	private String image_url;

	public String getReply() {
		return reply;
	}
	public String getStats() {
		return stats;
	}
	public String getCreated_at() {
		return created_at;
	}
	public String getType() {
		return type;
	}
	public String getText() {
		return text;
	}
	public String getImage_url() {
		return image_url;
	}
}
