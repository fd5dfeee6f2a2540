package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Calendar;
import java.util.TimeZone;

public class Ex_DayTime_t {
	public short year;       //!< year, eg: 2012
	public byte month;      //!< month , value = [0..11]
	public byte day;        //!< day ,  value = [1..31]
	public byte wday;       //!< day of week value = [0=Sunday, 6=Saterday]
	public byte hour;       //!< hour,  value = [0..23]
	public byte minute;     //!< minute,value = [0..59]
	public byte second;     //!< second, value = [0..59]
	
	public Ex_DayTime_t(byte[] content){
		year = Packet.byteArrayToShort_Little(content, 0);
		month = content[2];
		day = content[3];
		wday = content[4];
		hour = content[5];
		minute = content[6];
		second = content[7];
	}
	
	public long getTimeInMillis(boolean isGmt){
		if(isGmt){
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			c.set(year, month, day, hour, minute, second);
			return c.getTimeInMillis();
		}else{
			Calendar c = Calendar.getInstance();
			c.set(year, month, day, hour, minute, second);
			return c.getTimeInMillis();
		}
	}
	
	public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second){
		byte[] arr = new byte[8];
		System.arraycopy(Packet.shortToByteArray_Little((short)year), 0, arr, 0, 2);
		arr[2] = (byte)month;
		arr[3] = (byte)day;
		arr[4] = (byte)wday;
		arr[5] = (byte)hour;
		arr[6] = (byte)minute;
		arr[7] = (byte)second;
		return arr;
	}

	/** The time (ms since 1970) as the 8 bytes, in GMT. */
	public static byte[] parseContent(long timeMs){
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		c.setTimeInMillis(timeMs);
		return parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY,
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/**
	 * The same 8 bytes for the OV788 (SensorCam) clock command 53. The month is passed on as the
	 * caller gives it (changeDateTime sends 1..12); the weekday is worked out from the date.
	 */
	public static byte[] parseContentSensorCam(int year, int month, int day, int hour, int minute, int second){
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		int wday = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		return parseContent(year, month, day, wday, hour, minute, second);
	}
}
