/*
 * Stand-in for the terminal's GPIO library libgpio.so: a Robolectric shadow of
 * com.belralia.gpio.Gpio that keeps the value set on each pin in the in-memory Terminal.
 */
package com.fentavel.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.belralia.gpio.Gpio", isInAndroidSdk = false)
public class ShadowGpio {

    @Implementation
    protected void set_gpio(int pin, int value) {
        Terminal.gpio.put(pin, value);
    }
}
