/*
 * Stand-in for the phone maker's SMS sender (billing), which no package registry serves. It sends
 * nothing and unlocks nothing: it only prints what a phone would have sent.
 */
package com.samsung.util;

public final class SMS {
    private SMS() {
    }

    public static void send(SM message) {
        System.out.println("SMS stand-in, nothing sent: to " + message.destAddress + ": "
                + message.data);
    }
}
