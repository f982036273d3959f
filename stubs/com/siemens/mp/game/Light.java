// Stand-in for the Siemens phone API com.siemens.mp.game.Light: the phone's display light, printed.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        System.out.println("Light: off");
    }
}
