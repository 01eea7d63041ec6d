package com.lorletix.isdk.capi;

public final class R {

    private R() {
    }
}
