/*
 * Serializable record for one station listing. It holds identity, brand, location and address
 * strings, a price and diff_price, flags, desc and image strings, uploader and landlord details
 * with an upload count, a favourite count and flag, and a distance. OilStationParser creates an
 * empty instance and hands it to ReflectUtils.setFieldsValue. After that the record is only read
 * through its getters, since it has no setters.
 */
package com.dalrivik.oil.model;

import java.io.Serializable;

public class OilStation implements Serializable {
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 8320710578830337692L;
	private String id;
	private String name;
	private String brand_name;
	private String brand_avatar;
	private String loc;
	private String address;
	private String type;
	private double price;
	private String flags;
	private String desc;
	private String image;
	private String uploader;
	private String landlord;
	private String update_date;
	private int fav_count;
	private int landlord_upload_count;
	private double diff_price;
	private double distance;
	private boolean is_fav;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getBrand_name() {
		return brand_name;
	}
	public String getBrand_avatar() {
		return brand_avatar;
	}
	public String getLoc() {
		return loc;
	}
	public String getAddress() {
		return address;
	}
	public String getType() {
		return type;
	}
	public double getPrice() {
		return price;
	}
	public String getFlags() {
		return flags;
	}
	public String getDesc() {
		return desc;
	}
	public String getImage() {
		return image;
	}
	public int getFav_count() {
		return fav_count;
	}
	public String getUpdate_date() {
		return update_date;
	}
	public String getUploader() {
		return uploader;
	}
	public String getLandlord() {
		return landlord;
	}
	public int getLandlord_upload_count() {
		return landlord_upload_count;
	}
	public double getDiff_price() {
		return diff_price;
	}
	/**
	 * This boolean getter uses the get prefix rather than is, unlike Medal.isHas_medal, so callers
	 * must call getIs_fav.
	 */
	public boolean getIs_fav() {
		return is_fav;
	}
	public double getDistance() {
		return distance;
	}
}
