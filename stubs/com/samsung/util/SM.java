/*
 * Stand-in for the phone maker's SMS message class, which no package registry serves. It only
 * keeps the three strings it is given, so the game's purchase screen can run in an emulator.
 */
package com.samsung.util;

public class SM {
    final String destAddress;
    final String callbackAddress;
    final String data;

    public SM(String destAddress, String callbackAddress, String data) {
        this.destAddress = destAddress;
        this.callbackAddress = callbackAddress;
        this.data = data;
    }
}
