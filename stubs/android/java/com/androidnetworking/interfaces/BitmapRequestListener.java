/*
 * Stand-in for the Fast Android Networking library, which the package registry does not serve.
 * Answer to AndroidNetworking's getAsBitmap(), delivered on the main thread.
 */
package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

public interface BitmapRequestListener {

    void onResponse(Bitmap response);

    void onError(ANError anError);
}
