/*
 * Stands in for the GDT ad SDK's ADSize (com.qq.e.ads.nativ), which no registry serves: the size
 * asked of a native express ad, in dp; FULL_WIDTH fills the width.
 */
package com.qq.e.ads.nativ;

public class ADSize {

    public static final int FULL_WIDTH = -1;

    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
