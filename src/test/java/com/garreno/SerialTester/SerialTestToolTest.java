/*
 * Drives one SerialTestTool window over a shared loopback port the way a user would: pressing
 * buttons found by label, typing into panes and answering input dialogs. It then polls the events,
 * output and errors panes for the text each action should print. The tool and loopback are made
 * once for the class. Before each test the three panes are emptied, and after each the errors pane
 * must still be empty, so a test that expects an error clears it itself. Changes to components go
 * through invokeAndWait or invokeLater, and waits poll with a bound before asserting.
 */
package com.garreno.SerialTester;

import static org.junit.Assert.*;

import com.garreno.JCommSerial.LoopbackPort;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the window, on one SerialTestTool made as main makes it, on a loopback port.
 */
public class SerialTestToolTest
{
	static LoopbackPort lpPort;
	static SerialTestTool stt;

	@BeforeClass
	public static void start() throws Exception
	{
		lpPort = new LoopbackPort();
		stt = new SerialTestTool(lpPort.szPath);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The frame and the port the tool opened are released before socat is stopped.
		stt.gGui.frame.dispose();
		stt.spPort.closePort();
		lpPort.close();
	}

	@Before
	public void clearPanes() throws Exception
	{
		// invokeAndWait makes the clearing finish before the test starts.
		SwingUtilities.invokeAndWait(() -> {
			stt.gGui.jtfOutPut.setText("");
			stt.gGui.jtfEvents.setText("");
			stt.gGui.jtfErrors.setText("");
		});
	}

	@After
	public void noErrors() throws Exception
	{
		assertEquals("", stt.gGui.jtfErrors.getText());
	}

	/**
	 * Depth-first search in component order that returns the first match or null, so a mistyped
	 * label fails as a NullPointerException in press.
	 */
	static JButton button(Container c, String szText)
	{
		for (Component comp : c.getComponents()) {
			JButton jb = comp instanceof JButton && ((JButton)comp).getText().equals(szText) ? (JButton)comp
				: comp instanceof Container ? button((Container)comp, szText) : null;
			if (jb != null)
				return jb;
		}
		return null;
	}

	static void press(String szButton) throws Exception
	{
		// invokeAndWait returns once the click's handlers have run on the event thread.
		SwingUtilities.invokeAndWait(() -> button(stt.gGui.frame.getContentPane(), szButton).doClick());
	}

	/**
	 * Presses a button that asks with a JOptionPane, and answers it with oAnswer, or cancels it for
	 * null.
	 */
	static void answer(String szButton, Object oAnswer) throws Exception
	{
		// invokeLater, since a click that opens a modal dialog would not return until the dialog
		// closed.
		SwingUtilities.invokeLater(() -> button(stt.gGui.frame.getContentPane(), szButton).doClick());
		// The dialog is looked for on the event thread, which makes it, so none is seen half made.
		JOptionPane[] aop = new JOptionPane[1];
		// Polls up to 5 s (500 × 10 ms) for a showing dialog.
		for (int i = 0; i < 500 && aop[0] == null; i++) {
			Thread.sleep(10);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						aop[0] = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
			});
		}
		JOptionPane opShown = aop[0];
		SwingUtilities.invokeAndWait(() -> {
			if (oAnswer != null)
				opShown.setInputValue(oAnswer);
			// The input value carries the typed or chosen answer; setting the value then closes
			// the dialog as OK, or as Cancel for null.
			opShown.setValue(oAnswer == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
		});
		// An empty task lets the event thread work through whatever closing the dialog queued
		// before the caller checks results.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void waitFor(Callable<Boolean> cbDone) throws Exception
	{
		// Polls up to 3 s, then asserts, so a timeout fails the test.
		for (int i = 0; i < 300 && !cbDone.call(); i++)
			Thread.sleep(10);
		assertTrue(cbDone.call());
	}

	static void waitForEvent(String szLine) throws Exception
	{
		// The trailing newline keeps "Baudrate =9600" from matching a longer line such as
		// "Baudrate =96000".
		waitFor(() -> stt.gGui.jtfEvents.getText().contains(szLine + "\n"));
	}

	@Test
	public void typedCharactersGoOutAndReceivedBytesShowInOutput() throws Exception
	{
		assertEquals("SerialTestTool " + lpPort.szPath, stt.gGui.frame.getTitle());
		SwingUtilities.invokeAndWait(() -> {
			for (char c : "hi".toCharArray())
				stt.gGui.jtfOutPut.dispatchEvent(new KeyEvent(stt.gGui.jtfOutPut, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		});
		waitFor(() -> stt.gGui.jtfOutPut.getText().equals("hi"));
	}

	@Test
	public void panesGrowToScrollOverTextBeyondTheirHeight() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// 100 lines are more than the pane's visible height.
			for (int i = 0; i < 100; i++)
				stt.gGui.updateOutput("line " + i + "\n");
			// Lays the window out again, as a resize of it does.
			stt.gGui.frame.validate();
		});
		JTextPane jtp = stt.gGui.jtfOutPut;
		// A pane taller than its parent means the text can be scrolled.
		assertTrue(jtp.getHeight() > jtp.getParent().getHeight());
	}

	@Test
	public void lineLabelsAreRedWhileTheLineIsOn() throws Exception
	{
		JLabel[] ajlOn = {stt.gGui.jlDTR, stt.gGui.jlDSR, stt.gGui.jlRLSD, stt.gGui.jlRI};
		// setDTR toggles the line: the first press turns it on, the second off.
		press("setDTR");
		for (JLabel jl : ajlOn)
			waitFor(() -> jl.getForeground().equals(Color.RED));
		// CTS stays black because RTS was never raised.
		assertEquals(Color.BLACK, stt.gGui.jlCTS.getForeground());
		press("setDTR");
		for (JLabel jl : ajlOn)
			waitFor(() -> jl.getForeground().equals(Color.BLACK));
	}

	@Test
	public void eventsPaneLogsPortEvents() throws Exception
	{
		stt.wWrite.sendData('x');
		// The event codes printed are 1 for EV_RXCHAR and 8 for EV_CTS.
		waitForEvent("EV_RXCHAR from code 1");
		press("setRTS");
		waitForEvent("EV_CTS from code 8");
		// RTS is turned back off so later tests, such as the line-button test, start with it low.
		press("setRTS");
	}

	@Test
	public void eachSetterAppliesItsChoiceAndItsGetterPrintsIt() throws Exception
	{
		// Each row holds a setter button, its answer, a getter button and the text expected in the
		// events pane; the last row puts the baud rate back to 9600.
		Object[][] aoSteps = {
			{"setBaud", "14400", "getBaud", "Baudrate =14400\n"},
			{"setFlowControl", "CTS RTS", "getFlowControl", "FLOW_HW_IN\nFLOW_HW_OUT"},
			{"setFlowControl", "XON XOFF", "getFlowControl", "FLOW_SW_IN\nFLOW_SW_OUT"},
			{"setFlowControl", "none", "getFlowControl", "NO FLOW CONTROL"},
			{"setParity", "mark", "getParity", "MARK PARITY"},
			{"setParity", "none", "getParity", "NO PARITY"},
			{"setDataBits", "7", "getDataBits", "DataBits =7"},
			{"setStopBits", "2", "getStopBits", "2 StopBits =2"},
			{"setDataBits", "5", "getStopBits", "1.5 StopBits =1"},
			{"setStopBits", "1", "getStopBits", "1 StopBits =0"},
			{"setDataBits", "8", "getDataBits", "DataBits =8"},
			{"setXonChar", "A", "getXonChar", "XON CHAR =A ascii value 65"},
			{"setXoffChar", "B", "getXoffChar", "XOFF CHAR =B ascii value=66"},
			{"setXonLimit", "100", "getXonLimit", "XON LIMIT =100"},
			{"setXoffLimit", "200", "getXoffLimit", "XOFF LIMIT =200"},
			{"setBaud", "9600", "getBaud", "Baudrate =9600\n"}};
		for (Object[] aoStep : aoSteps) {
			answer((String)aoStep[0], aoStep[1]);
			press((String)aoStep[2]);
			waitForEvent((String)aoStep[3]);
			// No setter may change the read thread's sleep time from the tool's configured value.
			assertEquals(stt.lReadNSSleep, stt.rRead.sleepTime);
		}
	}

	@Test
	public void cancelledEmptyOrBadDialogsChangeNothing() throws Exception
	{
		// Known values are set first, so that the failed dialogs below can be shown to have
		// changed nothing.
		answer("setXonLimit", "7");
		answer("setBaud", "9600");
		answer("setBaud", null);
		answer("setXonLimit", "");
		// A non-numeric answer prints a NumberFormatException to the errors pane, which is cleared
		// at the end so noErrors passes.
		answer("setXonLimit", "many");
		press("getBaud");
		press("getXonLimit");
		waitForEvent("Baudrate =9600\n");
		waitForEvent("XON LIMIT =7");
		assertTrue(stt.gGui.jtfErrors.getText().startsWith("java.lang.NumberFormatException"));
		SwingUtilities.invokeAndWait(() -> stt.gGui.jtfErrors.setText(""));
	}

	@Test
	public void lineButtonsPrintAndToggleTheirLines() throws Exception
	{
		// Each round prints the lines and then toggles RTS and DTR, so round one prints Disabled
		// and round two Enabled; the second toggles turn both lines off again.
		for (int i = 0; i < 2; i++)
			for (String szButton : new String[] {"getCTS", "getRTS", "getDSR", "getDTR", "setRTS", "setDTR"})
				press(szButton);
		assertEquals("CTS Disabled\nRTS Disabled\nDSR Disabled\nDTR Disabled\n"
			+ "CTS Enabled\nRTS Enabled\nDSR Enabled\nDTR Enabled\n", stt.gGui.jtfEvents.getText().replaceAll("EV_.*\n", ""));
	}

	@Test
	public void fileSentWhileReceivingArrivesWhole() throws Exception
	{
		byte[] baData = new byte[300];
		for (int i = 0; i < baData.length; i++)
			baData[i] = (byte)(i * 7);
		File fSent = File.createTempFile("sent", ".bin");
		File fReceived = File.createTempFile("received", ".bin");
		Files.write(fSent.toPath(), baData);
		// Receiving starts before sending, so no looped-back byte is missed.
		answer("Receive File", fReceived.getPath());
		waitForEvent("Receiving File Started");
		answer("Send File", fSent.getPath());
		waitForEvent("Write File to Port Complete\n");
		// The completion line can appear before every byte has looped back, so the file length is
		// awaited.
		waitFor(() -> fReceived.length() == baData.length);
		// A second press of Receive File stops receiving.
		press("Receive File");
		waitForEvent("Receiving File Stopped");
		assertArrayEquals(baData, Files.readAllBytes(fReceived.toPath()));
	}
}
