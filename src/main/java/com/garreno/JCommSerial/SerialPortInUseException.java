package com.garreno.JCommSerial;

/**
 * SerialPortInUseException is thrown by the JCommSerial Class
 */
public class SerialPortInUseException extends Exception
{
	/**
	 * Exception for SerialPort busy state
	 * @param szMsg Exception message
	 */
	public SerialPortInUseException(String szMsg)
	{
		// Extends Exception rather than SerialPortException, so it needs its own catch.
		super(szMsg);
	}
}
