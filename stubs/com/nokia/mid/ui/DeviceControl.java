// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. The vibration motor is
// a device: here it only reports the request.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		System.out.println("startVibra " + frequency + " " + duration);
	}
}
