package serialconnection;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import main.MainThread;

/**
 * This class bit-bangs I2C over the serial modem lines: RTS drives SCL, DTR drives SDA, and DSR
 * reads SDA back.
 */
public class I2CConnectionService {

	/**
	 * i2cSlave sends this value as a whole byte, MSB first. For 5 the bits are 0,0,0,0,0,1,0,1.
	 */
	public int ATMEGA_ADDRESS = 5;
	
	/**
	 * sendData writes these codes as one byte, so only the low 8 bits reach the slave.
	 */
	public int SET_TEST_LED_HIGH = 1; //set test led to high
	public int SET_TEST_LED_LOW = 2; //set test led to low
	public int POWER_DOWN_MODEM = 3; //power down modem
	public int POWER_UP_MODEM = 4; //power up modem
	public int TOGGLE_PSWITCH = 5; //toggle pswitch
	public int SET_PSWITCH_TO_HIGH = 6; //set pswicth to high
	public int SET_PSWITCH_TO_LOW = 7; //set pswicth to low
	public int POWER_DOWN_3V3_MODEM = 8; //power down 3v3 modem
	public int POWER_UP_3V3_MODEM = 9; //power up 3v3 modem
	public int INCREMENT_REG_BUF_POSITION = 10; //inc reg buf position
	public int DECREMENT_REG_BUF_POSITION = 11; //dec reg buf position
	public int RESET_REG_BUF_POSITION = 12; //reset reg buf position
	public int FILL_REG_BUF_HANDSHAKE_RQSTR = 13; //fill reg buf with handshakeequester
	public int FILL_REG_BUF_HANDSHAKE_RQSTE = 14; //fill reg buf with handshakerequestee
	public int FILL_REG_BUF_HANDSHAKE_HDR = 15; //fill reg buf with header
	public int FILL_REG_BUF_HANDSHAKE_RQST_AR = 16; //fill reg buf with request_ar
	public int FILL_REG_BUF_HANDSHAKE_RQST_SH = 17; //fill reg buf with request_sh
	public int RESET_MODEM = 18; //perform restart of modem
	public int POWER_OFF = 19; //perform power off
	public int READ_BATT_TO_FIRST_REG = 20; //read batt voltage and fill into buf
	public int INCREMENT_SLEEP_COUNTER_FACTOR = 21; //increment sleep counter factor
	public int DECREMENT_SLEEP_COUNTER_FACTOR = 22; //decrement sleep counter factor
	public int GET_MODEM_POWER_STATE = 23; //return modem power state
	public int GET_CURRENT_SLEEP_DURATION = 24; //return current sleep duration
	
	public String HANDSHAKEREQUESTER = "MAkWVFvMC71Ehe2YW/2ibg==\n";
	public String HANDSHAKEREQUESTEE = "KbAw8v5utVKRSQITSAA3gw==\n";
	public String HEADER = "qDxlrprqv8lNSkb29agP/mSWL0KVSqx85e9YG5G4U10=\n";
	public String REQUEST_AR = "boNU2eRdkydxs9bDN1+Y6A==\n";
	public String REQUEST_SH = "kIn8oS9RS6mDWwIeXc1vww==\n";
	
	public MainThread main_instance;

	private boolean DEBUG = true;

	public CommPortIdentifier portId;

	private SerialPort serialport;

	
	public void setMainInstanceAndOpenPort(MainThread main_instance) {
		this.main_instance = main_instance;
		
		// DEBUG is copied once, when the port is opened.
		if(!this.main_instance.DEBUG){
			DEBUG = false;
		}else{
			DEBUG = true;
		}
		
		// An open failure is printed, not rethrown.
		try {
			
			writeConsole("Opening the port... ");
			openI2Cport(this.main_instance.i2c_DEVICE_PATH);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
	
	}
	
	public void openI2Cport(String SerialPortID) throws Exception{
	
		this.serialport = connect(SerialPortID);	
		
		// After init, a start and a stop leave the bus idle with both lines high.
		i2cInit(serialport);

		i2cStart(serialport);
		
		i2cStop(serialport);

	}

	public void sendData(int slaveAddress, int registerValue) {
	
		i2cStart(serialport);
		
		// The lowest bit of the address byte is cleared, as it asks for a write. The data byte is
		// sent only if the slave acknowledged its address; the stop is always sent, to free the bus.
		if(i2cSlave(serialport, slaveAddress & 0xFE)){
			
			i2cOut(serialport, registerValue);
			
		}
		
		i2cStop(serialport);
		
	}
	
	public int receiveData(int slaveAddress) {
		// -1 means no acknowledge. A received byte is always in the range 0..255.
		int retVal = -1;
		
		i2cStart(serialport);
		
		if(i2cSlave(serialport, slaveAddress)){
			
			retVal = i2cIn(serialport);
			
			// NoAck after the single byte tells the slave that no more bytes are wanted.
			i2cNoAck(serialport);
			
			writeConsole("i2c received value: " + retVal + " from slave: " + slaveAddress);
			
		}
		
		// The stop is sent with or without an acknowledge, to free the bus.
		i2cStop(serialport);

		return retVal;
	}
	
	// clock line is driven via RTS
	public void SCL(SerialPort serialport, boolean wert) {
		serialport.setRTS(wert);
	}

	// data line is driven via DTR
	public void SDA(SerialPort serialport, boolean wert) {
		serialport.setDTR(wert);
	}


	public boolean SDA_in( SerialPort serialport ) {
		// DSR reflects the level on SDA.
		return serialport.isDSR();
	}


	public boolean I2C_INT( SerialPort serialport ) {
		return serialport.isCTS();
	}
	

	public void i2cInit(SerialPort serialport) {
		SDA(serialport, true);
		SCL(serialport, true);
		
		// With both lines released, SDA must read high. Low means the interface is not answering.
		if (!SDA_in(serialport)) { 
			System.out.println("Keine Antwort vom I2C Interface");
		}
	}


	public void i2cStart(SerialPort serialport) {
		// Start condition: SDA falls while SCL is still high, then SCL goes low for the first bit.
		// This expects an idle bus.
		SDA(serialport, false);
		SCL(serialport, false);
	}


	/**
	 * Stop condition: SDA rises while SCL is high.
	 */
	public void i2cStop(SerialPort serialport) {
		SDA(serialport, false);
		SCL(serialport, true);
		SDA(serialport, true);
	}


	public void i2cAck(SerialPort serialport) {
		SDA(serialport, false);
		SCL(serialport, true);
		SCL(serialport, false);
		SDA(serialport, true);
	}


	public void i2cNoAck(SerialPort serialport) {
		SDA(serialport, true);
		SCL(serialport, true);
		SCL(serialport, false);
	}


	
	public boolean i2cSlave(SerialPort serialport, int Adresse) {
		boolean i2cslave = false;
		// The mask is halved over 8 rounds: 0x80, 0x40, ... down to 0x01.
		int bit = 0X80;

		for (int n = 1; n < 9; n++) {
			if ((bit & Adresse) == 0) {
				SDA(serialport, false);
			} else {
				SDA(serialport, true);
			}

			SCL(serialport, true);
			SCL(serialport, false);
			bit = bit / 2;
		}

		// On the ninth clock SDA is released. A slave acknowledges by pulling it low, so reading
		// high means no slave.
		SDA(serialport, true);
		SCL(serialport, true);
		if (SDA_in(serialport)) {
			System.out.println("Kein I2C Slave an der Adresse " + Adresse);
			i2cslave = false;
		}else{
			i2cslave = true;
		}
		SCL(serialport, false);
		
		return i2cslave;
	}


	public int i2cIn(SerialPort serialport) {
		int bit = 0X80;
		int wert = 0;

		// SDA is released so the slave can drive it. Bits are sampled while SCL is high. Reads of
		// 0,0,0,1,1,0,0,0 give 0x18, which is 24.
		SDA(serialport, true);
		for (int n = 1; n < 9; n++) {
			SCL(serialport, true);
			if (SDA_in(serialport))
				wert = wert + bit;
			SCL(serialport, false);
			bit = bit / 2;
		}
		return wert;
	}
	


	public void i2cOut(SerialPort serialport, int wert) {
		int bit = 0X80;

		for (int n = 1; n < 9; n++) {
			// Only the low 8 bits are sent, so 0x118 goes out as 0x18.
			if ((wert & bit) == bit) {
				SDA(serialport, true);
			} else {
				SDA(serialport, false);
			}
			SCL(serialport, true);
			SCL(serialport, false);
			bit = bit / 2;
		}
		SDA(serialport, true);
		SCL(serialport, true);
		// A missing acknowledge is only printed. The caller gets no signal.
		if (SDA_in(serialport)) {
			System.out.println("Keine quittierung der Daten vom Slave!");
		}
		SCL(serialport, false);
	}

	public SerialPort connect(String portName) throws Exception {
		CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
		// Waits up to 2000 ms if another owner holds the port.
		CommPort commPort = portIdentifier.open(this.getClass().getName(),2000);
		SerialPort serialPort = (SerialPort) commPort;
		// Konfiguriere den seriellen Port 9600 8N1
		serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8,
		SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		return serialPort;
	}

	
	/* TOOLS */
	public void writeConsole(String msg) {
		
		if(DEBUG)
			System.out.println(this.getClass().getName() + ": " + msg);
		
	}
}
