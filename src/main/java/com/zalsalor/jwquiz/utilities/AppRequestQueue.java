/*
 * Creates the Volley queue lazily on the first getInstance call and returns the same instance
 * after that. The synchronized getter stops two threads from building two queues. The queue is
 * built from the application context, and the context passed to any later call is ignored.
 */
package com.zalsalor.jwquiz.utilities;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class AppRequestQueue {

    private static AppRequestQueue _instance;
    private RequestQueue _requestQueue;

    private AppRequestQueue(Context context) {
        _requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized AppRequestQueue getInstance(Context context) {
        if (_instance == null)
            _instance = new AppRequestQueue(context);
        return _instance;
    }

    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }
}
