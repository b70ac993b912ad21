package com.garreno.JCommSerial;

/**
 * @exceptions may be thrown by JCommSerial or the native library
 * 
 * is used if the native library gets an OS error - the return
 * status is preserved in the message
 * 
 */

class SerialOSException extends Exception {
    /**
     * sz holds the OS return status as text; openPort compares it with "2" and "5".
     */
    public SerialOSException(String sz){
        super(sz);
    }
}
