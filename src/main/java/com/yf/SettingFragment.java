/*
 * Builds the settings menu from the activity_myaccount layout and routes taps on its four rows to
 * one click handler keyed by view id. Account and about both open AboutUsActivity, differing only
 * in the title extra, version info opens VersionInfoActivity, and exit shows a two-item dialog
 * that either ends the process or opens the login screen.
 */
package com.yf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingFragment extends Fragment implements View.OnClickListener{
	
	protected static final String TAG = "SettingFragment";

	private View v;
	private View ll_my_account;
	private View ll_version_info;
	private View ll_about_us;
	private View ll_version_exit;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters from a container are not applied to the
		// root view.
		v=inflater.inflate(R.layout.activity_myaccount, null);
		
		ll_my_account = v.findViewById(R.id.ll_my_account);
		ll_version_info = v.findViewById(R.id.ll_version_info);
		ll_about_us = v.findViewById(R.id.ll_about_us);
		ll_version_exit = v.findViewById(R.id.ll_version_exit);
		
		// Must run after the findViewById calls above, since it uses the fields they fill.
		registerOnClickListener();
		return v;
	}
	
	
	/**
	 * 给各个控件注册监听器
	 */
	public void registerOnClickListener() {
		ll_my_account.setOnClickListener(this);
		ll_version_info.setOnClickListener(this);
		ll_about_us.setOnClickListener(this);
		ll_version_exit.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.ll_my_account:
			intent.putExtra("title", "我的信息");
			intent.setClass(getActivity(), AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_about_us:
			intent.putExtra("title", "关于我们");
			intent.setClass(getActivity(), AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_version_info:
			intent.putExtra("title", "版本信息");
			intent.setClass(getActivity(), VersionInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_version_exit:
			// Dialog item positions match this array: 0 quits the app, 1 goes to logout.
			String[] listName = {"退出应用","注销账户"};
			new AlertDialog.Builder(getActivity())
			.setTitle("")
			.setItems(listName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){
						getActivity().finish();
						// finish() alone would only close the hosting activity; exit(0) then ends
						// the whole process.
						System.exit(0);
					}else if(1 == which){
						// The hosting activity is not finished here, so it stays beneath the login
						// screen.
						Intent intent=new Intent(getActivity(), Login.class);
						startActivity(intent);
					}
				}
			}).setNegativeButton("取消", null).show();
			break;
		}
	}

}
