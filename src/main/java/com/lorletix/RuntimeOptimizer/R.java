package com.lorletix.RuntimeOptimizer;

public final class R {

    private R() {
    }
}
