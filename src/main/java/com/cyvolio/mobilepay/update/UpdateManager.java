/*
 * Checks the server for a newer app version, offers it to the user, then downloads and installs
 * the APK. checkUpdate fetches and parses the update info and compares it with the installed
 * version name; on any difference it shows a dialog that lists the change log. Accepting that
 * dialog checks external storage and free space, opens a progress dialog and starts
 * DownloadThread. The thread streams the file to AppConfig.APK_SAVE_DIR and reports back through
 * handler messages for progress, install and error, while the cancel button sets a flag that the
 * thread polls. updateInfo, apkFileName and savePath are filled in that order and shared across
 * these steps.
 */
package com.cyvolio.mobilepay.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.http.ApiClient;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.http.HttpResponseHandler;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.ResponseParser;
import com.cyvolio.mobilepay.views.CustomDialog.AlertDialogBuilder;
import com.cyvolio.mobilepay.views.LoadingDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;

/**
 * 升级管理
 */
public class UpdateManager {

    /**
     * Activity
     */
    private static Activity activity;

    /**
     * 单例对象
     */
    private static UpdateManager instance;

    /**
     * 等待对话框
     */
    private static LoadingDialog loadingDialog;

    /**
     * 升级信息
     */
    private UpdateInfo updateInfo;

    /**
     * 下载框
     */
    private Dialog progressDialog;

    /**
     * 下载进度
     */
    private ProgressBar progressBar;

    /**
     * 进度文本
     */
    private TextView progressText;


    /**
     * 下载文件保存的目录
     */
    private String savePath;
    
    /**
     * apk文件名
     */
    private String apkFileName;
    
    /**
     * 进度
     */
    private int progress;

    /**
     * Message codes that DownloadThread posts and the handler's switch dispatches on.
     */
    private final int MSG_PROGRESS = 1;
    private final int MSG_INSTALL = 2;
    private final int MSG_ERROR = 3;

    /**
     * 是否取消下载
     */
    private boolean cancelled = false;

    /**
     * The static activity is replaced on every call, so later dialogs and toasts use whichever
     * activity called last, while the manager instance stays the same.
     */
    public static UpdateManager getInstance(Activity currentActivity) {
        activity = currentActivity;
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * 获取升级信息
     * @param showDialog 是否显示对话框
     */
    public void checkUpdate(final boolean showDialog) {
    	// 显示对话框
        if (showDialog) {
        	// Created only when showDialog is true; onFinish checks the same flag before
        	// dismissing it.
        	loadingDialog = new LoadingDialog(activity);
            CommonUtils.showDialog(loadingDialog, "正在获取升级信息...");
        }
        // 获取应用信息
        ApiClient.get(ApiUrls.CHECK_UPDATE, new HttpResponseHandler() {
        	
        	@Override
        	public void onFinish() {
        		super.onFinish();
        		if (showDialog) {
        			CommonUtils.dismissDialog(loadingDialog);
        		}
        	}
        	

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                	InputStream inStream = new ByteArrayInputStream(response.getBytes());
                	updateInfo = ResponseParser.parseUpdateInfo(inStream);
                    // A null result or a missing download url ends the check silently, even when
                    // showDialog is true.
                    if (null != updateInfo && null != updateInfo.getUrl()) {
                    	String versionName = getInstalledVersionName();
                        // Stored now because DownloadThread and installApk both rebuild the file
                        // path from it later.
                        apkFileName = CommonUtils.getFileName(updateInfo.getUrl());
                        // Plain string inequality, so any difference triggers the dialog,
                        // including a lower server version. Example: installed "1.2" and server
                        // "1.2.0" differ, and an empty installed name (package not found) differs
                        // from any non-empty server version.
                        if (!versionName.equals(updateInfo.getVersion())) {
                        	showUpdateDialog();
                        } else {
                        	if (showDialog) {
                        	    CommonUtils.showToast(activity, "当前已是最新版本", Toast.LENGTH_SHORT);
                        	}
                        }
                    }

                }
            }


            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // Failure stays silent for a background check; only a user-requested check shows a
                // toast.
                if (showDialog) {
            	    CommonUtils.showToast(activity, "升级信息获取失败", Toast.LENGTH_SHORT);
                }
            }
        });
    }
    
    
    /**
     * 安装在手机中的版本号
     * @return 当前安装的版本号
     */
    private String getInstalledVersionName() {
    	// Scans every installed package for the fixed package name; the empty string is returned
    	// when no match is found.
    	List<PackageInfo> packs = MobilePayApplication.getInstance().getPackageManager().getInstalledPackages(0);
    	if (null!=packs && packs.size()>0) {
    		for (PackageInfo p : packs) {
    			if (p.packageName.equals("com.cyvolio.mobilepay")) {
    				return p.versionName;
    			}
    		}
    	}
    	return "";
    }


    /**
     * One left-indented black TextView per change-log line; showUpdateDialog calls this only when
     * the list is non-empty.
     */
    private LinearLayout buildChangeLogView() {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        for (String s : updateInfo.getChangeLog()) {
            TextView textView = new TextView(activity);
            textView.setText(s);
            textView.setTextSize(16);
            textView.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textLayoutParams.leftMargin = 30;
            textLayoutParams.topMargin = 5;
            textView.setLayoutParams(textLayoutParams);
            linearLayout.addView(textView);
        }
        return linearLayout;
    }


    private void showUpdateDialog() {
        LinearLayout linearLayout = null;
        if (updateInfo.getChangeLog() != null && updateInfo.getChangeLog().size() > 0) {
            linearLayout = buildChangeLogView();
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage("当前有新版本是否升级?");
        if (linearLayout != null) {
            builder.setContentView(linearLayout);
        }
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 判断是否有SD卡
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				    CommonUtils.showToast(activity, "请插入sdcard！", Toast.LENGTH_SHORT);
					return ;
				}
				// 判断SD卡是否有足够空间下载apk
				long size = CommonUtils.getAvailableSdcardSize();
			    // The check is strict: with 10 units free and a size of 10, the download is
			    // refused.
			    if (size  <= updateInfo.getSize()) {
				    CommonUtils.showToast(activity, "当前磁盘空间不足", Toast.LENGTH_SHORT);
					return ;
				}
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
        builder.create().show();
    }


    /**
     * 显示下载进度对话框
     */
    private void showDownloadDialog() {
	    // progressBar and progressText are assigned before startDownload, because the handler's
	    // MSG_PROGRESS case writes to them.
	    View view = LayoutInflater.from(activity).inflate(R.layout.alert_dialog_progressbar, null);
	    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
	    progressText = (TextView) view.findViewById(R.id.progress_text);
	    
		AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		builder.setContentView(view);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Sets the flag that DownloadThread checks after each written chunk; the dialog
				// itself is closed by the thread when it ends.
				cancelled = true;
			}
		});
		// Kept in a field so that DownloadThread can dismiss it once the download finishes, is
		// cancelled or fails.
		progressDialog = builder.create();
		progressDialog.show();
		startDownload();
    }
    
    
    /**
     * Handler() binds to the looper of the thread that constructs UpdateManager, so handleMessage
     * runs on the thread that first called getInstance and not on DownloadThread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PROGRESS:
                // progress is written by DownloadThread just before each MSG_PROGRESS and read
                // here.
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
                break;

            case MSG_INSTALL:
            	installApk();
                break;
                
            case MSG_ERROR:
            	CommonUtils.showToast(activity, "升级包下载失败", Toast.LENGTH_SHORT);
            	break;
            	
            }
        }
    };
    
    

    private void installApk() {
        File apkFile = new File(savePath, apkFileName);
        // Installs only when the downloaded file exists and its package name matches this app's
        // package.
        if (apkFile.exists() && isPackageOfThisApp(apkFile)) {
    	    Intent intent = new Intent(Intent.ACTION_VIEW);
    	    intent.setDataAndType(Uri.parse("file://" + savePath + apkFileName), "application/vnd.android.package-archive");  
    	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    activity.startActivity(intent);
        }
	}

    /**
     * 安装包的包名须与当前应用一致, 系统安装器会据此校验签名是否相同
     */
    private boolean isPackageOfThisApp(File apk) {
        // getPackageArchiveInfo yields null for a file it cannot parse, which makes the check
        // false.
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        return info != null && activity.getPackageName().equals(info.packageName);
    }

    
    /**
     * 开始下载
     */
    private void startDownload() {
        // Cleared first so that a cancel from an earlier download does not stop this one at once.
        cancelled = false;
        new DownloadThread().start();
    }

    
    public class DownloadThread extends Thread {
    	
        @Override
        public void run() {
            try {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Set inside the thread before any file is written; installApk reads it only
                    // after MSG_INSTALL, which is sent later.
                    savePath = AppConfig.APK_SAVE_DIR;
                    URL url = new URL(updateInfo.getUrl());
                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Used only as the divisor for progress. Example: with a length of 8192, the
                    // first 4096-byte read gives progress 50.
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();

                    File file = new File(savePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        // mkdir creates only the last level of the path.
                        file.mkdir();
                    }
                    File apkFile = new File(savePath, apkFileName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024 * 4];
                    // 写入到文件中
                    do {
                        // read returns -1 at end of stream; Math.max keeps that from lowering
                        // count.
                        int numread = is.read(buf);
                        count += Math.max(numread, 0);
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        handler.sendEmptyMessage(MSG_PROGRESS);
                        // End of stream posts MSG_INSTALL and leaves the loop; leaving through
                        // cancelled skips the install and keeps the partial file.
                        if (numread <= 0) {
                            // 下载完成通知安装
                        	handler.sendEmptyMessage(MSG_INSTALL);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!cancelled); // 点击取消就停止下载.

                    // Streams are closed only when the loop exits normally; on an exception they
                    // are left open.
                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Both failure kinds post MSG_ERROR, and execution still reaches the dismiss
                // below.
                handler.sendEmptyMessage(MSG_ERROR);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_ERROR);
            }
            // 取消下载对话框显示
            if (null != progressDialog) {
            	progressDialog.dismiss();
            }
        }
    }


}
