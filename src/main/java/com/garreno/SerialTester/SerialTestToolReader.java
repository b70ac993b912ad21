/*
 * A background thread polls the input stream, reads up to 100 bytes whenever any are available,
 * and either appends them to a file or passes them as text to the GUI output. receiveFile toggles
 * between the two modes. Its first call opens the file and resets the byte count, and its next
 * call closes the file. Because receiveFile and the write block lock the same object, the mode
 * change never interleaves with a write.
 */
package com.garreno.SerialTester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SerialTestToolReader extends Thread
{
    	
	InputStream inputStream = null;
	int baudRate = 9600;
	boolean running = true;
	Thread thread;
	
	long sleepTime = 1000;
	boolean receivingFile = false;
	String fileName = "";
	FileOutputStream fileOutput = null;
	
	SerialTestToolGUI gui;
	int numBytes = 0;
   
	public SerialTestToolReader(SerialTestToolGUI g, InputStream in)
	{
		gui = g;
	    this.inputStream = in;
	    // The new thread runs this object's run loop, so reading starts as soon as the constructor
	    // returns.
	    thread = new Thread(this, "Reader");
	    thread.start();
	    
	}

	synchronized void receiveFile(String path)
	{	
		// If opening the file fails, the flag stays false, so the next call tries to open the file
		// again.
		if(receivingFile == false)
		{
			try 
			{
				File file = new File(path);
				fileOutput = new FileOutputStream(file);
				numBytes = 0;
				receivingFile = true;
				
				gui.updateEvents("Receiving File Started");
			} 
			catch (Exception e) 
			{
				gui.updateErrors(e.toString());
			}
		}
		else
		{
			receivingFile = false;
			try {
				fileOutput.close();
				gui.updateEvents("Receiving File Stopped");
			} 
			catch (Exception e) {
				gui.updateErrors(e.toString());
			}
			
		}
		
	}
	
	
	public void run () 
	{
		
		byte []buffer = new byte[100];	
		int availableBytes = 0;	
		int bytesRead = 0;
		
		while(running)
		{			
			
			try 
			{
				if(inputStream != null)
				{
					availableBytes = inputStream.available();
					if (availableBytes > 0)
					{
						bytesRead = inputStream.read(buffer);
						
						// Holds the lock that receiveFile takes, so a stop never closes the file
						// between the check and the write.
						synchronized(this)
						{
							if(receivingFile)
							{
								if(fileOutput!= null)
								{
									try 
									{
										fileOutput.write(buffer, 0, bytesRead);
										numBytes += bytesRead;
										// Progress is reported only when the running total is an
										// exact multiple of 100. With 30-byte reads it appears at
										// 300, and with 7-byte reads at 700.
										if(numBytes%100 == 0)
											gui.updateEvents("read " + numBytes + "bytes to file\n");
									} 
									catch (Exception e) 
									{
										gui.updateErrors(e.toString());
									}
								
								}							
							}
							else
								gui.updateOutput(new String(buffer, 0, bytesRead));
						}
					}	
				}
								
				// sleepTime is passed as nanoseconds
				sleep(0, (int)sleepTime);       
		
			} catch (Exception e) 
			{
				// Any exception is reported and the loop continues, because nothing in this loop
				// clears running.
				gui.updateErrors(e.toString()); 
			}
		}
	}
}
