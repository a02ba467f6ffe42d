/*
 * Works only with T as String: the body is read whole as text and cast unchecked, so any other T
 * fails later, where the value is used. By default, onResponse and onError just log under the tag
 * xms.
 */
package com.cylenix.lotteryshop.lotteryservicetv.callback;

import android.util.Log;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

// 把响应体作为字符串交给子类
public abstract class TCallBack<T> extends Callback<T> {
    @Override
    @SuppressWarnings("unchecked")
    public T parseNetworkResponse(Response response, int id) throws Exception {
        return (T) response.body().string();
    }

    @Override
    public void onResponse(T response, int id) {
        Log.d("xms", "onResponse: " + response);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        Log.e("xms", "onError: " + e);
    }
}
