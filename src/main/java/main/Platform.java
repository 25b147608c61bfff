/*
 * Holds the single BleAgent, made when the class loads, and the MainControl, which stays null
 * until launch creates it and shows the main frame.
 */
package main;

import control.MainControl;

import kernal.BleAgent;

public class Platform {

	private static BleAgent ble = new BleAgent();
	private static MainControl mainControl;

	public static void launch() {
		mainControl = new MainControl();
		mainControl.launchMainFrame();
	}

	public static BleAgent getBle() {
		return ble;
	}

	public static MainControl getMainControl() {
		return mainControl;
	}
}
