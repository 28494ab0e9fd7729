/*
 * Drives GPIO against a temp folder shaped like a sysfs pin by pointing the GPIO's own DataAccess
 * at it after construction. Output methods are checked by reading the value file back, and
 * listeners by rewriting that file in place and collecting their callbacks in a queue.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pin's sysfs folder is a temp folder holding direction and value.
 */
class GPIOTest {

	@TempDir
	Path pinFolder;

	/**
	 * The files exist before the GPIO is built, and its folder is redirected afterwards, so the
	 * tests' reads and writes go to the temp folder.
	 */
	GPIO exportedPin() throws Exception {
		Files.writeString(pinFolder.resolve("direction"), "out\n");
		Files.writeString(pinFolder.resolve("value"), "0\n");
		GPIO gpio = new GPIO(17, "led", "output", 11);
		gpio.gpioDataAccess.fileName = pinFolder.toString();
		return gpio;
	}

	String value() throws Exception {
		return Files.readString(pinFolder.resolve("value"));
	}

	@Test
	void writesHighLowAndToggledValues() throws Exception {
		GPIO gpio = exportedPin();
		gpio.pinHigh();
		assertEquals("1\n", value());
		gpio.togglePin();
		assertEquals("0\n", value());
		gpio.togglePin();
		assertEquals("1\n", value());
		gpio.pinLow();
		assertEquals("0\n", value());

		assertFalse(gpio.exportGpioPin("out"));
	}

	@Test
	void everyListenerHearsEachChangeOfValueOnce() throws Exception {
		GPIO gpio = exportedPin();
		BlockingQueue<int[]> heard = new ArrayBlockingQueue<>(100);
		// Two listeners are added so the number of callbacks shows that each one is called once
		// per change.
		for (int listener = 0; listener < 2; listener++) {
			gpio.addListener(new GPIO.ValueInputListener() {
				public void inputArrived(int input, int pinAddress) {
					heard.add(new int[] { input, pinAddress });
				}

				public void run() {
				}
			});
		}

		int[] first = null;
		// The write is repeated up to 50 times because watching may begin after the first write;
		// the first callback must report value 1 and pin 17.
		for (int i = 0; i < 50 && first == null; i++) {
			// written in place, as the kernel changes a value file
			Files.writeString(pinFolder.resolve("value"), "1\n", StandardOpenOption.WRITE);
			first = heard.poll(100, TimeUnit.MILLISECONDS);
		}
		assertArrayEquals(new int[] { 1, 17 }, first);

		// The pause lets late callbacks from the repeated writes arrive before clearing, so the
		// next count covers only the change to 0.
		Thread.sleep(500);
		heard.clear();
		Files.writeString(pinFolder.resolve("value"), "0\n", StandardOpenOption.WRITE);
		Thread.sleep(500);
		// One change with two listeners must give exactly two callbacks, with no extras from
		// repeated file events.
		assertEquals(2, heard.size());
	}
}
