/*
 * Which vendor game service GameManager forwards to; NONE blocks every forwarded call.
 */
package com.belmeno.mgpa.vendor.gamemanager;

public enum ServiceType {
    NONE,
    COSASERVICE,
    OIFACESERVICE
}
