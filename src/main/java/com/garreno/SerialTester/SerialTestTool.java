/*
 * Opens the named serial port, builds the GUI, and attaches a reader and a writer to the port's
 * input and output streams. A polling thread reads the six modem control lines every 10 ms and
 * pushes their states to the GUI. Port events arrive through SerialPortEventNotify and are split
 * bit by bit into GUI event messages. The constructor's order matters: the port must be open
 * before its streams are fetched, and gGui must exist before any step that reports errors through
 * it. The sleep intervals are computed here and copied into the reader and writer each time the
 * baud rate changes.
 */
package com.garreno.SerialTester;

import com.garreno.JCommSerial.SerialPort;
import com.garreno.JCommSerial.SerialPortEventListener;
import com.garreno.JCommSerial.SerialPortException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Java Serial Port Test Tool
 * REQUIRED: JCommSerial application library
 */
public class SerialTestTool extends Thread implements SerialPortEventListener
{
  InputStream isInput = null;
  OutputStream osOutput = null;
  SerialTestToolReader rRead;
  SerialTestToolWriter wWrite;
  SerialTestToolGUI gGui;
  SerialPort spPort;
  Thread thThread;
  String szSelectedPort;
  /**
   * The 10,000 defaults only last until the constructor calls setSleep(9600).
   */
  long lReadNSSleep = 10 * 1000;
  long lWriteNSSleep = 10 * 1000;


  void setSleep(int iBaud)
  {
    // The write interval is five times the read interval. At 9600 baud the write value is
    // 15/9600*1e6 = 1562.5, truncated to 1562, and the read value is 312.5, truncated to 312. A
    // baud of 0 gives float Infinity, which the cast turns into Long.MAX_VALUE.
    lWriteNSSleep = (long)(15.0f / iBaud * 1000000.0f);
    lReadNSSleep = (long)(3.0f / iBaud * 1000000.0f);
  }

  /**
   * Thread for polling the modem control line states
   */
  public void run()
  {
    // Nothing breaks out of this loop. Failures in either try block are reported and polling goes
    // on, so the thread runs for as long as the process does.
    for (;;)
    {
      try
      {
        // gGui is not null here because thThread is started only after the GUI has been built in
        // the constructor.
        gGui.updateDSR(spPort.getDSR());
        gGui.updateDTR(spPort.getDTR());
        gGui.updateRTS(spPort.getRTS());
        gGui.updateCTS(spPort.getCTS());
        gGui.updateRI(spPort.getRI());
        gGui.updateRLSD(spPort.getRLSD());
      }
      catch(SerialPortException sPDeviceException)
      {
        gGui.updateErrors(sPDeviceException.toString());
      }

      try
      {
        // sleep is the static Thread.sleep, so it pauses the thread running this loop, which is
        // thThread. It does not touch this Thread object.
        sleep(10);
      }
      catch(Exception e)
      {
        gGui.updateErrors(e.toString());
      }
    }
  }
  
  /**
  * Constructor for the Tool
  * @param szPort OS specific port name to use "com1", "ttyS0" etc.
  */
  public SerialTestTool(String szPort)
  {
  
    //Instantiate reusable objects
    spPort = new SerialPort();
  
    //Set Serial Port
    szSelectedPort = szPort;

    try
    {
      // If opening fails, every later step is skipped and the exception is only printed. gGui,
      // rRead and wWrite then stay null, so later calls that use them would fail.
      spPort.openPort(szSelectedPort, 2000, 2000);

      //Load GUI
      gGui = new SerialTestToolGUI(this);

      rRead = new SerialTestToolReader(gGui, spPort.getInputStream());
      wWrite = new SerialTestToolWriter(gGui, spPort.getOutputStream());
      setSleep(9600);

      // The reader and writer hold their own copies of these values. They must be copied again
      // after every setSleep call, as setBaud does.
      wWrite.sleepTime = lWriteNSSleep;
      rRead.sleepTime = lReadNSSleep;

      // Notifications are enabled before the listener is registered. Each flag is tried
      // separately, so one failure does not stop the rest.
      setupEventListeners();
      spPort.registerSerialPortEventListener(this);

      //Start status update thread
      thThread = new Thread(this);
      thThread.start();
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
    }
  }
  
  /**
   * Baud Rate selection for GUI
   * @param baud - OS specific baud rate value
   */
  public void setBaud(int baud)
  {
    try
    {
      // If setBaudRate throws, setSleep is skipped and the reader and writer keep their old
      // intervals.
      spPort.setBaudRate(baud);
      setSleep(baud);

      wWrite.sleepTime = lWriteNSSleep;
      rRead.sleepTime = lReadNSSleep;
    }
    catch(Exception e)
    {
      gGui.updateErrors(e.toString());
    }
  }

    /**
   * RXEvent received
   * @param event Event Code returned as a bitmask.
   */
  public void SerialPortEventNotify(int event)
  {
    decodeEvent(event);
  }
  
  /**
  * Implementation Test
  * @param args args[0] should be the comm port name "com1", "ttyS1", etc.
  */
  public static void main(String[] args)
  {
    // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any port is opened.
    new SerialTestTool(args[0]);
  }
  /**
   * Sets/enables RX Listener using the JCommSerial class
   */
  public void setupEventListeners()
  {
    try
    {
      spPort.notifyOnBREAK(true);
    }
    catch (Exception e)
    {
      gGui.updateErrors("notifyOnBREAK failed:" + e.toString() + "\n");
    }

    try
    {
      spPort.notifyOnCTS(true);
    }
    catch (Exception e)
    {
      gGui.updateErrors("notifyOnCTS failed:" + e.toString() + "\n");
    }

    try
    {
      spPort.notifyOnDSR(true);
    }
    catch (Exception e)
    {
      gGui.updateErrors("notifyOnDSR failed:" + e.toString() + "\n");
    }

    try
    {
      spPort.notifyOnERR(true);
    }
    catch (Exception e)
    {
      gGui.updateErrors("notifyOnERR failed:" + e.toString() + "\n");
    }

    try
    {
      spPort.notifyOnRING(true);
    }
    catch (Exception e)
    {
      gGui.updateErrors("notifyOnRING failed:" + e.toString() + "\n");
    }

    try
    {
      spPort.notifyOnRLSD(true);
    }
    catch (Exception e)
    {
      gGui.updateErrors("notifyOnRLSD failed:" + e.toString() + "\n");
    }

    try
    {
      spPort.notifyOnRXCHAR(true);
    }
    catch (Exception e)
    {
      gGui.updateErrors("notifyOnRXCHAR failed:" + e.toString() + "\n");
    }
  }
  /**
   * Event Code decoder
   * @param iSerialPortEventCode - Serial Port Received Event Code as control bit mask.
   */
  public void decodeEvent(int iSerialPortEventCode)
  {

    // Every flag below is tested on its own, so a code with several bits set adds one GUI line per
    // matching flag, each showing the full code. A test passes only when all bits of that constant
    // are set.
    System.out.println("Event " + iSerialPortEventCode);
    if ((iSerialPortEventCode & SerialPort.EV_BREAK) == SerialPort.EV_BREAK)
    {
      gGui.updateEvents("EV_BREAK from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_CTS) == SerialPort.EV_CTS)
    {
      gGui.updateEvents("EV_CTS from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_DSR) == SerialPort.EV_DSR)
    {
      gGui.updateEvents("EV_DSR from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_ERR) == SerialPort.EV_ERR)
    {
      gGui.updateEvents("EV_ERR from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_FRAME_ERR) == SerialPort.EV_FRAME_ERR)
    {
      gGui.updateEvents("EV_FRAME_ERR from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_OVERRUN_ERR) == SerialPort.EV_OVERRUN_ERR)
    {
      gGui.updateEvents("EV_OVERRUN_ERR from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_PARITY_ERR) == SerialPort.EV_PARITY_ERR)
    {
      gGui.updateEvents("EV_PARITY_ERR from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_RING) == SerialPort.EV_RING)
    {
      gGui.updateEvents("EV_RING from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_RLSD) == SerialPort.EV_RLSD)
    {
      gGui.updateEvents("EV_RLSD from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_BREAK_ERR) == SerialPort.EV_BREAK_ERR)
    {
      gGui.updateEvents("EV_BREAK_ERR from code " + iSerialPortEventCode);
    }
    if ((iSerialPortEventCode & SerialPort.EV_IOE_ERR) == SerialPort.EV_IOE_ERR)
    {
      gGui.updateEvents("EV_IOE_ERR from code " + iSerialPortEventCode);
    }

    if ((iSerialPortEventCode & SerialPort.EV_MODE_ERR) == SerialPort.EV_MODE_ERR)
    {
      gGui.updateEvents("EV_MODE_ERR from code " + iSerialPortEventCode);
    }

    if ((iSerialPortEventCode & SerialPort.EV_TXFULL_ERR) == SerialPort.EV_TXFULL_ERR)
    {
      gGui.updateEvents("EV_TXFULL_ERR from code " + iSerialPortEventCode);
    }

    if ((iSerialPortEventCode & SerialPort.EV_RXCHAR) == SerialPort.EV_RXCHAR)
    {
      gGui.updateEvents("EV_RXCHAR from code " + iSerialPortEventCode);
    }
  }
}//SerialTestTool
