/*
 * Parses the command line into a single static MainThread, then starts the I2C polling component
 * and, only when a UART device path is given, the UART listener. Construction creates both
 * services before any arguments are read, so parsing only fills the paths, ports and debug flag
 * they read later. An I2C device path is required; without one the help text is printed and the
 * process exits. main returns after setup, and the non-daemon polling thread keeps the process
 * running, with a shutdown hook that logs the exit.
 */
package main;

import application_components.TestComponent;

import serialconnection.UartConnectionService;

public class MainThread {

	public static MainThread main_instance;
	
	public boolean DEBUG = false;	
	public String [] main_instance_args;

	public String UART_DEVICE_PATH = "";
	public String i2c_DEVICE_PATH = "";

	public int UART_SERIAL_PORT;
	public int I2C_SERIAL_PORT;
	
	public UartConnectionService uartConnectionService;
	
	public TestComponent testComponent;

	public static void main(String args[]) {

		MainThread.main_instance = new MainThread();
		
		MainThread.main_instance.main_instance_args = args;

		// Each value-taking option reads the next argument, and a missing value prints help and
		// exits: args {"-ps"} has length 1, so at i = 0 the check 1 < 2 holds. The value itself is
		// scanned again on the next pass but matches no option unless it equals one.
		for (int i = 0; i < args.length; i++) {

			if (args[i].equals("-v")) {
				MainThread.main_instance.DEBUG = true;

			} else if (args[i].equals("-sd")) {
				if (args.length < i + 2) {

					MainThread.main_instance.printHelp();
					System.exit(0);

				} else {
					MainThread.main_instance.UART_DEVICE_PATH = args[i + 1];

				}
			}else if (args[i].equals("-ps")) {
				if (args.length < i + 2) {

					MainThread.main_instance.printHelp();
					System.exit(0);

				} else {
					// Integer.parseInt throws NumberFormatException on a non-numeric value, and it
					// is not caught here.
					MainThread.main_instance.UART_SERIAL_PORT = Integer.parseInt(args[i + 1]);

				}
			} else if (args[i].equals("-i2c")) {
				if (args.length < i + 2) {

					MainThread.main_instance.printHelp();
					System.exit(0);

				} else {
					MainThread.main_instance.i2c_DEVICE_PATH = args[i + 1];

				}

			} else if (args[i].equals("-pi")) {
				if (args.length < i + 2) {

					MainThread.main_instance.printHelp();
					System.exit(0);

				} else {
					MainThread.main_instance.I2C_SERIAL_PORT = Integer.parseInt(args[i + 1]);

				}
			}

		}
		
		if(!MainThread.main_instance.i2c_DEVICE_PATH.contentEquals("")){

			MainThread.main_instance.testComponent.setMainInstanceAndStartRelatedThreads(MainThread.main_instance);

		}else{
			
			MainThread.main_instance.printHelp();
			System.exit(0);
		
		}
		
		if(!MainThread.main_instance.UART_DEVICE_PATH.contentEquals("")){

			MainThread.main_instance.uartConnectionService.setMainInstanceAndStartRelatedThreads(MainThread.main_instance);

		}
		
		MainThread.main_instance.attachShutDownHook();

	}

	public void attachShutDownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				writeConsole("Shutting down the programm... ");
				
			}
		});
	}

	public MainThread() {

		initialize();

	}
	
	/* INITIALIZATION */
	private void initialize() {

		writeConsole("Initialization phase... ");
		
		do_InitiateUartConnectionService();
				
		do_initiateTestComponent();
	}
	
	private void do_initiateTestComponent() {
		testComponent = new TestComponent();
	}
	
	private void do_InitiateUartConnectionService() {
		uartConnectionService = new UartConnectionService(main_instance);
	}

	private void printHelp() {

		writeConsole("Program parameters " + "\"" + "-sd /path/to/uart_dev -ps UARTPORTNUM [-v (debugging)] -i2c /path/to/i2c_dev -pi I2CPORTNUM" + "\"");

	}
	
	/* TOOLS */
	private void writeConsole(String msg) {
		System.out.println(this.getClass().getName() + ": " + msg);
	}

}
