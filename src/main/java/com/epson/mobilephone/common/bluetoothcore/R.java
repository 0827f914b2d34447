package com.epson.mobilephone.common.bluetoothcore;

public final class R {
    private R() {
    }
}
