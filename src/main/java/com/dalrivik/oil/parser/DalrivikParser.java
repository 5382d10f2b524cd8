/*
 * Turns JSON into model objects. A subclass supplies an empty instance through getObject, and
 * parse hands it, together with the JSON object, to ReflectUtils.setFieldsValue.
 */
package com.dalrivik.oil.parser;

import com.dalrivik.oil.util.ReflectUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DalrivikParser<T> {
	private ArrayList<T> arrayList;

	public DalrivikParser(){
		arrayList = new ArrayList<T>();
	}

	/**
	 * Appends to the same list without clearing it, so repeated calls accumulate. If element i
	 * throws, elements before i stay in the list.
	 */
	public void parse(JSONArray array) throws JSONException, IllegalAccessException{
		for(int i = 0; i < array.length(); i++){
			arrayList.add(parse(array.getJSONObject(i)));
		}
	}

	public T parse(JSONObject obj) throws JSONException, IllegalAccessException{
		T t = getObject();
		ReflectUtils.setFieldsValue(t, obj);
		return t;
	}

	public ArrayList<T> getArrayList() {
		return arrayList;
	}

	/**
	 * Package-private, so any subclass must live in this package.
	 */
	abstract T getObject();
}
