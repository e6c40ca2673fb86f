/*
 * Drives the account session over the download engine. Login and logout are posted to the
 * manager's handler, and the native result comes back through onLoginEvent or onLogoutResult.
 * These update a three-step LoginState, notify registered state listeners and pass a message to
 * handleMessage. After each login event, the outcome, elapsed time and VIP level are reported
 * through PayApiClient, with one delayed retry when member data is not yet available. Member info
 * and user id are exposed only while the state is LOGINED.
 */
package com.cyvolio.mobilepay.service;

import android.content.Intent;
import android.os.Message;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.api.PayApiClient;
import com.cyvolio.mobilepay.base.BaseManager;
import com.cyvolio.mobilepay.base.EventListener;
import com.cyvolio.mobilepay.parser.SharedPrefsHelper;
import com.cyvolio.mobilepay.model.MemberInfo;
import com.cyvolio.mobilepay.model.PointHolder.Point3D;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登陆业务类,采用单例模式
 */
public class LoginManager extends BaseManager implements EventListener {

	public enum LoginState{
        COMMON,      // 初始状态
        LOGINING,    // 正在登陆
        LOGINED      // 登陆状态
    }
    
    public interface LoginStateListener {
        void onStateChanged(LoginState preState, LoginState curState);
    }

	private static LoginManager instance = null;
	private SharedPrefsHelper store = null;
	private LoginState state = LoginState.COMMON;
	private boolean flag = false;
	private long loginStartTime;
    /**
     * This lock guards only the check-and-set in login's runnable, so a second queued login
     * returns early while one is in progress.
     */
    public Object stateLock = new Object();
    
	private String account;

    private List<LoginStateListener> listeners = new ArrayList<LoginManager.LoginStateListener>();
    
	public boolean isLogined() {
	    return state == LoginState.LOGINED;
	}

	public LoginState getLoginState() {
	    return state;
	}
	
	private LoginManager() {
	    addListener(this);
	    store = SharedPrefsHelper.create(MobilePayApplication.getContext());
	}
	
	public synchronized static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}
	
	/**
	 * Blocks the caller for 200 ms after the native keep-alive call.
	 */
	public void keepAlive() {
	    engine.keepMemberAlive();
	    try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}

	public synchronized MemberInfo getMemberInfo() {
	    if (state == LoginState.LOGINED) {
    		return engine.getCachedMemberInfo();
	    }
	    return null;
	}

	public synchronized long getUserId() {
	    // Returns 0 whenever the state is not LOGINED.
	    return state == LoginManager.LoginState.LOGINED ? engine.getCachedMemberInfo().userid : 0L;
	}

	public String getDeviceId() {
		return engine.getDeviceId();
	}

	public void login(final String userName, final String password) {
	    // Start time and account are recorded before the null checks, and reportLoginResult later
	    // uses them for the elapsed time and the reported account.
	    loginStartTime = System.currentTimeMillis();
	    account = userName;
		if (userName == null || password == null) {
			return;
		}

		if (handler == null || engine == null) {
			return;
		}

		// 抛到线程中去登录
		handler.post(new Runnable() {

			public void run() {
				synchronized (stateLock) {
                    if (state == LoginState.LOGINING) return; 
                    state = LoginState.LOGINING;
                }
				
				int ret = engine.userLogin(userName, password);
				// A nonzero return is fed to onLoginEvent as event, error code and data alike, so
				// it is classified by the same codes; for example, -106 leaves the state at
				// LOGINING.
				if (ret != 0) {
					Point3D point = new Point3D(ret, ret, ret);
					onLoginEvent(point);
				}
			}
		});
	}

	public void logout() {
		handler.post(new Runnable() {
			public void run() {
				int result = engine.userLogout();
				onLogoutResult(result);
			}
		});
	}

	@Override
	public void onLoginEvent(Point3D point) {
	    int errorCode = point.y;
        LoginState tmp = state;
        // 0, -200 and -201 count as success; event 3 resets member info and broadcasts a notice,
        // -106 keeps the current state, and every other code returns to COMMON.
        if (errorCode == 0 || errorCode == -200 || errorCode == -201) {
            state = LoginState.LOGINED;
            engine.getMemberInfo();
            getMemberInfo();
        } else {
            if (point.x == 3) {//已在其它地方登录，被踢出
                state = LoginState.COMMON;
                engine.resetMemberInfo();
                Intent intent = new Intent("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK");
                intent.putExtra("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK", "您的帐号在其它地方登录!");
                MobilePayApplication.getContext().sendBroadcast(intent);
            } else if (errorCode != -106) {
                state = LoginState.COMMON;
            }
        }
        
        // Listeners hear only a real transition.
        if (listeners.size() > 0 && tmp != state) {
            for (LoginStateListener listener : listeners) {
                listener.onStateChanged(tmp, state);
            }
        }
        
		sendLoginMessage(point.x, point.y);
				
		// 上报登录结果
		reportLoginResult(errorCode, loginStartTime);
	}

	private void reportLoginResult(final int code, final long startTime) {
		// The current time is taken before any delay, so the reported duration excludes the 4
		// second wait.
		final long now = System.currentTimeMillis();
		MemberInfo info = getMemberInfo();
		if (info == null || info.userid <= 0) {
			// Member data may not be ready yet, so one retry runs 4 seconds later on a Timer
			// thread and reports only if a user id has appeared; the timer is cancelled either way
			// so that its thread ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					MemberInfo info = getMemberInfo();
					if (info != null && info.userid > 0) {
						// VIP level is 0 for none, 1 for VIP and 2 for platinum VIP.
						int vip = 0;
						if (info.isVip) {
						    vip = info.is_platinum ? 2 : 1;
						}
						// 上报登录结果
						PayApiClient.getInstance().requestLogin(code, account,(now-startTime), vip);
					}
					timer.cancel();
				}
			}, 4 * 1000);
		} else {
			int vip = 0;
			if (info.isVip) {
                vip = info.is_platinum ? 2 : 1;
            }
			// 上报登录结果
			PayApiClient.getInstance().requestLogin(code, account, (now-startTime), vip);
		}
	}

	private void sendLoginMessage(int responseCode, int businessCode) {
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = responseCode;
		msg.arg2 = businessCode;
		// The message is delivered synchronously to handleMessage rather than queued, with what 1,
		// arg1 the event and arg2 the error code.
		handleMessage(msg);
	}

	public void onLogoutResult(int result) {
		// Unlike login, listeners are notified on any successful logout, even if the state was
		// already COMMON.
		if (result == 0) {
			engine.clearMemberInfo();
			LoginState tmp = state;
			state = LoginState.COMMON;
			if (listeners.size() > 0) {
			    for (LoginStateListener listener : listeners) {
			        listener.onStateChanged(tmp, state);
			    }
			}
		}
		Message msg = new Message();
		msg.arg1 = result;
		msg.arg2 = result;
		// The 5002 message is sent whatever the result, with the result in both arguments.
		msg.what = 5002;
		handleMessage(msg);
	}

}
