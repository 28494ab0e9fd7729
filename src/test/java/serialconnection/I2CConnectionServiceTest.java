/*
 * Opens the I2C service in-process on the pty link named by ATMEGA_STUB_TTY and checks the
 * device's sleep-duration counter through it. The MainThread here carries just the device path,
 * and setMainInstanceAndOpenPort must run before any send or receive.
 */
package serialconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import main.MainThread;

/**
 * Runs against the Atmega stand-in, which Surefire preloads for the pty named in ATMEGA_STUB_TTY.
 */
class I2CConnectionServiceTest {

	@Test
	void commandsReachTheAtmegaAndOtherAddressesGetNoAcknowledge() throws Exception {
		String atmega = System.getenv("ATMEGA_STUB_TTY");
		try (PtyPair pty = new PtyPair(atmega, atmega + "-peer")) {
			// Set before the port is opened so RXTX lists the pty link as a serial port.
			System.setProperty("gnu.io.rxtx.SerialPorts", atmega);
			MainThread mainThread = new MainThread();
			mainThread.i2c_DEVICE_PATH = atmega;
			I2CConnectionService i2c = new I2CConnectionService();
			i2c.setMainInstanceAndOpenPort(mainThread);

			i2c.sendData(i2c.ATMEGA_ADDRESS, i2c.GET_CURRENT_SLEEP_DURATION);
			int before = i2c.receiveData(i2c.ATMEGA_ADDRESS);
			i2c.sendData(i2c.ATMEGA_ADDRESS, i2c.INCREMENT_SLEEP_COUNTER_FACTOR);
			i2c.sendData(i2c.ATMEGA_ADDRESS, i2c.GET_CURRENT_SLEEP_DURATION);
			// Comparing with the value read first keeps the test independent of the counter's
			// starting value; one increment must raise it by exactly one.
			assertEquals(before + 1, i2c.receiveData(i2c.ATMEGA_ADDRESS));

			// after each no acknowledge the bus is free again for the Atmega
			assertEquals(-1, i2c.receiveData(i2c.ATMEGA_ADDRESS + 1));
			i2c.sendData(i2c.ATMEGA_ADDRESS, i2c.INCREMENT_SLEEP_COUNTER_FACTOR);
			i2c.sendData(i2c.ATMEGA_ADDRESS + 1, i2c.GET_CURRENT_SLEEP_DURATION);
			i2c.sendData(i2c.ATMEGA_ADDRESS, i2c.GET_CURRENT_SLEEP_DURATION);
			assertEquals(before + 2, i2c.receiveData(i2c.ATMEGA_ADDRESS));
		}
	}
}
