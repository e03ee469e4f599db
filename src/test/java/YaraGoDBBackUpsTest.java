/*
 * Exercises the backup entry point end to end. It calls main with positional arguments (folder,
 * schema, host, user, password, OS code), then checks the captured console output and any files
 * written. One test checks a successful dump's file name and contents, and that the password never
 * appears in the output. The other checks that a wrong password, the MAC code and the Windows
 * command each report failure, and that a missing folder gives no output and is not created.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs against the MariaDB server, user and "shop" schema that .ci/run sets up.
public class YaraGoDBBackUpsTest {
	private static final String HOST = "127.0.0.1";
	private static final String USER = "backup";
	private static final String PASSWORD = "backup-pass";
	private static final String FAILED = "@@Msg = Could not take mysql backup";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Sends System.out to an in-memory buffer while main runs and returns what it printed; the
	 * finally block puts the real stream back even if main throws.
	 */
	private static String runMain(String... args) {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			YaraGoDBBackUps.main(args);
		} finally {
			System.setOut(original);
		}
		return out.toString();
	}

	@Test
	public void backsUpSchemaOnUbuntu() throws Exception {
		// a space in the folder must stay inside the one output-file argument
		File folder = temp.newFolder("my backups");
		String out = runMain(folder.getPath(), "shop", HOST, USER, PASSWORD, "UBU");

		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// Expects the schema name, an underscore, digits and .sql, for example shop_1234.sql.
		assertTrue(files[0].getName().matches("shop_\\d+\\.sql"));
		String dump = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		assertTrue(dump.contains("CREATE DATABASE"));
		assertTrue(dump.contains("first-row-apple"));
		assertTrue(dump.contains("second-row-pear"));
		assertTrue(dump.contains("PROCEDURE `count_items`"));
		assertTrue(out.contains("@@Msg = Backup taken successfully"));
		assertFalse(out.contains(PASSWORD));
	}

	@Test
	public void failurePathsReportFailureOrDoNothing() throws Exception {
		String folder = temp.newFolder().getPath();
		assertTrue(runMain(folder, "shop", HOST, USER, "wrong-pass", "UBU").contains(FAILED));
		assertTrue(runMain(folder, "shop", HOST, USER, PASSWORD, "MAC").contains(FAILED));

		String win = runMain(folder, "shop", HOST, USER, PASSWORD, "WIN");
		// The printed command shows the password as ****.
		assertTrue(win.contains("Backup Command = C:\\Program Files\\MySQL\\MySQL Server 5.6\\bin\\mysqldump -u backup -p**** "));
		assertTrue(win.contains(FAILED));

		File missing = new File(folder, "missing");
		// An empty string means main printed nothing at all.
		assertEquals("", runMain(missing.getPath(), "shop", HOST, USER, PASSWORD, "UBU"));
		assertFalse(missing.exists());
	}
}
