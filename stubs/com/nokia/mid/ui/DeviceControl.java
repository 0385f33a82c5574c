// Stand-in for the phone maker's UI API, which no registry serves: the emulator has no vibration
// motor, so startVibra only prints what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl
{
    // Prints one line for a vibration of the given intensity and length
    public static void startVibra(int intensity, long duration)
    {
        // Any values print here; Nokia's throws IllegalArgumentException when out of range.
        System.out.println("vibra " + intensity + " " + duration);
    }
}
