// Stand-in for the QR library's camera scanner (a device): a plain screen. A scan result comes
// back to the caller as the extra "result_string".
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
