/*
 * Holds one shared OkHttpClient with 20 s write, connect and read timeouts behind a lazily created
 * singleton. Each method builds a request and enqueues it, so it returns at once and the callback
 * runs later on OkHttp's threads. The public authorization value is read as each request is built
 * and is sent on every request except doPost.
 */
package com.obroro.doorbell.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpUtils {

    private static volatile HttpUtils httpUtils;
    /**
     * Set by callers before requesting. It is copied into the header at build time, so a later
     * change affects only later requests.
     */
    public String authorization = "";

    /**
     * 20000 ms, 20 s for each timeout.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .writeTimeout(20000, TimeUnit.MILLISECONDS)
            .connectTimeout(20000,TimeUnit.MILLISECONDS)
            .readTimeout(20000,TimeUnit.MILLISECONDS)
            .build();

    private HttpUtils() {

    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static HttpUtils getInstance() {
        if (httpUtils == null) {
            synchronized (OkHttpClient.class) {
                if (httpUtils == null) {
                    httpUtils = new HttpUtils();
                }
            }
        }
        return httpUtils;
    }

    //发送get请求
    public void doGet(String url, Callback callback){

        Request request = new Request.Builder()
                .url(url)
                .addHeader("authorization",authorization)
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    //发送post请求
    public void doPost(String url, JSONObject jsonObject, Callback callback){
        // The body is the JSON's string form; a null object is sent as the text null.
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        RequestBody requestBody = RequestBody.create((String.valueOf(jsonObject)),JSON);
        // No authorization header here, unlike doPostWithAuth.
        Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    public void doPostWithAuth(String url, JSONObject jsonObject, Callback callback){
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        RequestBody requestBody = RequestBody.create((String.valueOf(jsonObject)),JSON);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("authorization",authorization)
                .post(requestBody)
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    public void doDeleteWithAuth(String url, Callback callback){

        Request request = new Request.Builder()
                .url(url)
                .addHeader("authorization",authorization)
                .delete()
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }
}
