package com.cyvolio.mobilepay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.cyvolio.mobilepay.parser.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MobilePayApplication extends Application {

	private static MobilePayApplication instance;
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CommonUtils.createCacheDirs();
	}

	public static MobilePayApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishAllActivities() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
