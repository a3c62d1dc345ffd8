/*
 * Stand-in for the dr_schmidt_alibi library, which no registry serves: a small working replacement
 * written from its callers in taldelio. Keeps the alibi records as lines of a file.
 */
package dr_schmidt_alibi;

import dr_schmidt_alibi.model.AlibiEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AlibiStorage {
	final File file;

	public AlibiStorage(File file) {
		this.file = file;
	}

	/**
	 * Appends the entry with its signature as one line; false when the file cannot be written.
	 */
	public boolean storeEntry(AlibiEntry entry) {
		try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
			writer.write(entry.toLine().replace("\n", " ") + "\n");
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
