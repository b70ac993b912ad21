/*
 * Builds the Swing window for a serial port tester and turns its button clicks and keystrokes into
 * calls on the host's port, writer and reader. The constructor lays out a column of command
 * buttons beside three read-only text panes (output, events, errors) and a row of modem-line
 * labels. It registers this object as the listener for every button and for keys typed in the
 * output pane. actionPerformed dispatches on each button's label, asks for input through dialogs
 * when a setting changes, and reports results to the events pane and exceptions to the errors
 * pane. The host calls the public update methods to append text and recolour the line labels.
 */
package com.garreno.SerialTester;

import com.garreno.JCommSerial.SerialPort;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;

/**
 * Acts as its own listener: one actionPerformed serves every button and keyTyped serves the output
 * pane, so there are no listener objects for single buttons.
 */
public class SerialTestToolGUI implements ActionListener,KeyListener{
	/**
	 * Read-only panes: output takes raw text from updateOutput, while events and errors take one
	 * line per call.
	 */
	JTextPane jtfOutPut, jtfEvents, jtfErrors;
	JFrame frame;
	/**
	 * The panes' documents, kept so the update methods can append at the end of each one directly.
	 */
	Document dOutput, dEvents, dErrors;
	/**
	 * Set once in the constructor; every command reaches the port (spPort), the writer (wWrite)
	 * and the reader (rRead) through it.
	 */
	SerialTestTool sttHost;
	/**
	 * Kept as fields, unlike the other buttons, which are locals of the constructor.
	 */
	JButton jbSendFile, jbReceiveFile;
	/**
	 * Modem-line indicators recoloured by the update methods; the constructor replaces these with
	 * new labels, so the instances on screen are the ones made there.
	 */
	JLabel jlDSR = new JLabel("DSR");
	JLabel jlDTR = new JLabel("DTR");
	JLabel jlCTS = new JLabel("CTS");
	JLabel jlRTS = new JLabel("RTS");
	JLabel jlRLSD = new JLabel("RLSD");
	JLabel jlRI =  new JLabel("RI");
	/**
	 * Builds the whole window and shows it before returning, so nothing else is needed to display
	 * it.
	 */
	public SerialTestToolGUI(SerialTestTool stt){
		sttHost = stt;
		// d1 sizes the events and errors panes and d2 the taller output pane, all 400 pixels wide.
		Dimension d1 = new Dimension(400,100);
		Dimension d2 = new Dimension(400,400);
		jtfOutPut = new JTextPane();
		jtfEvents = new JTextPane();
		jtfErrors = new JTextPane();
		
		// Read-only, so keys typed in the output pane are not inserted locally and only reach
		// keyTyped, which sends them to the port.
		jtfOutPut.setEditable(false);
		jtfEvents.setEditable(false);
		jtfErrors.setEditable(false);
		
		JScrollPane jspOutput = new JScrollPane(jtfOutPut);
		JScrollPane jspEvents = new JScrollPane(jtfEvents);
		JScrollPane jspErrors = new JScrollPane(jtfErrors);
		// The sizes are set on the scroll panes, so the text panes grow with their text and scroll.
		jspOutput.setPreferredSize(d2);
		jspEvents.setPreferredSize(d1);
		jspErrors.setPreferredSize(d1);
		JLabel jlOutPut = new JLabel("Output: ");
		jlOutPut.setLabelFor(jtfOutPut);
		JLabel jlEvents = new JLabel("Events: ");
		jlEvents.setLabelFor(jtfEvents);
		JLabel jlErrors = new JLabel("Errors: ");
		jlErrors.setLabelFor(jtfErrors);
		
		
		// Replaces the labels made by the field initializers; the RLSD indicator is shown as CD.
		jlDSR = new JLabel("DSR");
		jlDTR = new JLabel("DTR");
		jlCTS = new JLabel("CTS");
		jlRTS = new JLabel("RTS");
		jlRLSD = new JLabel("CD");
		jlRI =  new JLabel("RI");
		// Black means the line is off; the update methods switch a label to red while its line is
		// on.
		jlDSR.setForeground(Color.black);
		jlDTR.setForeground(Color.black);
		jlCTS.setForeground(Color.black);
		jlRTS.setForeground(Color.black);
		jlRLSD.setForeground(Color.black);
		jlRI.setForeground(Color.black);
		JPanel jpIndicaters = new JPanel();
		jpIndicaters.add(jlDTR);
		jpIndicaters.add(jlDSR);
		jpIndicaters.add(jlRTS);
		jpIndicaters.add(jlCTS);
		jpIndicaters.add(jlRI);
		jpIndicaters.add(jlRLSD);
		
		JButton jbSetBaud, jbGetBaud, jbSetFlowControl, jbGetFlowControl, jbGetCD, jbGetCTS, jbGetDTR, jbSetDTR, jbGetRI, jbGetRTS, jbSetRTS,jbGetDSR;
		JButton jbGetStopBits, jbSetStopBits,jbGetXonChar,jbSetXonChar,jbGetXoffChar,jbSetXoffChar,jbGetXonLimit,jbSetXonLimit,jbGetXoffLimit,jbSetXoffLimit,jbGetDataBits,jbSetDataBits,jbGetParity,
		jbSetParity;
		// A button's action command defaults to its label text, so these strings are exactly what
		// actionPerformed compares against; renaming a button breaks its handler.
		jbSetBaud = new JButton("setBaud");
		jbGetBaud = new JButton("getBaud");
		jbSetFlowControl = new JButton("setFlowControl");
		jbSendFile = new JButton("Send File");
		jbReceiveFile = new JButton("Receive File");
		jbGetFlowControl = new JButton("getFlowControl");
		jbGetCD = new JButton("getCD");
		jbGetCTS = new JButton("getCTS");
		jbGetDTR = new JButton("getDTR");
		jbSetDTR = new JButton("setDTR");
		jbGetDSR = new JButton("getDSR");
		jbGetRI = new JButton("getRI");
		jbGetRTS = new JButton("getRTS");
		jbSetRTS = new JButton("setRTS");
		jbGetStopBits = new JButton("getStopBits");
		jbSetStopBits = new JButton("setStopBits");
		jbGetXonChar = new JButton("getXonChar");
		jbSetXonChar = new JButton("setXonChar");
		jbGetXoffChar = new JButton("getXoffChar");
		jbSetXoffChar = new JButton("setXoffChar");
		jbGetXonLimit = new JButton("getXonLimit");
		jbSetXonLimit = new JButton("setXonLimit");
		jbGetXoffLimit = new JButton("getXoffLimit");
		jbSetXoffLimit = new JButton("setXoffLimit");
		jbGetDataBits = new JButton("getDataBits");
		jbSetDataBits = new JButton("setDataBits");
		jbGetParity = new JButton("getParity");
		jbSetParity = new JButton("setParity");
		
		// Every button reports to the one actionPerformed, which tells them apart by command
		// string.
		jbSetBaud.addActionListener(this);
		jbGetBaud.addActionListener(this);
		jbSetFlowControl.addActionListener(this);
		jbGetFlowControl.addActionListener(this);
		jbSendFile.addActionListener(this);
		jbReceiveFile.addActionListener(this);
		jbGetCD.addActionListener(this);
		jbGetCTS.addActionListener(this);
		jbGetDTR.addActionListener(this);
		jbSetDTR.addActionListener(this);
		jbGetRI.addActionListener(this);
		jbGetRTS.addActionListener(this);
		jbSetRTS.addActionListener(this);
		jbGetDSR.addActionListener(this);
		jbGetStopBits.addActionListener(this);
		jbSetStopBits.addActionListener(this);
		jbGetXonChar.addActionListener(this);
		jbSetXonChar.addActionListener(this);
		jbGetXoffChar.addActionListener(this);
		jbSetXoffChar.addActionListener(this);
		jbGetXonLimit.addActionListener(this);
		jbSetXonLimit.addActionListener(this);
		jbGetXoffLimit.addActionListener(this);
		jbSetXoffLimit.addActionListener(this);
		jbGetDataBits.addActionListener(this);
		jbSetDataBits.addActionListener(this);
		jbGetParity.addActionListener(this);
		jbSetParity.addActionListener(this);
		
		// A vertical column of buttons, in the order they are added here.
		JPanel jpInput = new JPanel();
		jpInput.setLayout(new BoxLayout(jpInput,BoxLayout.Y_AXIS));
		jpInput.add(jbSetFlowControl);
		jpInput.add(jbGetFlowControl);
		jpInput.add(jbGetBaud);
		jpInput.add(jbSetBaud);
		
		jpInput.add(jbGetParity);
		jpInput.add(jbSetParity);
		jpInput.add(jbGetDataBits);
		jpInput.add(jbSetDataBits);
		jpInput.add(jbGetStopBits);
		jpInput.add(jbSetStopBits);
		jpInput.add(jbGetXonChar);
		jpInput.add(jbSetXonChar);
		jpInput.add(jbGetXoffChar);
		jpInput.add(jbSetXoffChar);
		jpInput.add(jbGetXonLimit);
		jpInput.add(jbSetXonLimit);
		jpInput.add(jbGetXoffLimit);
		jpInput.add(jbSetXoffLimit);
		jpInput.add(jbGetCTS);
		jpInput.add(jbGetRTS);
		jpInput.add(jbSetRTS);
		jpInput.add(jbGetDSR);
		jpInput.add(jbGetDTR);
		jpInput.add(jbSetDTR);
		jpInput.add(jbSendFile);
		jpInput.add(jbReceiveFile);
		JPanel jpWindows = new JPanel();
		jpWindows.setLayout(new BoxLayout(jpWindows,BoxLayout.Y_AXIS));
		jpWindows.add(jlOutPut);
		jpWindows.add(jspOutput);
		jpWindows.add(jlEvents);
		jpWindows.add(jspEvents);
		jpWindows.add(jlErrors);
		jpWindows.add(jspErrors);
		jpWindows.add(jpIndicaters);
		
		
		// jpMain keeps the default flow layout of a JPanel, so the button column and the pane
		// column sit side by side.
		JPanel jpMain = new JPanel();
		jpMain.add(jpInput);
		jpMain.add(jpWindows);
		
		// Taken after the panes exist; the update methods write through these.
		dOutput = jtfOutPut.getDocument();
		dEvents = jtfEvents.getDocument();
		dErrors = jtfErrors.getDocument();
		
		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints gbConstraints = new GridBagConstraints();
		// The title reads the host's szSelectedPort when the frame is built, so that field should
		// already hold the port name; a null shows as the text null.
		frame  = new JFrame("SerialTestTool " + sttHost.szSelectedPort);
		// Closing the window ends the whole program.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(jpMain);
		// Only the output pane forwards keystrokes to the port.
		jtfOutPut.addKeyListener(this);
		// pack sizes the frame from the preferred sizes set above before it is shown.
		frame.pack();
		frame.setVisible(true);
		
}

	/**
	 * Appends the text as given, with no newline, so received data shows as a continuous stream; a
	 * failed insert is printed to standard output, not to the window.
	 */
	public void updateOutput(String sz){
		try{
		dOutput.insertString(dOutput.getLength(),sz,null);
		}catch (Exception e){System.out.println(e.toString());}
	}
	/**
	 * Adds a newline after each call so every call gives one line; updateErrors below works the
	 * same way on the errors pane.
	 */
	public void updateEvents(String sz){
		try{
		dEvents.insertString(dEvents.getLength(),sz + "\n",null);
		}catch (Exception e){System.out.println(e.toString());}
	}
	public void updateErrors(String sz){
		try { 
		dErrors.insertString(dErrors.getLength(),sz + "\n",null);
		}catch(Exception e){
			System.out.println(e.toString());
		}
	}
    /**
     * true colours the DSR label red and false colours it black; the five update methods below do
     * the same for their own labels.
     */
    public void updateDSR(boolean b){
    	if(b){
    		jlDSR.setForeground(Color.RED);
    	}else{
    		jlDSR.setForeground(Color.BLACK);
    	}
    }
    public void updateDTR(boolean b){
    	if(b){
    		jlDTR.setForeground(Color.RED);
    	}else{
    		jlDTR.setForeground(Color.BLACK);
    	}
    }
    public void updateRTS(boolean b){
    	if(b){
    		jlRTS.setForeground(Color.RED);
    	}else{
    		jlRTS.setForeground(Color.BLACK);
    	}
    }
    public void updateCTS(boolean b){
    	if(b){
    		jlCTS.setForeground(Color.RED);
    	}else{
    		jlCTS.setForeground(Color.BLACK);
    	}
    }
    public void updateRI(boolean b){
    	if (b){
    		jlRI.setForeground(Color.RED);
    	}else{
    		jlRI.setForeground(Color.BLACK);
    	}
    }
    public void updateRLSD(boolean b){
    	if (b){
    	jlRLSD.setForeground(Color.RED);
    	}else{
    		jlRLSD.setForeground(Color.BLACK);
    	}
    }
	/**
	 * Dispatches on the button label; each branch either reads a setting and logs it to events or
	 * asks for a value and writes it to the port, and any exception from the port or from number
	 * parsing goes to the errors pane instead of escaping the event thread.
	 */
	public void actionPerformed(ActionEvent e){
		String szCommand = e.getActionCommand();
		if (szCommand.compareTo("Send File")==0){
			// Cancel gives null and an empty entry gives an empty string; either way nothing is
			// sent.
			String szFile = JOptionPane.showInputDialog(frame,"Enter path of file to send");
			if ((szFile == null)||(szFile.length()<=0))
				return;
			// The writer does the sending; this handler only collects the path.
			sttHost.wWrite.sendFile(szFile);
			return;
		}
			
		if (szCommand.compareTo("getBaud")==0){
			try{
			int i = sttHost.spPort.getBaudRate();
			updateEvents("Baudrate =" + i + "\n");
			}catch(Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("setBaud")==0){
			// Offered as strings; the chosen one is parsed to an int, so choosing 9600 passes
			// 9600.
			Object[] iOptions = {"110","300","600","1200","2400","4800","9600","14400","19200","28800","38400","57600","115200"};
            // With a list of values, the dialog returns the chosen object, or null on cancel; the
            // cast holds because every option is a String.
            String szBaud = (String)JOptionPane.showInputDialog(
                    frame,
                    "Enter desired baudrate",
                    "setBaud",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    iOptions,
                    "9600");
			if ((szBaud == null)||(szBaud.length()<=0))
				return;
			try{
				// The host sets the rate and hands the delays for it to the reader and writer.
				sttHost.setBaud(Integer.parseInt(szBaud));
				}
				catch (Exception ex){
					updateErrors(ex.toString());
				}
			return;
		}
		if (szCommand.compareTo("setFlowControl")==0){
			Object[] iOptions = {"none","XON XOFF","CTS RTS"};
            String szFlow = (String)JOptionPane.showInputDialog(
                    frame,
                    "Enter desired flow control",
                    "setFlowControl",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    iOptions,
                    "none");
			if ((szFlow == null)||(szFlow.length()<=0))
				return;
			try{
				// Each choice sets four flags, passed in the order setFlowControl takes them: none
				// clears all four, XON XOFF sets the last two, and CTS RTS sets the first two.
				if (szFlow.compareTo("none")==0)
					sttHost.spPort.setFlowControl(false,false,false,false);
				if (szFlow.compareTo("XON XOFF")==0)
					sttHost.spPort.setFlowControl(false,false,true,true);
				if (szFlow.compareTo("CTS RTS")==0)
					sttHost.spPort.setFlowControl(true,true,false,false);
				}
				catch (Exception ex){
					updateErrors(ex.toString());
				}
			return;
		}
		if (szCommand.compareTo("getFlowControl")==0){
			
			try{
				// The value is a bit mask. The raw number is logged first, then each flag whose
				// bits are all set gets its own line, so a mask holding FLOW_HW_IN and FLOW_HW_OUT
				// logs the number and then those two names, and zero adds NO FLOW CONTROL.
				int i = sttHost.spPort.getFlowControl();
				updateEvents("Flow value =" + i);
				if ((i&SerialPort.FLOW_HW_IN)==SerialPort.FLOW_HW_IN){
					updateEvents("FLOW_HW_IN");
				}
				if((i&SerialPort.FLOW_HW_OUT)==SerialPort.FLOW_HW_OUT){
					updateEvents("FLOW_HW_OUT");
				}
				if((i&SerialPort.FLOW_SW_IN)==SerialPort.FLOW_SW_IN){
					updateEvents("FLOW_SW_IN");
				}
				if ((i&SerialPort.FLOW_SW_OUT)==SerialPort.FLOW_SW_OUT){
					updateEvents("FLOW_SW_OUT");
				}
				if (i ==0){
					updateEvents("NO FLOW CONTROL");
				}
				
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("setXonChar")==0){
			String szXon = JOptionPane.showInputDialog(frame,"Enter XonChar");
			// Only a single character is accepted; empty, cancelled or longer input returns
			// without a message.
			if ((szXon == null)||(szXon.length()<=0)||(szXon.length()>1))
				return;
			char cXon = szXon.charAt(0);
			try{
			sttHost.spPort.setXonChar(cXon);
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("setXoffChar")==0){
			String szXoff = JOptionPane.showInputDialog(frame,"Enter XoffChar");
			if ((szXoff == null)||(szXoff.length()<=0)||(szXoff.length()>1))
				return;
			char cXoff = szXoff.charAt(0);
			try{
			sttHost.spPort.setXoffChar(cXoff);
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		
		}
		if (szCommand.compareTo("getXonChar")==0){
			try{
				// The one-element array turns the char into a String; the log shows the character
				// and its code, so 'A' logs as A with value 65. This branch and the next three
				// have no return, so the later comparisons still run, but none matches the same
				// command.
				char cXon[] = new char[1];
				cXon[0] = sttHost.spPort.getXonChar();
				updateEvents("XON CHAR =" + new String(cXon) + " ascii value " + (int)cXon[0]);
			}catch (Exception ex){updateErrors(ex.toString());}
		}
		if (szCommand.compareTo("getXoffChar")==0){
			try{
				char cXoff[] = new char[1];
				cXoff[0] = sttHost.spPort.getXoffChar();
				updateEvents("XOFF CHAR =" + new String(cXoff) + " ascii value=" + (int)cXoff[0]);
			}catch (Exception ex){updateErrors(ex.toString());}
		}
		if (szCommand.compareTo("getXoffLimit")==0){
			try{
				int i = sttHost.spPort.getXoffLimit();
				updateEvents("XOFF LIMIT =" + i);
			}catch (Exception ex){updateErrors(ex.toString());}
		}
		if (szCommand.compareTo("getXonLimit")==0){
			try{
				int i = sttHost.spPort.getXonLimit();
				updateEvents("XON LIMIT =" + i);
			}catch (Exception ex){updateErrors(ex.toString());}
		}
		if (szCommand.compareTo("setXonLimit")==0){
			String szXonLimit = JOptionPane.showInputDialog(frame,"Enter XonLimit");
			// Non-numeric text makes parseInt throw a NumberFormatException, which is shown in the
			// errors pane, and the limit is not set.
			if ((szXonLimit == null)||(szXonLimit.length()<=0))
				return;
			try{
			sttHost.spPort.setXonLimit(Integer.parseInt(szXonLimit));
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		
		}
		if (szCommand.compareTo("setXoffLimit")==0){
			String szXoffLimit = JOptionPane.showInputDialog(frame,"Enter XoffLimit");
			if ((szXoffLimit == null)||(szXoffLimit.length()<=0))
				return;
			try{
			sttHost.spPort.setXoffLimit(Integer.parseInt(szXoffLimit));
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		
		}
		
		if (szCommand.compareTo("setDataBits")==0){
			Object[] iOptions = {"5","6","7","8"};
            String szDataBits = (String)JOptionPane.showInputDialog(
                    frame,
                    "Enter desired number dataBits",
                    "setDataBits",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    iOptions,
                    "8");
			if ((szDataBits == null)||(szDataBits.length()<=0))
				return;
			try{
			// Each offered value, 5 to 8, fits in a byte unchanged.
			sttHost.spPort.setDataBits((byte)Integer.parseInt(szDataBits));
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("getDataBits")==0){
			try{
				byte b = sttHost.spPort.getDataBits();
				updateEvents("DataBits =" + b);
				
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		
		// Reports the line state read from the port at the moment of the click.
		if (szCommand.compareTo("getRTS")==0){
			try{
				if (sttHost.spPort.getRTS())
					updateEvents("RTS Enabled");
				else
					updateEvents("RTS Disabled");
				
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("getCTS")==0){
			try{
				if (sttHost.spPort.getCTS())
					updateEvents("CTS Enabled");
				else
					updateEvents("CTS Disabled");
				
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("getDTR")==0){
			try{
				if (sttHost.spPort.getDTR())
					updateEvents("DTR Enabled");
				else
					updateEvents("DTR Disabled");
				
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("getDSR")==0){
			try{
				if (sttHost.spPort.getDSR())
					updateEvents("DSR Enabled");
				else
					updateEvents("DSR Disabled");
				
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		// Toggles RTS by reading its current state and writing the opposite, so each click flips
		// the line; setDTR below works the same way.
		if (szCommand.compareTo("setRTS")==0){
			try{
				if (sttHost.spPort.getRTS())
					sttHost.spPort.setRTS(false);
				else
					sttHost.spPort.setRTS(true);
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("setDTR")==0){
			try{
				if (sttHost.spPort.getDTR())
					sttHost.spPort.setDTR(false);
				else
					sttHost.spPort.setDTR(true);
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		
		if (szCommand.compareTo("setStopBits")==0){
			Object[] iOptions = {"1","1.5","2"};
            String szStopBits = (String)JOptionPane.showInputDialog(
                    frame,
                    "Enter desired number stopBits",
                    "setStopBits",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    iOptions,
                    "1");
			if ((szStopBits == null)||(szStopBits.length()<=0))
				return;
			// The text choice is mapped to the port's stop-bit constant before the byte cast; 1.5
			// has its own constant because it is not a whole count.
			int iStopBits = 0;
			if (szStopBits.compareTo("1")==0)
				iStopBits = SerialPort.ONESTOPBIT;
			if (szStopBits.compareTo("1.5")==0)
				iStopBits = SerialPort.ONE5STOPBITS;
			if (szStopBits.compareTo("2")==0)
				iStopBits = SerialPort.TWOSTOPBITS;
			try{	
				sttHost.spPort.setStopBits((byte)iStopBits);
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("getStopBits")==0){
			try{
				// Logs the matching name together with the raw byte; a value equal to none of the
				// three constants logs nothing.
				byte b = sttHost.spPort.getStopBits();
				if (b == SerialPort.ONESTOPBIT)
					updateEvents("1 StopBits =" + b);
				if (b == SerialPort.ONE5STOPBITS)
					updateEvents("1.5 StopBits =" + b);
				if (b == SerialPort.TWOSTOPBITS)
					updateEvents("2 StopBits =" + b);
				
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("getParity")==0){
			try{
				// A parity value that matches none of the five constants logs nothing.
				int i = sttHost.spPort.getParityMode();
				if(i == SerialPort.NOPARITY)
					updateEvents("NO PARITY");
				if (i==SerialPort.EVENPARITY)
					updateEvents("EVEN PARITY");
				if (i==SerialPort.ODDPARITY)
					updateEvents("ODD PARITY");
				if (i==SerialPort.MARKPARITY)
					updateEvents("MARK PARITY");
				if (i==SerialPort.SPACEPARITY)
					updateEvents("SPACE PARITY");
			}
			catch (Exception ex){
				updateErrors(ex.toString());
			}
			return;
		}
		if (szCommand.compareTo("setParity")==0){
			Object[] iOptions = {"none","odd","even","mark","space"};
            String szParity = (String)JOptionPane.showInputDialog(frame,"Enter desired parity","setParity",JOptionPane.PLAIN_MESSAGE,null,iOptions,"none");
			if ((szParity == null)||(szParity.length()<=0))
				return;
			// Each option maps to one parity constant, and its branch returns after the call.
			if (szParity.compareTo("none")==0){
				try{
					sttHost.spPort.setParityMode(SerialPort.NOPARITY);
				}
				catch (Exception ex){
					updateErrors(ex.toString());
				}
				return;
			}
			if (szParity.compareTo("odd")==0){
				try{
					sttHost.spPort.setParityMode(SerialPort.ODDPARITY);
				}
				catch (Exception ex){
					updateErrors(ex.toString());
				}
				return;
			}
			if (szParity.compareTo("even")==0){
				try{
					sttHost.spPort.setParityMode(SerialPort.EVENPARITY);
				}
				catch (Exception ex){
					updateErrors(ex.toString());
				}
				return;
			}
			if (szParity.compareTo("mark")==0){
				try{
					sttHost.spPort.setParityMode(SerialPort.MARKPARITY);
				}
				catch (Exception ex){
					updateErrors(ex.toString());
				}
				return;
			}
			if (szParity.compareTo("space")==0){
				try{
					sttHost.spPort.setParityMode(SerialPort.SPACEPARITY);
				}
				catch (Exception ex){
					updateErrors(ex.toString());
				}
				return;
			}
		}
		if (szCommand.compareTo("Receive File")==0){
			// a second press while a receive is running stops it
			if (sttHost.rRead.receivingFile)
				sttHost.rRead.receiveFile("");
			else{
			// The path goes to the reader only when no receive is in progress, as judged by the
			// reader's receivingFile flag.
			String szFile = JOptionPane.showInputDialog(frame,"Enter path of file to recieve");
			if ((szFile == null)||(szFile.length()<=0))
				return;
			sttHost.rRead.receiveFile(szFile);
			}
			return;
		}
	}
	/**
	 * Each character typed in the output pane is sent at once through the writer, one char per
	 * event; keys that produce no character, such as arrows, raise no typed event.
	 */
	public void keyTyped(KeyEvent e){
		sttHost.wWrite.sendData(e.getKeyChar());
		
	}
	/**
	 * Press and release events are ignored, because keyTyped already carries the character.
	 */
	public void keyPressed(KeyEvent e){
		
	}
	public void keyReleased(KeyEvent e){
	
	}
	
}
