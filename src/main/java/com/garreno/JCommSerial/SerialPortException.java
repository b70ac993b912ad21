package com.garreno.JCommSerial;

/**
 * SerialPortException is thrown by the JCommSerial Class
 */
public class SerialPortException extends Exception
{
	/**
	 * Exception for SerialPort problems
	 * @param szMsg Exception message
	 */
	public SerialPortException(String szMsg)
	{
		// Checked exception. The message is passed to Exception unchanged.
		super(szMsg);
	}
}
