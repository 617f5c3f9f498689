package com.selnorex.strongbiometric;

public final class R {
    private R() {
    }
}
