package com.selrodor.live.camera;

/**
 * A torch that can be switched on and off.
 */
interface FlashLight {

    void turnOn();

    void turnOff();
}
