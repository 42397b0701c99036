// Stand-in for the Pangle ad SDK's constants (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;
}
