/*
 * Shows and hides a view inside a parent ViewGroup by adding and removing it, and tracks
 * visibility in mIsShow so repeated show or hide calls do nothing. The popup consumes all touches
 * so they never reach the views beneath it.
 */
package com.velravo.fsmobileticket.common;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

public class MeeruePopup {

	private ViewGroup mParentView;
	private View mPopupView;
	private int mPopupID;
	/**
	 * Starts true, so the popup view is taken to be in the parent already; showPopup does nothing
	 * until hidePopup has run.
	 */
	private boolean mIsShow = true;
	Configuration localeConfiguration = new Configuration();
	Context context;
	public MeeruePopup(Context context, ViewGroup parentView, View popupView) {
		
		Log.d("##", "MeeruePopup: context : " + context);
		mParentView = parentView;
		mPopupView = popupView;
		this.context = context;
		mPopupView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	private String getDeviceLanguage() {
		
		return mPopupView.getResources().getConfiguration().locale.getLanguage();
	}
	
	/**
	 * The stored language preference wins, then the device language. An empty result selects
	 * Korean and any other value selects English. A failed preference read is ignored, so the
	 * fallback decides.
	 */
	private void setAppLanguage() {
		 	
		String lan = "";
		
		try {
			lan = SharedPreferenceHelper.getSharedPreferenceString(context, "language", "");
		} 
		catch (Exception e) {
			
		}
		
		if (lan.equals("")) {
			lan = getDeviceLanguage(); 
		}
		 
		if (lan.equals("")) {
			localeConfiguration.locale = Locale.KOREAN;
		}
		else {
			localeConfiguration.locale = Locale.ENGLISH;
		}

		context.getResources().updateConfiguration(localeConfiguration,
				context.getResources().getDisplayMetrics());
	}
	
	public int getPopupID() {
		return mPopupID;
	}

	public View getView() {
		return mPopupView;
	}

	public void hidePopup() {

		if (mIsShow == false)
			return;

		mParentView.removeView(mPopupView);

		mIsShow = false;
	}
	
	public boolean isShow() {
		return mIsShow;
	}

	public void setPopupID(int mPopupID) {
		this.mPopupID = mPopupID;
	}

	public void showPopup() {

		if (mIsShow == true)
			return;

		mParentView.addView(mPopupView);

		mIsShow = true;
	}
}
