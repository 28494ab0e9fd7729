/*
 * Opens a UART device through RXTX at 115200 baud, 8 data bits, 1 stop bit and no parity, and logs
 * whatever bytes arrive. setMainInstanceAndStartRelatedThreads must run first, since it stores the
 * main instance whose device path and port number openSerialPort reads, and copies its debug flag.
 * Incoming data is handled by serialEvent, which RXTX calls once this object is registered as
 * listener. The write methods send raw bytes or strings through the same port's output stream.
 */
package serialconnection;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import main.MainThread;

import utilities.ByteOperationUtilities;

public class UartConnectionService implements SerialPortEventListener {

	public MainThread main_instance;

	/**
	 * Starts true so messages logged before the main instance is set are printed; afterwards it
	 * follows the main instance's flag.
	 */
	private boolean DEBUG = true;

	public CommPortIdentifier portId;

	private SerialPort serialPort;

	private InputStream inputStream;
	private OutputStream outputStream;

	private ByteOperationUtilities byteOperationUtilities;
	
	private int COMMSPEED = 115200;
	private int BUFFER_LENGTH = 128;
	
	/* SETUP */
	public UartConnectionService(MainThread main_instance) {

	}

	public void setMainInstanceAndStartRelatedThreads(MainThread main_instance) {
		this.main_instance = main_instance;

		if(!this.main_instance.DEBUG){
			DEBUG = false;
		}else{
			DEBUG = true;
		}
		
		byteOperationUtilities = new ByteOperationUtilities();

		try {

			writeConsole("Opening the port... ");
			openSerialPort(main_instance.UART_DEVICE_PATH);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}
	// Open the serial port
	void openSerialPort(String SerialPortID) {
		writeConsole("Attempting to open Serial Port...");
		
		System.setProperty("gnu.io.rxtx.SerialPorts",
				SerialPortID);

		CommPortIdentifier portId = null;
		
		try {
			portId = CommPortIdentifier.getPortIdentifier(SerialPortID);
			serialPort = (SerialPort) portId.open("VeNSeY Serial Interface",
					this.main_instance.UART_SERIAL_PORT);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			serialPort.setSerialPortParams(COMMSPEED, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			// now we have the needed resources for reading and writing.
			// now we need to setup the listener for interrupt driven recieve
			serialPort.notifyOnDataAvailable(true);
			// Registering this object routes events to serialEvent; the notifyOnDataAvailable call
			// before it enables the DATA_AVAILABLE events that serialEvent acts on.
			serialPort.addEventListener(this);
		} catch (NoSuchPortException e1) {
			e1.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		} catch (TooManyListenersException e) {
			e.printStackTrace();
		}
	}
	void closeSerialPort() {
		serialPort.close();
	}
	
	/* MULTI THREADING */
	// Serial events here
	public void serialEvent(SerialPortEvent e) {
		int lNumBytes = -1;
		try {
			// Only DATA_AVAILABLE is acted on; line-status and error events fall through to a
			// break.
			switch (e.getEventType()) {
			case SerialPortEvent.BI:
			case SerialPortEvent.OE:
			case SerialPortEvent.FE:
			case SerialPortEvent.PE:
			case SerialPortEvent.CD:
			case SerialPortEvent.CTS:
			case SerialPortEvent.DSR:
			case SerialPortEvent.RI:
			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				break;
			case SerialPortEvent.DATA_AVAILABLE:
				byte[] tmpReadBuf = new byte[BUFFER_LENGTH];
				// read returns how many bytes it got, at most 128; zero or -1 (end of stream)
				// leads to the warning below.
				lNumBytes = inputStream.read(tmpReadBuf);
				if (lNumBytes > 0) {
					String tmpString = new String(tmpReadBuf, 0, lNumBytes);
					writeConsole("TmpHex: " + byteOperationUtilities.toHex(tmpString.getBytes()) + " lNumBytes: " + lNumBytes);
					writeConsole("TmpString: " + tmpString);
					
					
				} else {
					writeConsole("Critical issue... Potential packet loss...");
				}
			}
		} catch (Exception p) {
			p.printStackTrace();
		}
	}


	// Writing message to the serial port
	void writeSerialData(byte[] DataToWrite, int BytesToWrite) {
		try {
			//This is a blocking call.
			//Meaning it locks the processor if the buffer is full with no space.
			outputStream.write(DataToWrite, 0, BytesToWrite); 
			outputStream.flush();
		} catch (Exception p) {
			p.printStackTrace();
		}
	}
	
	// Writing message to the serial port
	boolean writeSerialData(String msg) {
		try {
			//This is a blocking call.
			//Meaning it locks the processor if the buffer is full with no space.
			outputStream.write(msg.getBytes(), 0, msg.getBytes().length); 
			outputStream.flush();
			// true means the bytes were written and flushed; any exception gives false after the
			// stack trace is printed.
			return true;
		} catch (Exception p) {
			p.printStackTrace();
			return false;
		}
	}
/* NETWORK COMMUNICATION */
	
	public void sendMessageWithoutAck(String msg) {
		try {
			// Delegates to the byte-array writer, which catches its own exceptions, so nothing is
			// reported back to the caller.
			writeSerialData(msg.getBytes(), msg.getBytes().length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
/* TOOLS */
	public void writeConsole(String msg) {
		
		if(DEBUG)
			System.out.println(this.getClass().getName() + ": " + msg);
		
	}

}
