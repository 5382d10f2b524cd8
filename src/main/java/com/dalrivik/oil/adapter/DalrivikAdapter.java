/*
 * Keeps a typed list of items behind a list adapter, with methods that append, prepend or swap the
 * list and then call notifyDataSetChanged so attached views redraw. Subclasses supply getView and
 * reach the hosting Activity through getActivity, and each row's position doubles as its item id.
 */
package com.dalrivik.oil.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class DalrivikAdapter<T> extends BaseAdapter {

    private ArrayList<T> dataArr;
    private Activity activity;

    public DalrivikAdapter(ArrayList<T> items, Activity activity) {
        dataArr = items;
        this.activity = activity;
    }

    /**
     * Inserts at index 0, shifting every existing item one position later; null items are ignored.
     */
    public void unshift(T item) {
        if (item != null) {
            dataArr.add(0, item);
            notifyDataSetChanged();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public int getCount() {
        return dataArr.size();
    }

    public void add(T item) {
        if (item != null) {
            dataArr.add(item);
            notifyDataSetChanged();
        }
    }

    public void addAll(ArrayList<T> items) {
        if (!items.isEmpty()) {
            dataArr.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Adopts the caller's list object itself rather than copying it, so later changes the caller
     * makes to that list show up here; it notifies even when the new list is empty.
     */
    public void replaceAll(ArrayList<T> items) {
        dataArr = items;
        notifyDataSetChanged();
    }

    public void unshiftAll(ArrayList<T> items) {
        if (!items.isEmpty()) {
            dataArr.addAll(0, items);
            notifyDataSetChanged();
        }
    }

    public T first() {
        return ((dataArr != null) && !dataArr.isEmpty()) ?
                dataArr.get(0) :
                null;
    }

    public T last() {
        return ((dataArr != null) && !dataArr.isEmpty()) ?
                dataArr.get(getCount() - 1) :
                null;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, including negative ones, yield null instead of throwing.
        return ((position >= 0) && (position < getCount())) ?
                dataArr.get(position) :
                null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
