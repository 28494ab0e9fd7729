/*
 * Runs main.MainThread in a child JVM and judges it only by its combined stdout and stderr, which
 * start redirects into one file under target. Each test starts the child, polls that file until a
 * pattern appears, then stops the process with stop and reads the final text. Serial ends are
 * socat pty links under target, opened before the child starts so the port path already exists.
 * The child is given the Atmega link three ways: as an RXTX port property, as an environment
 * variable, and as its -i2c argument.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import serialconnection.PtyPair;

/**
 * Starts the program as a user does, in a child java with the Atmega stand-in preloaded.
 */
class MainThreadTest {

	/**
	 * Path PtyPair creates, together with a "-peer" twin, before each test that needs a working
	 * I2C link.
	 */
	static final String ATMEGA = "target/atmega-main";

	/**
	 * Shared by every child; redirecting to a file truncates it on each start, so output() only
	 * shows the latest run.
	 */
	final File outputFile = new File("target/main-output.txt");

	Process start(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Dgnu.io.rxtx.SerialPorts=" + ATMEGA, "-cp", System.getProperty("java.class.path"), "main.MainThread"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile);
		builder.environment().put("ATMEGA_STUB_TTY", ATMEGA);
		return builder.start();
	}

	String output() throws IOException {
		return Files.readString(outputFile.toPath());
	}

	/**
	 * Polls at most 200 times 50 ms, about ten seconds, then checks once more so a late match
	 * still counts; returns false instead of failing so the caller's assertion can print the
	 * output.
	 */
	boolean waitFor(Pattern pattern) throws Exception {
		for (int i = 0; i < 200 && !pattern.matcher(output()).find(); i++) {
			Thread.sleep(50);
		}
		return pattern.matcher(output()).find();
	}

	/**
	 * Waiting after destroy lets the child's shutdown text reach the file before it is read, which
	 * the "Shutting down" check relies on.
	 */
	String stop(Process program) throws Exception {
		program.destroy();
		program.waitFor();
		return output();
	}

	@Test
	void missingOrTrailingFlagsPrintUsageAndExit() throws Exception {
		// Each case leaves a required value out: no arguments at all, -i2c without a path, or -sd,
		// -ps or -pi as the last token; each must print usage and exit with status 0.
		for (String[] args : new String[][] { {}, { "-i2c" }, { "-i2c", ATMEGA, "-sd" },
				{ "-i2c", ATMEGA, "-ps" }, { "-i2c", ATMEGA, "-pi" } }) {
			Process program = start(args);
			assertEquals(0, program.waitFor(), Arrays.toString(args));
			assertTrue(output().contains("Program parameters"), Arrays.toString(args));
		}
	}

	@Test
	void loopReadsTheSleepDurationAndDebugSwitchesServiceLines() throws Exception {
		try (PtyPair pty = new PtyPair(ATMEGA, ATMEGA + "-peer")) {
			Process program = start("-v", "-i2c", ATMEGA);
			// The request line, then three lines of any content, then readVal: 8, so the match
			// spans one whole exchange in verbose mode.
			assertTrue(waitFor(Pattern.compile("Sending GET_CURRENT_SLEEP_DURATION.*\n.*\n.*\n.*readVal: 8\n")), output());
			String verbose = stop(program);
			assertTrue(verbose.contains("serialconnection.I2CConnectionService: "));
			assertTrue(verbose.contains("Shutting down the programm"));

			program = start("-i2c", ATMEGA);
			assertTrue(waitFor(Pattern.compile("readVal: 8")), output());
			// Without -v the service's logger lines must be absent even though the loop still
			// reads the value.
			assertFalse(stop(program).contains("serialconnection.I2CConnectionService: "));
		}
	}

	@Test
	void uartBurstIsPrintedAsHexAndText() throws Exception {
		String uart = "target/uart-main", peer = "target/uart-main-peer";
		try (PtyPair atmega = new PtyPair(ATMEGA, ATMEGA + "-peer"); PtyPair pty = new PtyPair(uart, peer)) {
			Process program = start("-v", "-i2c", ATMEGA, "-sd", uart, "-ps", "2000");
			// Hex and text lines must both appear, in that order, for one received burst.
			Pattern received = Pattern.compile("TmpHex: 68656c6c6f.*\n.*TmpString: hello");
			// The message is written again every 500 ms, up to 20 times, because the child may not
			// have opened its end yet when a write lands; writing to the peer end feeds the
			// child's end.
			for (int i = 0; i < 20 && !received.matcher(output()).find(); i++) {
				try (FileWriter writer = new FileWriter(peer)) {
					writer.write("hello\n");
				}
				Thread.sleep(500);
			}
			assertTrue(received.matcher(stop(program)).find(), output());
		}
	}
}
