// Device stand-in for the camera code scanner: the callback that receives a decoded barcode.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {

    void onDecoded(Result result);
}
