/*
 * Holds the raw bytes of one response or cache read, keeping the array as passed.
 */
package com.dalvolin.common.data;

/**
 * 一次请求得到的数据（来自服务器或本地缓存）
 */
public class DownloadResult {

    private final byte[] data;

    public DownloadResult(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
