/*
 * Stand-in for the phone maker's SMS message class, which no package registry serves. It only
 * keeps the three strings it is given, so the game's purchase screen can run in an emulator.
 */
package com.samsung.util;

public class SM {
    private final String destAddress;
    private final String callbackAddress;
    private final String data;

    public SM(String destAddress, String callbackAddress, String data) {
        this.destAddress = destAddress;
        this.callbackAddress = callbackAddress;
        this.data = data;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public String getCallbackAddress() {
        return callbackAddress;
    }

    public String getData() {
        return data;
    }
}
