package com.selnorex.fieldtracking;

public final class R {
    private R() {}
}
