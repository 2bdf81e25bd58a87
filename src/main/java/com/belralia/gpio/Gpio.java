/*
 * Loads the native gpio library when the class initializes, and exposes one shared instance whose
 * native method sets a value.
 */
package com.belralia.gpio;

public class Gpio 
{
    static 
    {
        System.loadLibrary("gpio");
    }

    public native void set_gpio(int path,int value);

    private Gpio()
    {

    }

    /**
     * Created eagerly during class initialization, after the static block has loaded the library.
     */
    private static Gpio mGpioSet = new Gpio();	

    public static Gpio getInstance()
    {
        return mGpioSet;
    }

}
