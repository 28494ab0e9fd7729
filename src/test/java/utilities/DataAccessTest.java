/*
 * Exercises DataAccess against files in a JUnit temp folder, each test making its own file or tree
 * so nothing is shared between tests. Reads are checked by line index and first token, writes as
 * overwrite versus append and under a lock held in this JVM, and folders by one-level listing,
 * recursive deletion and creation. The JSON test shows that only the file's last line is
 * considered.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataAccessTest {

	@TempDir
	Path folder;

	@Test
	void readsFirstIntegerLinesAndLineCount() throws Exception {
		String path = folder.resolve("data.txt").toString();
		Files.writeString(Path.of(path), "42 7\nsecond\nthird\n");
		DataAccess dataAccess = new DataAccess(path);

		// getFirstLine gives "42" from "42 7", so it returns the text before the first space, not
		// the whole line.
		assertEquals("42", dataAccess.getFirstLine());
		// A missing file gives "0" from getFirstChar instead of an exception.
		assertEquals("0", new DataAccess(path + ".missing").getFirstChar());
		assertEquals("42 7", dataAccess.getLine(path, 0));
		assertEquals("third", dataAccess.getLine(path, 2));
		// Index 3 lies past the three lines and gives null, while a missing file gives an empty
		// string, so callers must handle both results.
		assertNull(dataAccess.getLine(path, 3));
		assertEquals("", dataAccess.getLine(path + ".missing", 0));
		assertEquals(3, dataAccess.getLineCount(path));
	}

	@Test
	void writesOverwritesAppendsAndDeletes() throws Exception {
		String path = folder.resolve("out.txt").toString();
		DataAccess dataAccess = new DataAccess(path);

		dataAccess.echoToFile("old");
		dataAccess.echoToFile("new");
		dataAccess.appendString(path, "second");
		dataAccess.appendStringToNewLineInFile("third");
		// The four writes leave exactly three newline-ended lines, so the second echoToFile
		// replaced "old" and the appends kept what was there.
		assertEquals("new\nsecond\nthird\n", Files.readString(Path.of(path)));

		// a write that meets a lock held in this JVM leaves the file as it was
		try (FileChannel held = FileChannel.open(Path.of(path), StandardOpenOption.WRITE); FileLock lock = held.lock()) {
			dataAccess.echoToFile("lost");
		}
		// The unchanged text shows the blocked write did not truncate the file first.
		assertEquals("new\nsecond\nthird\n", Files.readString(Path.of(path)));

		dataAccess.deleteFile();
		assertFalse(new File(path).exists());
	}

	@Test
	void listsDeletesAndMakesFolders() throws Exception {
		String top = folder.resolve("top").toString();
		Files.createDirectories(Path.of(top, "sub", "deeper"));
		Files.writeString(Path.of(top, "a.txt"), "a");
		Files.writeString(Path.of(top, ".DS_Store"), "x");
		Files.writeString(Path.of(top, "sub", "deeper", "b.txt"), "b");

		// The listing goes one level deep and skips .DS_Store: sub is listed, but nothing inside
		// it; sorting removes any dependence on directory order.
		List<String> expected = List.of(top + "/a.txt", top + "/sub");
		assertEquals(expected, new DataAccess("").getFileList(top).stream().sorted().toList());
		// The no-argument form lists the folder given to the constructor.
		assertEquals(expected, new DataAccess(top).getFileList().stream().sorted().toList());

		assertTrue(new DataAccess("").deleteDirectory(top));
		assertFalse(new File(top).exists());

		String download = folder.resolve("downloads/today").toString();
		// Both missing levels, downloads and today, are created and true is returned.
		assertTrue(new DataAccess("").folderExistsForDownload(download));
		assertTrue(new File(download).isDirectory());
		assertEquals(0, new File(download).list().length);
	}

	@Test
	void readsTheLastJsonArrayOfTheFile() throws Exception {
		Path path = folder.resolve("results.json");
		DataAccess dataAccess = new DataAccess(path.toString());
		// A file that does not exist yet gives null.
		assertNull(dataAccess.readJSONArrayFromFile());

		Files.writeString(path, "[1,2]\n[\"last\",3]\n");
		assertEquals("[\"last\",3]", dataAccess.readJSONArrayFromFile().toString());

		Files.writeString(path, "[1,2]\n{\"not\":\"an array\"}\n");
		// When the last line is an object, the earlier array is not used and the result is null.
		assertNull(dataAccess.readJSONArrayFromFile());
	}
}
