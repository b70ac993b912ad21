package com.garreno.JCommSerial;

/**
 * SerialPortNotFoundException is thrown by the JCommSerial class
 */
public class SerialPortNotFoundException extends Exception
{
	/**
	 * Exception for SerialPort missing
	 * @param szMsg Exception message
	 */
	public SerialPortNotFoundException(String szMsg)
	{
		// Extends Exception rather than SerialPortException, so it needs its own catch.
		super(szMsg);
	}
}
