/*
 * Serializable holder for medal data: a has_medal flag, a version, users_count, name, id, desc,
 * and thumb, middle and full image URLs. These are exposed only through getters. MedalParser
 * builds an empty Medal and passes it to ReflectUtils.setFieldsValue, since the class has no
 * setters.
 */
package com.dalrivik.oil.model;

import java.io.Serializable;

public class Medal implements Serializable {
	private static final long serialVersionUID = 8497950905185349180L;
	private boolean has_medal;
	private double version;
	private int users_count;
	private String name;
	private String id;
	private String desc;
	private String thumb_url;
	private String middle_url;
	private String image_url;
	
	public String getName() {
		return name;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public String getId() {
		return id;
	}
	
	public double getVersion() {
		return version;
	}
	
	public int getUsers_count() {
		return users_count;
	}
	
	public boolean isHas_medal() {
		return has_medal;
	}
	
	public String getThumb_url() {
		return thumb_url;
	}
	
	public String getMiddle_url() {
		return middle_url;
	}
	
	public String getImage_url() {
		return image_url;
	}
}
