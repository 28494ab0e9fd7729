/*
 * Polls a microcontroller over a bit-banged I2C link from a background thread. It first stores the
 * main instance, then creates the I2C service and opens its port. The thread then repeatedly reads
 * a byte, sends the sleep-duration request, reads the reply and waits 200 ms.
 */
package application_components;

import main.MainThread;

import serialconnection.I2CConnectionService;

public class TestComponent {

	public MainThread main_instance;

	public void setMainInstanceAndStartRelatedThreads(
			MainThread main_instance) {

		this.main_instance = main_instance;
		
		// The service must exist before startRelatedThreads runs, as the polling thread uses it
		// without a null check.
		i2cConnectionService = new I2CConnectionService();
		i2cConnectionService.setMainInstanceAndOpenPort(this.main_instance);
		
		startRelatedThreads();
	}

	public void startRelatedThreads() {

		Thread startMainRunnable = new Thread(new Runnable() {

			public void run() {

				while (true) {
					
					writeConsole("Receiving data from Atmega... ");
					// receiveData yields 0 to 255 when the slave acknowledges address 5, else -1;
					// address 5 has its low bit set, which marks a read, while sendData clears
					// that bit and sends to 4.
					int readVal = i2cConnectionService.receiveData(i2cConnectionService.ATMEGA_ADDRESS);
					writeConsole("readVal: " + readVal);
					
					// request the current sleep duration, then read it back
					writeConsole("Sending GET_CURRENT_SLEEP_DURATION... ");
					i2cConnectionService.sendData(i2cConnectionService.ATMEGA_ADDRESS, i2cConnectionService.GET_CURRENT_SLEEP_DURATION);
					
					writeConsole("Receiving data from Atmega... ");
					readVal = i2cConnectionService.receiveData(i2cConnectionService.ATMEGA_ADDRESS);
					writeConsole("readVal: " + readVal);
					
					sleepMiliseconds(200);
				}
			}
		});

		startMainRunnable.start();

	}

	public void sleepMiliseconds(int miliseconds) {

		try {
			Thread.sleep(miliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public I2CConnectionService i2cConnectionService;

	/* TOOLS */
	public void writeConsole(String msg) {
		System.out.println(this.getClass().getName() + ": " + msg);
	}


}
