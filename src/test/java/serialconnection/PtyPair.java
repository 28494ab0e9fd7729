package serialconnection;

import java.io.File;

/**
 * Test helper: a socat pty pair whose two ends are the given links.
 */
public class PtyPair implements AutoCloseable {

	private final Process socat;

	public PtyPair(String end, String otherEnd) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + otherEnd);
		builder.environment().remove("LD_PRELOAD");
		socat = builder.inheritIO().start();
		for (int i = 0; i < 100 && !(new File(end).exists() && new File(otherEnd).exists()); i++) {
			Thread.sleep(50);
		}
	}

	@Override
	public void close() throws Exception {
		socat.destroy();
		socat.waitFor();
	}
}
