/*
 * Sends one message through the UART service on a socat pty and reads the peer end to check that
 * every byte arrives unchanged. The peer stream is opened first, then the service starts its
 * threads, sends, and has its port closed at the end.
 */
package serialconnection;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import main.MainThread;

class UartConnectionServiceTest {

	@Test
	void sentMessageArrivesWholeAtTheOtherEnd() throws Exception {
		String uart = "target/uart-send", peer = "target/uart-send-peer";
		try (PtyPair pty = new PtyPair(uart, peer); FileInputStream peerIn = new FileInputStream(peer)) {
			MainThread mainThread = new MainThread();
			mainThread.UART_DEVICE_PATH = uart;
			mainThread.UART_SERIAL_PORT = 2000;
			mainThread.uartConnectionService.setMainInstanceAndStartRelatedThreads(mainThread);

			mainThread.uartConnectionService.sendMessageWithoutAck("Grüße");

			// Non-ASCII letters make the byte count differ from the character count: "Grüße" is 5
			// characters but 7 UTF-8 bytes, and readFully must get all 7.
			byte[] expected = "Grüße".getBytes(UTF_8);
			byte[] received = new byte[expected.length];
			// A preemptive timeout turns a read that blocks forever into a failure after ten
			// seconds.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new DataInputStream(peerIn).readFully(received));
			assertArrayEquals(expected, received);
			mainThread.uartConnectionService.closeSerialPort();
		}
	}
}
