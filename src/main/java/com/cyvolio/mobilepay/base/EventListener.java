package com.cyvolio.mobilepay.base;

import com.cyvolio.mobilepay.model.PointHolder.Point3D;

public interface EventListener {

	void onLoginEvent(Point3D point);
}
