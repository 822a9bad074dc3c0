package com.dalronia.openpass.interfacelib.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Put in every request to the MyPass service, which answers through it with the request code as
 * the result code. The answer is passed on to the callback.
 */
public class CallbackResultReceiver extends ResultReceiver {
    private ResultCallback resultCallback;

    public CallbackResultReceiver(Handler handler) {
        super(handler);
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCallback != null) {
            resultCallback.onResult(resultCode, resultData);
        }
    }

    public interface ResultCallback {
        void onResult(int requestCode, Bundle bundle);
    }
}
