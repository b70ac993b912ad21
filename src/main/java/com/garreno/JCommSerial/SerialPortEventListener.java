package com.garreno.JCommSerial;

/**
 * Serial Port events listener interface
 */
public interface SerialPortEventListener
{
	/**
	 * Called when a serial port event occurs.
	 * 
	 * @param iSerialPortEventCode Event Code returned as a bitmask.
	 */
	public void SerialPortEventNotify(int iSerialPortEventCode);
}
