package com.p2p.extend;

/**
 * Sensor setup of the models with sensors (16, 18): the sensor list is asked with command 180
 * and an empty 8-byte body; the replies (177, 179, 181) are passed on as they come.
 */
public class Ex_IOCTRLSensorSetup {

	public static byte[] getBytsForSensorList() {
		return new byte[8];
	}
}
