/*
 * Stand-in (stubs/) for com.safedk.android.internal.partials.PicassoNetworkBridge, a bridge class
 * that the SafeDK build-time instrumentation adds (not served): forwards the instrumented OkHttp
 * calls unchanged.
 */
package com.safedk.android.internal.partials;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PicassoNetworkBridge {
    private PicassoNetworkBridge() {
    }

    public static Response okhttp3CallExecute(Call call) throws IOException {
        return call.execute();
    }

    public static ResponseBody okhttp3Response_body(Response response) {
        return response.body();
    }
}
