/*
 * Keeps an in-memory list of device records loaded from SharedPreferences: one preferences file
 * holds the device count, and one file per index holds that device's strings keyed by the titles
 * in a string-array resource. Each record also carries a selection flag that drives multi-select
 * editing, and removeSelectedDevices drops the flagged records. Edits stay in memory until
 * writeBack persists them. Titles at index 0 and 3 serve as the device name and host.
 */
package com.veltazo.model;

import selvetix.android.R;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesRecord{
	private final String SELECTED_KEY = "isSelected";
	private final String DEVICE_PREFIX_KEY ="Device Infos ";
	private final String DEVICE_COUNT_KEY = "Device Count";
	private final String COUNT_KEY = "Count";
	private final String IMAGE_KEY = "image"; 
	private Context context;
	private String[] deviceTittles;
	private List<Map<String,Object>> deviceData;
	
	/**
	 * A missing count reads as 0 and yields an empty list, and a missing title key loads as an
	 * empty string. Selection always starts false whatever was stored.
	 */
	public DevicesRecord(Context ctx){
		this.context = ctx;
		SharedPreferences sp = context.getSharedPreferences(DEVICE_COUNT_KEY, Context.MODE_PRIVATE);
		int count = sp.getInt(COUNT_KEY, 0);
		
		deviceTittles = context.getResources().getStringArray(R.array.device_tittles);
		deviceData = new ArrayList<Map<String,Object>>();
		for(int i = 0 ; i < count ; i++){
			sp = ctx.getSharedPreferences(DEVICE_PREFIX_KEY + i, Context.MODE_PRIVATE);
			Map<String, Object> data = new HashMap<String, Object>();
			for(int j = 0 ; j < deviceTittles.length ; j++){
				data.put(deviceTittles[j], sp.getString(deviceTittles[j], ""));
			}
			data.put(SELECTED_KEY, false);
			deviceData.add(data);
		}
	}
	
	public List<Map<String,Object>> getNameHostDeviceMap(){
		List<Map<String,Object>> dataMap = new ArrayList<Map<String,Object>>() ;
		for(int i = 0 ; i < deviceData.size() ; i ++){
			Map<String, Object> data = new HashMap<String, Object>();
			// Index 0 is the name and index 3 is the host, so the title array needs at least four
			// entries.
			data.put(deviceTittles[0], deviceData.get(i).get(deviceTittles[0]));
			data.put(deviceTittles[3], deviceData.get(i).get(deviceTittles[3]));
			data.put(IMAGE_KEY, R.drawable.expander_ic_minimized);
			dataMap.add(data);
		}
		return dataMap;
	}
	
	public String getName(int position){
		return (String) deviceData.get(position).get(deviceTittles[0]);
	}
	 
	public String getHost(int position){
		return (String) deviceData.get(position).get(deviceTittles[3]);
	}
	
	/**
	 * Flips the flag and returns its new value; for example, a record at false becomes true and
	 * the method returns true.
	 */
	public boolean setEditingSelect(int position){
			boolean isSelected = (Boolean) deviceData.get(position).get(SELECTED_KEY);
			deviceData.get(position).put(SELECTED_KEY, !isSelected);
			return !isSelected;
	}
	
	public String[] getDevice(int position){
		Map<String, Object> data = deviceData.get(position);
		// The array has a fixed length of 10, so slots past the title count stay null, and more
		// than 10 titles would overflow it.
		String[] infos = new String[10];
		for(int i = 0 ; i < deviceTittles.length ; i++){
			infos[i] = (String) data.get(deviceTittles[i]);
		}
		return infos;
	}
	
	/**
	 * The infos array must be at least as long as the title array, and its entries line up with
	 * the titles by index.
	 */
	public void addDevice(String[] infos){
		Map<String, Object> data = new HashMap<String, Object>();
		for(int i = 0 ; i < deviceTittles.length ; i++){
			data.put(deviceTittles[i], infos[i]);
		}
		data.put(SELECTED_KEY, false);
		deviceData.add(data);
	}
	
	public void modifyDevice(int position, String[] infos){
		Map<String, Object> data = deviceData.get(position);
		for(int i = 0 ; i < deviceTittles.length ; i++){
			data.put(deviceTittles[i], infos[i]);
		}
	}
	
	public int getDeviceCount(){
		return deviceData.size();
	}
	
	public void removeSelectedDevices(){
		// Walking backwards means a removal only shifts indices that have already been visited, so
		// no record is skipped.
		for(int index = deviceData.size()-1 ; index >= 0 ; index--){
			Map<String, Object> data = deviceData.get(index);
			if((Boolean) data.get(SELECTED_KEY)){
				deviceData.remove(index);
			}
		}
	}
	
	public void deSelectedDevices(){
		for(int i = 0 ; i < deviceData.size() ; i ++){
			deviceData.get(i).put(SELECTED_KEY, false);
		}
	}
	
	public void writeBack(){
		SharedPreferences sp =  context.getSharedPreferences(DEVICE_COUNT_KEY, Context.MODE_PRIVATE);
		// The count is written first, and the constructor reads only files 0..count-1, so files
		// left over from a longer list at higher indices are never loaded.
		sp.edit().putInt(COUNT_KEY, deviceData.size()).commit();
		for(int i = 0 ; i < deviceData.size() ; i ++){
			Map<String, Object> data = deviceData.get(i);
			sp = context.getSharedPreferences(DEVICE_PREFIX_KEY + i, Context.MODE_PRIVATE);
			for(int j = 0 ; j < deviceTittles.length ; j++){
				// Each key gets its own edit and commit, so every write is saved synchronously on
				// its own.
				sp.edit().putString(deviceTittles[j], (String)data.get(deviceTittles[j])).commit();
			}
			// The flag is stored, but the constructor never reads it back.
			sp.edit().putBoolean(SELECTED_KEY, (Boolean) data.get(SELECTED_KEY)).commit();
		}
	}
}
