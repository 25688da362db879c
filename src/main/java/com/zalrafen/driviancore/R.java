package com.zalrafen.driviancore;

public final class R {

    private R() { }
}
