/*
 * Tests SerialPort against one socat loopback pseudo-terminal shared by the whole class, started
 * before the first test and stopped after the last. Each test gets a fresh SerialPort opened on it
 * beforehand and closed afterwards, so each starts from the port's defaults. The tests check that
 * settings read back as set, that written bytes come back through the input stream, that modem
 * lines follow the loopback's wiring, and that the listener receives only switched-on events.
 * Because the loopback answers asynchronously, several tests poll with short sleeps up to a bound
 * before asserting.
 */
package com.garreno.JCommSerial;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SerialPortTest
{
	/**
	 * Static because the socat process is started once; every test's port opens this same path.
	 */
	static LoopbackPort lpPort;
	SerialPort sp;

	@BeforeClass
	public static void startLoopback() throws Exception
	{
		lpPort = new LoopbackPort();
	}

	@AfterClass
	public static void stopLoopback()
	{
		lpPort.close();
	}

	@Before
	public void open() throws Exception
	{
		sp = new SerialPort();
		// A false return fails setup, so no test body runs on an unopened port.
		assertTrue(sp.openPort(lpPort.szPath, 4096, 4096));
	}

	@After
	public void close() throws Exception
	{
		// This also runs after tests that already closed the port, so a second closePort must not
		// throw for them to pass.
		sp.closePort();
	}

	@Test
	public void closePortReleasesThePortAndRejectsLaterCalls() throws Exception
	{
		assertTrue(sp.closePort());
		assertFalse(sp.portOpen());
		// fail() is reached only if the getter returns normally on a closed port.
		try {
			sp.getBaudRate();
			fail();
		} catch (SerialPortException e) {
			assertEquals("Port is closed", e.getMessage());
		}
		try {
			// A stream taken after close must reject calls the same way the port does.
			sp.getInputStream().available();
			fail();
		} catch (SerialPortException e) {
			assertEquals("Port is closed", e.getMessage());
		}
		// A new SerialPort opening the same path proves the descriptor was released; a held port
		// throws SerialPortInUseException instead.
		SerialPort spAgain = new SerialPort();
		assertTrue(spAgain.openPort(lpPort.szPath, 4096, 4096));
		spAgain.closePort();
	}

	@Test
	public void reopenWithinAPollLeavesOnePump() throws Exception
	{
		// Concurrent set because the listener is called from the port's own thread, not the test
		// thread.
		Set<Thread> setPumps = ConcurrentHashMap.newKeySet();
		// Records each thread that calls the listener; this listener must keep being called after
		// the close and reopen below.
		sp.registerSerialPortEventListener(iCode -> setPumps.add(Thread.currentThread()));
		sp.closePort();
		assertTrue(sp.openPort(lpPort.szPath, 4096, 4096));
		// The first sleep lets any thread left from the earlier open stop; clearing then drops it,
		// so the second window counts only threads still calling, and exactly one may remain.
		Thread.sleep(100);
		setPumps.clear();
		Thread.sleep(100);
		assertEquals(1, setPumps.size());
	}

	@Test(expected = SerialPortNotFoundException.class)
	public void openOfAMissingPortIsNotFound() throws Exception
	{
		new SerialPort().openPort(lpPort.szPath + "missing", 4096, 4096);
	}

	@Test(expected = SerialPortInUseException.class)
	public void secondOpenOfAPortIsInUse() throws Exception
	{
		// sp, opened in open(), already holds this path, so a second opener must fail as in use.
		new SerialPort().openPort(lpPort.szPath, 4096, 4096);
	}

	@Test
	public void bytesWrittenComeBackUnchanged() throws Exception
	{
		OutputStream spo = sp.getOutputStream();
		InputStream spi = sp.getInputStream();
		// With nothing received, read() returns -1 rather than blocking.
		assertEquals(-1, spi.read());
		// Carriage return, line feed, control bytes, the default XON byte and 0xff check that the
		// raw line passes every byte untranslated.
		byte[] baSent = {'\r', '\n', 3, 0x11, (byte)0xff, 'a'};
		spo.write(baSent);
		spo.write(63);
		// Waits up to 2 s (200 × 10 ms) for all 7 bytes to loop back.
		for (int i = 0; i < 200 && spi.available() < 7; i++)
			Thread.sleep(10);
		assertEquals(7, spi.available());
		byte[] baRead = new byte[8];
		// Reads 6 bytes at offset 2, so the first two array entries stay 0.
		assertEquals(6, spi.read(baRead, 2, 6));
		assertArrayEquals(new byte[] {0, 0, '\r', '\n', 3, 0x11, (byte)0xff, 'a'}, baRead);
		assertEquals(63, spi.read());
		// With nothing left, read(byte[]) returns 0, unlike read() above, which returned -1.
		assertEquals(0, spi.read(baRead));
	}

	@Test
	public void baudRateReadsBackAsSet() throws Exception
	{
		assertEquals(9600, sp.getBaudRate());
		for (int iBaud : new int[] {110, 14400, 28800, 115200}) {
			assertTrue(sp.setBaudRate(iBaud));
			assertEquals(iBaud, sp.getBaudRate());
		}
	}

	@Test
	public void parityDataBitsAndStopBitsReadBackAsSet() throws Exception
	{
		assertEquals(SerialPort.NOPARITY, sp.getParityMode());
		assertEquals(8, sp.getDataBits());
		assertEquals(SerialPort.ONESTOPBIT, sp.getStopBits());
		for (byte bParity : new byte[] {SerialPort.ODDPARITY, SerialPort.EVENPARITY, SerialPort.MARKPARITY, SerialPort.SPACEPARITY, SerialPort.NOPARITY}) {
			assertTrue(sp.setParityMode(bParity));
			assertEquals(bParity, sp.getParityMode());
		}
		for (byte bDataBits = 5; bDataBits <= 8; bDataBits++) {
			assertTrue(sp.setDataBits(bDataBits));
			assertEquals(bDataBits, sp.getDataBits());
		}
		assertTrue(sp.setStopBits(SerialPort.TWOSTOPBITS));
		assertEquals(SerialPort.TWOSTOPBITS, sp.getStopBits());
		// 1.5 stop bits are refused with 8 data bits and leave the setting unchanged, yet are
		// accepted once data bits are 5.
		assertFalse(sp.setStopBits(SerialPort.ONE5STOPBITS));
		assertEquals(SerialPort.TWOSTOPBITS, sp.getStopBits());
		assertTrue(sp.setDataBits((byte)5));
		assertTrue(sp.setStopBits(SerialPort.ONE5STOPBITS));
		assertEquals(SerialPort.ONE5STOPBITS, sp.getStopBits());
		assertTrue(sp.setStopBits(SerialPort.ONESTOPBIT));
		assertEquals(SerialPort.ONESTOPBIT, sp.getStopBits());
	}

	@Test
	public void flowControlReadsBackItsBits() throws Exception
	{
		assertEquals(0, sp.getFlowControl());
		// Only the first, third and fourth arguments are exercised; the first sets both hardware
		// bits, the other two set one software bit each.
		assertTrue(sp.setFlowControl(true, false, false, false));
		assertEquals(SerialPort.FLOW_HW_IN | SerialPort.FLOW_HW_OUT, sp.getFlowControl());
		assertTrue(sp.setFlowControl(false, false, true, false));
		assertEquals(SerialPort.FLOW_SW_IN, sp.getFlowControl());
		assertTrue(sp.setFlowControl(false, false, false, true));
		assertEquals(SerialPort.FLOW_SW_OUT, sp.getFlowControl());
		assertTrue(sp.setFlowControl(false, false, false, false));
		assertEquals(0, sp.getFlowControl());
	}

	@Test
	public void xonAndXoffCharactersReadBackAsSet() throws Exception
	{
		assertEquals(0x11, sp.getXonChar());
		assertEquals(0x13, sp.getXoffChar());
		assertTrue(sp.setXonChar('A'));
		assertTrue(sp.setXoffChar('B'));
		assertEquals('A', sp.getXonChar());
		assertEquals('B', sp.getXoffChar());
	}

	@Test
	public void xonAndXoffLimitsReadBackAsSet() throws Exception
	{
		assertTrue(sp.setXonLimit(100));
		assertTrue(sp.setXoffLimit(200));
		assertEquals(100, sp.getXonLimit());
		assertEquals(200, sp.getXoffLimit());
	}

	@Test
	public void modemLinesFollowTheLoopbackPlug() throws Exception
	{
		assertFalse(sp.getDTR() || sp.getDSR() || sp.getRLSD() || sp.getRI() || sp.getRTS() || sp.getCTS());
		assertTrue(sp.setDTR(true));
		// On this loopback, DTR raises DSR, RLSD and RI together, while CTS waits for RTS.
		assertTrue(sp.getDTR() && sp.getDSR() && sp.getRLSD() && sp.getRI());
		assertFalse(sp.getCTS());
		assertTrue(sp.setRTS(true));
		assertTrue(sp.getRTS() && sp.getCTS());
		assertTrue(sp.setDTR(false));
		assertFalse(sp.getDTR() || sp.getDSR() || sp.getRLSD() || sp.getRI());
	}

	/**
	 * Registers a listener that gathers every event code the pump delivers.
	 */
	AtomicInteger listen() throws Exception
	{
		AtomicInteger aiEvents = new AtomicInteger();
		// Codes are ORed into one int, so events landing between checks are kept, though their
		// order and count are not.
		sp.registerSerialPortEventListener(iCode -> aiEvents.getAndAccumulate(iCode, (a, b) -> a | b));
		return aiEvents;
	}

	/**
	 * Gives up after 2 s without failing, leaving the caller's exact assertEquals to report what
	 * arrived.
	 */
	static void waitFor(AtomicInteger aiEvents, int iEvents) throws Exception
	{
		for (int i = 0; i < 200 && (aiEvents.get() & iEvents) != iEvents; i++)
			Thread.sleep(10);
	}

	@Test
	public void listenerGetsTheEventsSwitchedOn() throws Exception
	{
		AtomicInteger aiEvents = listen();
		sp.notifyOnRXCHAR(true);
		sp.notifyOnTXEMPTY(true);
		sp.getOutputStream().write(63);
		waitFor(aiEvents, SerialPort.EV_RXCHAR | SerialPort.EV_TXEMPTY);
		// getAndSet(0) clears the bits, so the next step sees only new events; exact equality also
		// rules out any other event bit.
		assertEquals(SerialPort.EV_RXCHAR | SerialPort.EV_TXEMPTY, aiEvents.getAndSet(0));
		// The byte that raised EV_RXCHAR is still waiting in the input stream.
		assertEquals(63, sp.getInputStream().read());
		sp.notifyOnCTS(true);
		sp.setRTS(true);
		waitFor(aiEvents, SerialPort.EV_CTS);
		assertEquals(SerialPort.EV_CTS, aiEvents.getAndSet(0));
		sp.notifyOnDSR(true);
		sp.notifyOnRLSD(true);
		sp.notifyOnRING(true);
		sp.setDTR(true);
		waitFor(aiEvents, SerialPort.EV_DSR | SerialPort.EV_RLSD | SerialPort.EV_RING);
		assertEquals(SerialPort.EV_DSR | SerialPort.EV_RLSD | SerialPort.EV_RING, aiEvents.get());
	}

	@Test
	public void eventsSwitchedOffOrWithNoListenerAreNotDelivered() throws Exception
	{
		AtomicInteger aiEvents = listen();
		sp.notifyOnCTS(true);
		// Switching CTS notification off after on must suppress the CTS change caused by setRTS
		// below.
		sp.notifyOnCTS(false);
		sp.notifyOnRXCHAR(true);
		sp.setRTS(true);
		// A fixed sleep, not waitFor, because the test expects nothing to arrive.
		Thread.sleep(200);
		assertEquals(0, aiEvents.get());
		// After removal, the RXCHAR event from this byte has no receiver, yet the byte itself
		// stays readable.
		sp.removeSerialPortEventListener();
		sp.getOutputStream().write(63);
		Thread.sleep(200);
		assertEquals(0, aiEvents.get());
		assertEquals(63, sp.getInputStream().read());
	}
}
