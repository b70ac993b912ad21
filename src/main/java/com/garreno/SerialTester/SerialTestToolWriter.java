/*
 * A background thread writes to the output stream either single bytes queued by sendData or a
 * whole file started by sendFile. After sendFile opens the file and sets sendingFile, the loop
 * reads 100-byte chunks until end of file, then closes it and clears the flag. The loop then goes
 * back to draining the queue. While a file is in progress, sendData rejects bytes with an error,
 * so file data and typed bytes never mix on the port.
 */
package com.garreno.SerialTester;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SerialTestToolWriter extends Thread
{	
	
	/**
	 * A concurrent queue lets callers add bytes while the writer thread polls, without explicit
	 * locking.
	 */
	ConcurrentLinkedQueue<Byte> dataQueue;
	OutputStream outputStream = null;
	boolean running = true;
	Thread thread;
	SerialTestToolGUI gui;
	boolean sendingFile = false;
	String fileName = "";
	long sleepTime = 1000;
	File file;
	FileInputStream fileReader;
	int numBytes = 0;
	
	public SerialTestToolWriter(SerialTestToolGUI g, OutputStream out)
	{
		dataQueue = new ConcurrentLinkedQueue<Byte>();
		outputStream = out;
		gui = g;
	    thread = new Thread(this, "Writer");
	    thread.start();	    	    
	}
	
	public void sendData(int data)
	{
		if(sendingFile == false)
		{
			try 
			{							
				// The cast keeps only the low 8 bits, so 0x141 is sent as 0x41.
				dataQueue.add((byte)data);
			} 
			catch (Exception e) 
			{
				gui.updateErrors(e.toString());
			}
		}
		else
		{
			gui.updateErrors("Cannot send char while sending file\n");
		}
	}
	
	public void sendFile(String path)
	{		
		if(sendingFile)
		{
			gui.updateErrors("FileTransfer already in progress\n");
			return;
		}
		else
		{
			fileName = path;
			numBytes = 0;
			try 
			{
				file = new File(fileName);
				fileReader = new FileInputStream(file);
				// The flag is set only after the file opens, so the loop never starts reading from
				// a stream that failed to open.
				sendingFile = true;
			} 
			catch (Exception e) 
			{
				gui.updateErrors(e.toString());
				sendingFile = false;
				return;
			}
			
		}
	}
	
	
	public void run () 
	{		
		byte []buffer = new byte[100];
		numBytes = 0;
		int bytesRead = 0;
		Byte bData;
		
		// The loop never ends, because the running field is never checked.
		while(true)
		{	
						
			if(sendingFile)
			{
				try 
				{
					bytesRead = fileReader.read(buffer);
					// A read of -1 means end of file, which is the only normal way a file transfer
					// finishes.
					if(bytesRead == -1)
					{
						fileReader.close();
						sendingFile = false;
						gui.updateEvents("Write File to Port Complete\n");
					}
					else
					{
						outputStream.write(buffer, 0, bytesRead);
						numBytes += bytesRead;
						if(numBytes%100 == 0)
							gui.updateEvents("sent " + numBytes + "bytes\n");
					}
				} 
				catch (Exception e) 
				{
					gui.updateErrors(e.toString());
					try 
					{
						fileReader.close();
					} 
					catch (IOException ex) 
					{
						gui.updateErrors(ex.toString());
					}
					// A failure ends this file's transfer, and the writer goes back to queued bytes.
					sendingFile = false;
				}
			}
			else
			{
				// Only one queued byte is written per pass, so each byte is followed by the sleep
				// below.
				bData = dataQueue.poll();
				if(bData != null)
				{
					try 
					{
						 outputStream.write(bData.intValue());
					}
					catch (IOException ex) 
					{
						gui.updateErrors(ex.toString()); 
					}
				}
			}
			
			try {
				// sleepTime is passed as nanoseconds
				sleep(0, (int)sleepTime);
			} catch (InterruptedException ex) {
				gui.updateErrors(ex.toString()); 
			}
		}		
		
		
	}
	

}
