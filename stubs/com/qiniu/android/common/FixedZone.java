// Stand-in for Qiniu FixedZone: the named upload regions.
package com.qiniu.android.common;

public final class FixedZone extends Zone {
    public static final Zone zone0 = new FixedZone(new String[0]);

    private final String[] upDomains;

    public FixedZone(String[] upDomains) {
        this.upDomains = upDomains;
    }
}
