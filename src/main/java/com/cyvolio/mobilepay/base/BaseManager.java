package com.cyvolio.mobilepay.base;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.mobilepay.service.DownloadEngine;

import java.util.ArrayList;
import java.util.List;

public class BaseManager {

	protected DownloadEngine engine = DownloadEngine.getInstance();
	protected Handler handler = engine.getHandler();
	private final List<Handler> handlers = new ArrayList<Handler>();

	protected void addListener(EventListener listener) {
		engine.setListener(listener);
	}

	public synchronized void addHandler(Handler h) {
		if (!handlers.contains(h)) {
			handlers.add(h);
		}
	}

	public synchronized void removeHandler(Handler h) {
		handlers.remove(h);
	}

	protected synchronized void handleMessage(Message msg) {
		for (Handler h : handlers) {
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			h.sendMessage(copy);
		}
	}
}
