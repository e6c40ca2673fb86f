/*
 * Serializable data holder for one update description that ResponseParser fills in; UpdateManager
 * reads its version, url, size and change-log lines to decide whether to offer a download and how.
 */
package com.cyvolio.mobilepay.update;

import java.io.Serializable;
import java.util.List;

/**
 * 升级信息
 */
public class UpdateInfo implements Serializable {

    /** 升级版本 */
	private String version;

    /** 升级类型 */
	private int updateType;

    /** 文件大小 */
	private float size;

    /** 下载地址 */
	private String url;
	
	/** 更新日志 */
	private List<String> changeLog;
	

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public float getSize() {
        return size;
    }

    /**
     * UpdateManager compares this with CommonUtils.getAvailableSdcardSize() and needs the free
     * space to be strictly larger.
     */
    public void setSize(float size) {
        this.size = size;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(List<String> changeLog) {
        this.changeLog = changeLog;
    }
	

}
