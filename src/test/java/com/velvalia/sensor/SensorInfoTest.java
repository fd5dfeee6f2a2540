/*
 * Checks SensorInfo's 32-byte add-device record, built either from fields or from an 8-byte array
 * read by setData. The record holds 14 header bytes, then an 18-byte name field that is cut to fit
 * or zero-padded.
 */
package com.velvalia.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;


public class SensorInfoTest {
	@Test
	public void buildsAndReadsThe32ByteRecord() {
		SensorInfo pir = new SensorInfo(0x0102, new byte[]{1, 2, 3, 4}, (byte) 0, SensorInfo.TYPE_PIR,
				(byte) 1, (byte) 7, (byte) 9, (byte) 2, "Hall PIR sensor by the door");
		byte[] set = pir.getAddDevicesSetByte(true);
		assertTrue(pir.isEnable());
		assertEquals(32, set.length);
		// The id 0x0102 is written low byte first, as 2, 1, 0, 0.
		assertArrayEquals(new byte[]{2, 1, 0, 0, 1, 2, 3, 4, 1, 0x11, 1, 7, 9, 2}, Arrays.copyOf(set, 14));
		// the name takes the last 18 bytes, cut to fit
		assertEquals("Hall PIR sensor by", new String(set, 14, 18));

		SensorInfo read = new SensorInfo();
		// setData returns the array's eighth byte, 0x42 here.
		assertEquals(0x42, read.setData(new byte[]{9, 8, 7, 6, 5, SensorInfo.TYPE_MAGNETIC, 3, 0x42}));
		byte[] back = read.getAddDevicesSetByte(false);
		assertFalse(read.isEnable());
		assertArrayEquals(new byte[]{0, 0, 0, 0, 9, 8, 7, 6, 0, 0x10, 0, 5, 3, 0}, Arrays.copyOf(back, 14));
		assertArrayEquals(new byte[18], Arrays.copyOfRange(back, 14, 32));
	}

	@Test
	public void aNameOfSeveralByteCharactersGoesWhole() {
		String name = "Küche Tür";	// 9 characters, 11 bytes in UTF-8
		byte[] set = new SensorInfo(1, new byte[4], (byte) 1, SensorInfo.TYPE_MAGNETIC, (byte) 0, (byte) 0, (byte) 0, (byte) 0, name)
				.getAddDevicesSetByte(true);
		// The name's 11 bytes go in whole, and the last 7 bytes of the field stay zero.
		assertArrayEquals(Arrays.copyOf(name.getBytes(), 18), Arrays.copyOfRange(set, 14, 32));
	}
}
