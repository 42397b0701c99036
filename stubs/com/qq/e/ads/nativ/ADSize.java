// Stand-in for the GDT ad SDK's ad size (ad services are not rebuilt).
package com.qq.e.ads.nativ;

public class ADSize {
    /**
     * Width and height are dropped here; the SDK keeps them.
     */
    public ADSize(int width, int height) {
    }
}
