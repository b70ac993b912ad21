/*
 * Wraps a native serial port object behind Java methods and streams, and pushes port events to one
 * listener. initCPP creates the native object once in the constructor, and its handle is kept in
 * iPTR and passed to every native call. openPort opens the device and starts a polling thread, and
 * closePort clears the open flag that stops it. Almost every public method runs checkStatus, calls
 * one native method and turns a SerialOSException into a SerialPortException. The inner stream
 * classes forward to private read, write and available methods that raise IOException instead.
 * SerialPort extends Thread only so it can be the Runnable run by separate pump threads; the
 * object itself is never started.
 */
package com.garreno.JCommSerial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @SerialPort
 *  responsible for driving all the serial port functionality.
 *  
 *  This class static loads the native library and gets on with it's life
 *  
 *  Provides functionality for serial ports and mimics java.io.InputStream
 *  @example
 *  sp = new SerialPort();
 *  sp.openPort("COM1",4096,4096);
 *  spo = sp.getOutputStream();
 *  spi = sp.getInputStream();
 *  spo.write(63);
 *  sp.setFlowControl(true,true,false,false);
 *  sp.registerSerialPortEventListener(this);
 *  sp.notifyOnRXCHAR(true);
 *  
 */

public class SerialPort extends Thread{
 
    static{
            // The library loads when the class is initialized, before any native method can run;
            // if it cannot be found, the UnsatisfiedLinkError propagates to whatever first touches
            // the class.
            System.loadLibrary("garrenoCommSerialWin32_4_0");
    }

	/**
	 * @initCPP
	 * calls the constructor in the CPP
	 */
	
	private native long initCPP();
    
	/**
     * @destroyCPP
	 * calls the destructor in the CPP
	 */
    
    private native void destroyCPP(long lPtr);
    
    /**
     * Each private native method below takes lPtr, the value initCPP returned and iPTR holds, as
     * its last argument. The public wrappers of the same name pass iPTR only after checkStatus
     * succeeds.
     */
    private native int getBaudRate(long lPtr)throws SerialOSException;

    private native boolean setBaudRate(int iBaud,long lPtr)throws SerialOSException;

    /**
     * @openPort
     * opens the serial port
     * @param gets them from public methods
     * @return uses the return status
     */

    private native boolean openPort(String szPort, int iInBuff, int iOutBuff, long lPtr)throws SerialOSException;
    
    /**
     * @closePort
     * closes the serial port passing in the current 
     */
    
    private native boolean closePort(long lPtr)throws SerialOSException;
    
    /**
     * @setFlowControl
     * 
     * enables or disables hardware and software flow control for input and output
     * 
     */
    
    private native boolean setFlowControl(boolean blHwIn, boolean blHwOut, boolean blSwIn, boolean blSwOut, long lpPort)throws SerialOSException;

    /**
     * The XON and XOFF characters and limits each have a native setter and getter, and every one
     * has a public wrapper of the same name further down.
     */
    private native boolean setXonChar(char cXon, long lPtr)throws SerialOSException;
    
    private native boolean setXoffChar(char cXoff, long lPtr)throws SerialOSException;
    
    private native char getXonChar(long lPtr)throws SerialOSException;
    
    private native char getXoffChar(long lPtr)throws SerialOSException;
    
    private native boolean setXonLimit(int iLimit, long lPtr)throws SerialOSException;
    
    private native int getXonLimit(long lPtr)throws SerialOSException;

    private native boolean setXoffLimit(int iLimit, long lPtr)throws SerialOSException;
    
    private native int getXoffLimit(long lPtr)throws SerialOSException;

    private native int getFlowControl(long lPtr)throws SerialOSException;
    
    /**
     * @numInputBufferBytes returns the number of bytes in the input buffer
     */
    
	private native int numInputBufferBytes(long lPtr)throws SerialOSException;
    
	/**
	 * writeData and readData both return a byte count. Writers treat a count below the requested
	 * length as an IOException, and readers treat 0 as no data.
	 */
	private native int writeData(byte[] baData,int iLength,long lPtr)throws SerialOSException;
	
    private native int readData(byte[] baData,int iLength, long lPtr)throws SerialOSException;
    
    private native boolean handleValid(long lPtr);

    private native boolean portValid(long lPtr);
    
    /**
     * @setParityMode
     * 0-4=no,odd,even,mark,space
     * 
     */
    
    private native boolean setParityMode(byte bParityMode,long lPtr)throws SerialOSException;
    
    private native byte getParityMode(long lPtr)throws SerialOSException;

    private native boolean setDataBits(byte bDataBits,long lPtr)throws SerialOSException;
    
    private native byte getDataBits(long lPtr)throws SerialOSException;
    
    private native boolean setStopBits(byte bStopBits,long lPtr)throws SerialOSException;
   
    private native byte getStopBits(long lPtr)throws SerialOSException;

    private native boolean setDTR(boolean blSet,long lPtr)throws SerialOSException;
    
    private native boolean getDTR(long lPtr)throws SerialOSException;
    
    private native boolean setRTS(boolean blSet,long lPtr)throws SerialOSException;
    
    private native boolean getRTS(long lPtr)throws SerialOSException;
    
    private native boolean getCTS(long lPtr)throws SerialOSException;

    private native boolean getDSR(long lPtr)throws SerialOSException;

    private native boolean getRI(long lPtr)throws SerialOSException;

    private native boolean getCD(long lPtr)throws SerialOSException;
    
    /**
     * @notifyOnBREAK
     * 
     * <br>Causes events when one of these events occur
     * @param blNotify set true to enable false to disable
     * 
     */
    
    private native boolean notifyOnBREAK(boolean blNotify,long lPtr)throws SerialOSException;

    /**
     * @notifyOnRLSD
     * 
     * <br>like EV_BREAK
     * 
     */
    
    private native boolean notifyOnRLSD(boolean blNotify,long lPtr)throws SerialOSException;

    /**
     * @notifyOnCTS
     * 
     * <br>like EV_BREAK
     * 
     */
    
    private native boolean notifyOnCTS(boolean blNotify,long lPtr)throws SerialOSException;

    /**
     * @notifyOnRXCHAR
     * 
     * <br>like EV_BREAK
     * 
     */
    
    private native boolean notifyOnRXCHAR(boolean blNotify,long lPtr)throws SerialOSException;

    /**
     * @notifyOnDSR
     * 
     * <br>like EV_BREAK
     * 
     */
    
    private native boolean notifyOnDSR(boolean blNotify,long lPtr)throws SerialOSException;

    /**
     * @notifyOnTXEMPTY
     * 
     * <br>like EV_BREAK
     * 
     */
    
    private native boolean notifyOnTXEMPTY(boolean blNotify,long lPtr)throws SerialOSException;

    /**
     * @notifyOnERR
     * 
     * <br>like EV_BREAK
     * 
     */
    
    private native boolean notifyOnERR(boolean blNotify,long lPtr)throws SerialOSException;

    /**
     * @notifyOnRING
     * 
     * <br>like EV_BREAK
     * 
     */

    private native boolean notifyOnRING(boolean blNotify,long lPtr)throws SerialOSException;
    
    /**
     * @getCommEvent
     * returns the mask of the comm events that occurred
     */
    
    private native int getCommEvent(long lPtr)throws SerialOSException;

    public boolean blEventPump;
    
    /**
     * Byte codes for setStopBits and setParityMode, set in the static block. The values are shared
     * across the two groups: TWOSTOPBITS and EVENPARITY are both 2, so a code only means something
     * with the setter it is passed to. None of these fields is final, so callers can reassign
     * them.
     */
    public static byte  ONESTOPBIT          ;
    public static byte  ONE5STOPBITS        ;
    public static byte  TWOSTOPBITS         ;
    public static byte  EVENPARITY          ;
    public static byte  MARKPARITY          ;
    public static byte  NOPARITY            ;
    public static byte  ODDPARITY           ;
    public static byte  SPACEPARITY         ;
    /**
     * Event bits that a listener receives in the mask from getCommEvent. Values are set in the
     * static block below.
     */
    public static int EV_RXCHAR;
    public static int EV_RXFLAG;
    public static int EV_TXEMPTY;
    public static int EV_CTS;
    public static int EV_DSR;
    public static int EV_RLSD;
    public static int EV_BREAK;
    public static int EV_ERR;
    public static int EV_RING;
    public static int EV_RX80FULL;
    public static int EV_FRAME_ERR;
    public static int EV_OVERRUN_ERR;
    public static int EV_PARITY_ERR;
    public static int EV_IOE_ERR;
    public static int EV_BREAK_ERR;
    public static int EV_MODE_ERR;
    public static int EV_RXOVER_ERR;
    public static int EV_TXFULL_ERR;

    /**
     * Flow-control bits, set in the static block below.
     */
    public static int FLOW_HW_IN;
    public static int FLOW_HW_OUT;
    public static int FLOW_SW_IN;
    public static int FLOW_SW_OUT;

    private ConcurrentLinkedQueue clqEvents;
    
    private int iCommSerialPtr_ = 0;    	

    /**
     * Sleep in milliseconds between pump polls, so a listener is called at most about 100 times a
     * second.
     */
    private long lEventSleep = 10;
    /**
     * Handle to the native object from initCPP. A value of 0 means there is no native object,
     * which is why finalize and checkStatus test for it.
     */
    private long iPTR = 0;
    /**
     * Written by the caller's thread in openPort and closePort and read by the pump thread.
     * volatile makes the change visible to the pump, so its loop test sees the new value.
     */
    private volatile boolean blPortOpen = false;
    /**
     * This is the pump that openPort started last. Any other pump ends at its next check.
     */
    private volatile Thread thEventPump = null;

    /**
     * The streams are created lazily and kept for the life of the SerialPort, so they survive a
     * close and a later open. There is at most one listener at a time.
     */
    private SerialInputStream sIn = null;
    private SerialOutputStream sOut = null;
    private SerialPortEventListener spevListener = null;

    static{
    	// Parity codes run 0 to 4 in the order none, odd, even, mark, space, which matches the
    	// setParityMode comment above.
    	ONESTOPBIT         = 0;
        ONE5STOPBITS       = 1;
        TWOSTOPBITS        = 2;
        EVENPARITY         = 2;
        MARKPARITY         = 3;
        NOPARITY           = 0;
        ODDPARITY          = 1;
        SPACEPARITY        = 4;

        // The EV values are the bits that getCommEvent reports in the mask passed to the listener.
        // Each EV value is a single bit, so masks combine with | and are tested with &. For
        // example, EV_RXCHAR | EV_TXEMPTY is 5.
        EV_RXCHAR          = 1;
        EV_RXFLAG          = 2;
        EV_TXEMPTY         = 4;
        EV_CTS             = 8;
        EV_DSR             = 16;
        EV_RLSD            = 32;
        EV_BREAK           = 64;
        EV_ERR             = 128;
        EV_RING            = 256;
        EV_RX80FULL        = 1024;
        EV_FRAME_ERR             = 8192;
        EV_OVERRUN_ERR          = 16384;
        EV_PARITY_ERR            = 32768;
        EV_IOE_ERR             = 65536;
        EV_BREAK_ERR           = 131072;
        EV_MODE_ERR                = 262144;
        EV_RXOVER_ERR          = 524288;
        EV_TXFULL_ERR          = 16777216;

        // The four FLOW bits are single bits in the same order as setFlowControl's four flags:
        // hardware in, hardware out, software in, software out.
        FLOW_HW_IN         = 1;
        FLOW_HW_OUT        = 2;
        FLOW_SW_IN         = 4;
        FLOW_SW_OUT        = 8;

    }
    
    /**
     * The pump started here ends at once because it is not the one that openPort starts, so no
     * events flow until openPort starts another pump. iPTR stays 0 if initCPP returns 0, and
     * checkStatus then rejects every call.
     */
    public SerialPort() {
        // The native object is created before the port is opened, so iPTR is already set when
        // openPort passes it on.
        iPTR = initCPP();
        // This local variable hides the field of the same name, which stays null. As a result, the
        // loop test in run fails at once for this thread.
        Thread thEventPump = new Thread(this,"SerialPort Event Pump");
        thEventPump.setDaemon(true);
        thEventPump.setPriority(Thread.MIN_PRIORITY);
        thEventPump.start();
    }    

    /**
     * Called when the garbage collector finalizes the object. It frees the native object only if
     * one exists, and it does not call closePort. iPTR keeps its value afterward.
     */
    protected void finalize() {
        if(iPTR != 0)
            destroyCPP(iPTR);
    }
    
    /**
     * Every public native wrapper and every stream read and write call this first. A closed port
     * is tested first, so when both tests would fail, the message is "Port is closed".
     */
    private void checkStatus() throws SerialPortException {
        if(!blPortOpen) {
            throw new SerialPortException("Port is closed");
        }
        if(iPTR == 0)
            throw new SerialPortException("Invalid Pointer");
    }

    /**
     * Needs an open port. Later calls return the same instance, even after a close and reopen, and
     * each read on it runs checkStatus again.
     */
    public SerialInputStream getInputStream() throws SerialPortException {
        checkStatus();
        if(sIn == null) {
            sIn = new SerialInputStream(this);
        }
        return sIn;
    }
    
    /**
     * Same rules as getInputStream: the port must be open, and one instance is kept and reused.
     */
    public SerialOutputStream getOutputStream() throws SerialPortException {
        checkStatus();
        if(sOut == null) {
            sOut = new SerialOutputStream(this);
        }
        return sOut;
    }

    public boolean portOpen() {       
            return blPortOpen;
    }

    /**
     * Returns true at once if the port is already open, so the name and buffer sizes of a second
     * call are ignored. iInBuff and iOutBuff go to the native call unchanged. A false return from
     * the native side leaves the port closed and starts no pump.
     */
    public boolean openPort(String szPort, int iInBuff, int iOutBuff) throws SerialPortException, SerialPortInUseException,SerialPortNotFoundException
    {
        if (blPortOpen)
            return true;
            
        //  Windows device namespace prefix for the port name.
        szPort="\\\\.\\"+szPort;

        // For example, "COM1" has already become \\.\COM1 here, and that prefixed name also
        // appears in the exception messages below.
        try{
            if(openPort(szPort,iInBuff,iOutBuff,iPTR) == false) {       
                return false;
            } else {
                // The flag is set before the pump is created, so the new pump's first loop test
                // passes.
                blPortOpen = true;
            }
        }catch(SerialOSException se) {
            // The native error text is matched exactly: "2" gives SerialPortNotFoundException, "5"
            // gives SerialPortInUseException, and any other text, for example "87", gives a
            // SerialPortException reading "Windows Error 87".
            if(se.getMessage().compareTo("2") == 0)
                throw new SerialPortNotFoundException(szPort+" Port Not Found");
            else if(se.getMessage().compareTo("5") == 0)
                throw new SerialPortInUseException(szPort+" Port In Use");
            else
                throw new SerialPortException("Windows Error "+se.getMessage());
        }
        
        // Each successful open starts a new daemon pump at minimum priority, and an older pump
        // ends at its next check. A daemon thread does not keep the JVM alive.
        thEventPump = new Thread(this,"SerialPort Event Pump");
        thEventPump.setDaemon(true);
        thEventPump.setPriority(Thread.MIN_PRIORITY);
        // The field is assigned before start, so in run the new thread matches thEventPump, while
        // any older pump sees a different thread and leaves its loop.
        thEventPump.start();
        
        return true;
    }

    /**
     * Closing a port that is not open returns true without a native call, so calling closePort
     * twice is harmless.
     */
    public boolean closePort() throws SerialPortException {       
        if (blPortOpen) {
            // The flag is cleared before the native close so the pump stops polling. Because of
            // this order, the port counts as closed even if the native close returns false or
            // throws, and checkStatus then rejects later calls.
            blPortOpen = false;
            try {
                if(!closePort(iPTR)){
                    return false;
                }
            } catch(SerialOSException se){
                throw new SerialPortException("Windows Error "+se.getMessage());
            }
        }
        return true;
    }

    /**
     * Typical wrapper: checkStatus may throw SerialPortException, and a native SerialOSException
     * becomes a SerialPortException whose message is "Windows Error " plus the native text. The
     * other getters and setters below follow this pattern.
     */
    public int getBaudRate() throws SerialPortException {
        checkStatus();
        try {
        	return getBaudRate(iPTR);
        }
        catch(SerialOSException se){
        	throw new SerialPortException("Windows Error "+se.getMessage());
        }
    }
    
    /**
     * Backs SerialInputStream.available. Both exception types become IOException with the same
     * prefix, so a closed port reads "Windows Error Port is closed".
     */
    private int available() throws IOException {
    	try{
            checkStatus();
        	return numInputBufferBytes(iPTR);
        }catch(SerialOSException se){
            throw new IOException("Windows Error " + se.getMessage());
        }catch(SerialPortException se){
            throw new IOException("Windows Error " + se.getMessage());
        }
    }

    /**
     * iBaud goes to the native side unchecked, and the native boolean is returned as is.
     */
    public boolean setBaudRate(int iBaud) throws SerialPortException {
        checkStatus();
    	try{
            return setBaudRate(iBaud,iPTR);
        }catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
        }
    }

    /**
     * Fills baData from index 0 and returns the native count. Unlike read(), it returns 0 rather
     * than -1 when no bytes came. An empty array returns 0 without a native call, but only after
     * checkStatus, so a closed port still throws.
     */
    private int read(byte[] baData) throws IOException,NullPointerException{
        try{
            checkStatus();
        }catch(SerialPortException e) {
            throw new IOException(e.getMessage());
        }
        
        if(baData == null) {
            throw new NullPointerException("Passed a null array to read(byte[])");
        }
            
        if(baData.length == 0)
            return 0;

        try{
	        return readData(baData,baData.length,iPTR);
        }catch(SerialOSException se){
            throw new IOException("Windows Error "+se.getMessage());
        }
    }


    /**
     * Reads into a temporary array because readData always fills from index 0, then copies the
     * bytes to iOffset. Example: with a 10-byte array, offset 4 and length 6 pass the checks but
     * length 7 does not, since 11 > 10. If the native side returns 3, only baData[4] to baData[6]
     * change.
     */
    private int read(byte[] baData, int iOffset, int iLength) throws IOException,NullPointerException, IndexOutOfBoundsException {
        try{
            checkStatus();
        }catch(SerialPortException e) {
            throw new IOException(e.getMessage());
        }
        
        if(baData == null) {
            throw new NullPointerException("Passed a null array to read(byte[])");
        }
        
        if(iOffset<0|iLength<0) {
            throw new IndexOutOfBoundsException("Offset or Length is < 0");
        }
        
        if ((iLength + iOffset) > baData.length) {
            throw new IndexOutOfBoundsException("Requested Length > byte[].length");
        }
        
        if(iLength==0)
            return 0;
        
        byte[] baTempBuff = new byte[iLength];
        ByteBuffer bbData = ByteBuffer.wrap(baData);
        int iNumBytesRead=0;
        
	//  fetch the data to a temp array before putting it into the ByteBuffer.
        
        try{
            iNumBytesRead = readData(baTempBuff,iLength,iPTR);
        }catch(SerialOSException se){
            throw new IOException("Windows Error "+se.getMessage());
        }

        // With nothing read, the caller's array is left untouched.
        if (iNumBytesRead == 0)
            return 0;
        
        // The ByteBuffer wraps baData itself, so put writes straight into the caller's array
        // starting at iOffset.
        bbData.position(iOffset);
        bbData.put(baTempBuff,0,iNumBytesRead);
        return iNumBytesRead;
    }

   /**
    * Backs SerialInputStream.read(). The & 0xff keeps the result in 0 to 255, so a received byte
    * 0xFF returns 255 rather than -1. -1 is returned only when the native side reports no byte,
    * and InputStream callers read that as end of stream even though the port is still open.
    */
   private int read() throws IOException{
        try{
            checkStatus();
        } catch(SerialPortException e) {
            throw new IOException(e.getMessage());
        }
        
        byte[] baData = new byte[1];
        int iNumBytesRead=0;

        try{
            iNumBytesRead = readData(baData,1,iPTR);
        }catch(SerialOSException se){
            throw new IOException("Windows Error "+se.getMessage());
        }

        if(iNumBytesRead==0)
            return -1;
        
        return baData[0] & 0xff;
    }
        
    /**
     * Copies the requested slice into a temporary array because writeData always sends from index
     * 0. Example: offset 2 and length 3 copy baData[2] to baData[4] and send those 3 bytes.
     */
    private void write(byte[] baData, int iOffset, int iLength) throws IOException,NullPointerException, IndexOutOfBoundsException {
        try{
            checkStatus();
        }catch(SerialPortException e) {
            throw new IOException(e.getMessage());
        }
        
        if(baData == null) {
            throw new NullPointerException("Passed a null array to read(byte[])");
        }
        
        if(iOffset<0|iLength<0) {
            throw new IndexOutOfBoundsException("Offset or Length is < 0");
        }

        if ((iLength + iOffset) > baData.length) {
            throw new IndexOutOfBoundsException("Requested Length > byte[].length");
        }
        
        if(iLength==0)
            return;
        
        byte[] baTempBuff = new byte[iLength];
        ByteBuffer bbData = ByteBuffer.wrap(baData);
        
	//  put all the data in a temp array.
        
        bbData.position(iOffset);
        // Fills exactly iLength bytes from iOffset. The bounds checks above ensure that many bytes
        // remain, so this get cannot underflow.
        bbData.get(baTempBuff);
        
        int iNumBytesWritten=0;
        
        try{
            iNumBytesWritten = writeData(baTempBuff,iLength,iPTR);
        }catch(SerialOSException se){
            throw new IOException("Windows Error "+se.getMessage());
        }
        // A short count from the native side is an error, so no unsent byte is lost in silence.
        if(iNumBytesWritten < iLength)
            throw new IOException("Only "+iNumBytesWritten+" of "+iLength+" bytes written");
    }

   /**
    * Only the low 8 bits of iData are sent. For example, 0x141 (321) is cast to 0x41 and one byte
    * is written.
    */
   private void write(int iData)throws IOException{
        try{
            checkStatus();
        }catch(SerialPortException e) {
            throw new IOException(e.getMessage());
        }
        
        byte[] baData = new byte[1];
        baData[0] = (byte)iData;
        int iNumBytesWritten=0;

        try{
            iNumBytesWritten = writeData(baData,1,iPTR);
        }catch(SerialOSException se){
            throw new IOException("Windows Error "+se.getMessage());
        }
        if(iNumBytesWritten < 1)
            throw new IOException("Only "+iNumBytesWritten+" of 1 bytes written");
    }

    /**
     * Sends the caller's array directly with no copy. An empty array returns after checkStatus
     * without a native call.
     */
    private void write(byte[] baData) throws IOException,NullPointerException {
        try{
            checkStatus();
        }catch(SerialPortException e) {
            throw new IOException(e.getMessage());
        }
        
        if(baData == null) {
            throw new NullPointerException("Passed a null array to read(byte[])");
        }
            
        if(baData.length == 0)
            return;

        int iNumBytesWritten=0;
        try{
            iNumBytesWritten = writeData(baData,baData.length,iPTR);
        }catch(SerialOSException se){
            throw new IOException("Windows Error "+se.getMessage()); 
        }
        if(iNumBytesWritten < baData.length)
            throw new IOException("Only "+iNumBytesWritten+" of "+baData.length+" bytes written");
    }

    /**
     * The four flags map to hardware in, hardware out, software in and software out. The class
     * example passes true, true, false, false to turn on hardware flow control both ways.
     */
    public boolean setFlowControl(boolean blHwIn, boolean blHwOut, boolean blSwIn, boolean blSwOut) throws SerialPortException {
        checkStatus();
    	try{
            return setFlowControl(blHwIn, blHwOut, blSwIn, blSwOut, iPTR);		
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean setParityMode(byte bParityMode) throws SerialPortException {
        checkStatus();
    	try{
            return setParityMode(bParityMode,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public byte getParityMode() throws SerialPortException {
        checkStatus();
    	try{
            return getParityMode(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean setDataBits(byte bDataBits) throws SerialPortException {
        checkStatus();
    	try{
            return setDataBits(bDataBits,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public byte getDataBits() throws SerialPortException {
        checkStatus();
    	try{
            return getDataBits(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean setStopBits(byte bStopBits) throws SerialPortException {
        checkStatus();
    	try{
            return setStopBits(bStopBits,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public byte getStopBits() throws SerialPortException {
        checkStatus();
    	try{
            return getStopBits(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean setDTR(boolean blSet) throws SerialPortException {
        checkStatus();
    	try{
            return setDTR(blSet,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean getDTR() throws SerialPortException {
        checkStatus();
    	try{
            return getDTR(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean setRTS(boolean blSet) throws SerialPortException {
        checkStatus();
    	try{
            return setRTS(blSet,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean getRTS() throws SerialPortException {
        checkStatus();
    	try{
            return getRTS(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean getDSR() throws SerialPortException {
        checkStatus();
    	try{
            return getDSR(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean getCTS() throws SerialPortException {
        checkStatus();
    	try{
            return getCTS(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean getRI() throws SerialPortException {
        checkStatus();
    	try{
            return getRI(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    /**
     * The public name differs from the native method: getRLSD returns what native getCD reports.
     */
    public boolean getRLSD() throws SerialPortException {
        checkStatus();
    	try{
            return getCD(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }
    
    /**
     * The notifyOn wrappers only pass the flag to the native side. Enabled events reach a listener
     * only through run, which needs an open port, a registered listener and the pump started by
     * openPort.
     */
    public boolean notifyOnBREAK(boolean blNotify) throws SerialPortException {
        checkStatus();
    	try{
            return notifyOnBREAK(blNotify,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean notifyOnCTS(boolean blNotify) throws SerialPortException {
        checkStatus();
    	try{
            return notifyOnCTS(blNotify,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean notifyOnRLSD(boolean blNotify) throws SerialPortException {
        checkStatus();
    	try{
            return notifyOnRLSD(blNotify,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean notifyOnDSR(boolean blNotify) throws SerialPortException {
        checkStatus();
    	try{
            return notifyOnDSR(blNotify,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean notifyOnRXCHAR(boolean blNotify) throws SerialPortException {
        checkStatus();
    	try{
            return notifyOnRXCHAR(blNotify,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean notifyOnTXEMPTY(boolean blNotify) throws SerialPortException {
        checkStatus();
    	try{
            return notifyOnTXEMPTY(blNotify,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean notifyOnERR(boolean blNotify) throws SerialPortException {
        checkStatus();
    	try{
            return notifyOnERR(blNotify,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean notifyOnRING(boolean blNotify) throws SerialPortException {
        checkStatus();
    	try{
            return notifyOnRING(blNotify,iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }
        
    public char getXoffChar() throws SerialPortException {
        checkStatus();
    	try{
            return getXoffChar(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public char getXonChar() throws SerialPortException {
        checkStatus();
    	try{
            return getXonChar(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public int getXoffLimit() throws SerialPortException {
        checkStatus();
    	try{
            return getXoffLimit(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public int getXonLimit() throws SerialPortException {
        checkStatus();
    	try{
            return getXonLimit(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    /**
     * Returns the native int unchanged.
     */
    public int getFlowControl() throws SerialPortException {
        checkStatus();
    	try{
            return getFlowControl(iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    
    /**
     * The char is passed to the native side as is; no range is checked here. setXoffChar and the
     * two limit setters below work the same way.
     */
    public boolean setXonChar( char cXon ) throws SerialPortException {
        checkStatus();
    	try{
            return setXonChar(cXon, iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean setXoffChar( char cXoff ) throws SerialPortException {
        checkStatus();
    	try{
            return setXoffChar(cXoff, iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean setXonLimit( int iLimit) throws SerialPortException {
        checkStatus();
    	try{
            return setXonLimit(iLimit, iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }

    public boolean setXoffLimit( int iLimit) throws SerialPortException{
        checkStatus();
    	try{
            return setXoffLimit(iLimit, iPTR);
    	}catch(SerialOSException se){
            throw new SerialPortException("Windows Error "+se.getMessage());
    	}
    }


    /**
     * Forwards each call to the private methods of the SerialPort it holds, which getInputStream
     * sets to the outer instance. close, mark and reset do nothing, so closing the stream leaves
     * the port open; use closePort for that.
     */
    public class SerialInputStream extends InputStream {
        
        SerialPort spSerialPort = null;
        
        public SerialInputStream(SerialPort spPort) {
            super();
            spSerialPort = spPort;
        }
        
        public int available() throws IOException {
            if(spSerialPort == null)
                throw new IOException("SerialPort is null");
            return spSerialPort.available();
        }
        
        public void close() {}
        
        public void mark(int iReadLimit) {}
        
        public boolean markSupported() {return false;}
        
        public int read() throws IOException {
            if(spSerialPort == null)
                throw new IOException("SerialPort is null");
            return spSerialPort.read();
        }
        
        public int read(byte[] baData) throws IOException {
            if(spSerialPort == null)
                throw new IOException("SerialPort is null");
            return spSerialPort.read(baData);
        }
        
        public int read(byte[] baData, int iOffset, int iLength) throws IOException {
            if(spSerialPort == null)
                throw new IOException("SerialPort is null");
            return spSerialPort.read(baData, iOffset, iLength);
        }
        
        public void reset() {}
        
        public long skip() { return 0; }
        
    }
    
    /**
     * Each write goes straight to writeData with nothing buffered here, which is why flush has
     * nothing to do. close leaves the port open.
     */
    public class SerialOutputStream extends OutputStream {

        SerialPort spSerialPort = null;
        
        public SerialOutputStream(SerialPort spPort) {
            super();
            spSerialPort = spPort;
        }
        
        public void close() {;}
        
        public void flush() {;}
        
        public void write(byte[] baData) throws IOException {
            spSerialPort.write(baData);
        }

        public void write(byte[] baData, int iOffset, int iLength) throws IOException {
           spSerialPort.write(baData,iOffset,iLength);
        }
	   
        public void write(int iData) throws IOException {
            spSerialPort.write(iData);
        }
    }

    /**
     * Only one listener is allowed: a second registration throws until
     * removeSerialPortEventListener clears it. Registering null leaves no listener and allows a
     * later registration.
     */
    public void registerSerialPortEventListener(SerialPortEventListener spl) throws SerialPortException {
        if(spevListener != null)
            throw new SerialPortException("SerialPortEventListener has already been registered.");
        spevListener = spl;
    }
    
    /**
     * With no listener, the pump keeps looping and sleeping but stops calling getCommEvent.
     */
    public void removeSerialPortEventListener(){
        spevListener = null;
    }
    
    /**
     * Polls getCommEvent every lEventSleep ms and only while blPortOpen is true and this is the
     * pump that openPort started last, so closePort ends the loop on its next check and each
     * openPort needs a new thread. A failure in the listener or the native call is printed and
     * polling goes on; an interrupt does not stop the loop either. The listener is called on this
     * pump thread, not on the caller's.
     */
    public void run() {
        while(blPortOpen && thEventPump == Thread.currentThread()) {
            if(spevListener != null) {
                try{
                    // The mask is passed on whatever its value, so the listener should test single
                    // bits with &, for example (mask & EV_RXCHAR) != 0. Any exception, including
                    // one thrown by the listener, is caught below.
                    spevListener.SerialPortEventNotify(getCommEvent(iPTR));
                } catch (Exception e) {
                    System.out.println("SerialPort Event Pump encountered a problem. "+e.toString());
                }
            }
            try {
                // sleep is the static Thread.sleep, so it pauses the pump thread running this
                // loop, not the SerialPort object.
                sleep(lEventSleep);
            }catch(Exception e) {
                System.out.println("SerialPort Event Pump was interrupted! "+e.toString());
            }
        }
    }

}
