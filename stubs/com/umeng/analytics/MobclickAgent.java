// Stand-in for the Umeng analytics SDK (its served build fails the JVM's verifier): a no-op.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }
}
