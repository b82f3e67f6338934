/*
 * Runs Main both end to end and one method at a time, using a small layout written once before any
 * test. The layout has a library module with .gfp source and a .deps table under ../stdenv, an
 * empty _SystemArray module, and an app module here. The app calls a library function that does
 * not exist and a module that does not exist. The tests check the generated .sapl file, the log in
 * ../saplfiles, smartlink filtering, module lookup, dependency lookup and type-descriptor names.
 */
package welraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Surefire starts the tests in target/link/saplfiles, so Main reads ../stdenv and this folder.
 */
public class LinkTest {
	static void write(String path, String... lines) throws Exception {
		Path p = Paths.get(path);
		Files.createDirectories(p.toAbsolutePath().getParent());
		// Adds a trailing newline after joining, so the last line is terminated like the others.
		Files.write(p, (String.join("\n", lines) + "\n").getBytes());
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	@BeforeClass
	public static void layOut() throws Exception {
		write("../stdenv/Lib.gfp", "|| lib",
				"Lib_f x = Lib_g x",
				"Lib_g x = x",
				"Lib_unused = 0",
				"<{Lib_h_7}> x = Lib_f (Lib_g x)",
				"<{Lib_TD;T}> = 1",
				"<{Lib_TD;+}> a b = add a b");
		write("../stdenv/Lib.deps", "header", "Lib_f Lib_g", " \t", "Lib_g", "Lib_unused", "<{Lib_h_7}> Lib_f Lib_g");
		write("../stdenv/_SystemArray.gfp", "|| array");
		write("app.gfp", "|| app", " \t",
				"app_Start = Lib_f (app_g 1) Gone_x Lib_missing",
				"app_g x = x",
				"app_unused = Lib_unused");
		write("app.deps", "header", "app_Start Lib_f app_g Gone_x Lib_missing", "app_g", "app_unused Lib_unused");
	}

	@Test
	public void linkWritesStartBuiltinsReachedFunctionsAndLog() throws Exception {
		Main.main(new String[] {"app"});
		String sapl = read("app.sapl");
		assertTrue(sapl.startsWith("|| Generated SAPL file app.sapl\nstart = app_Start\n" + Main.consnil));
		for (String line : new String[] {"app_Start = Lib_f", "app_g x = x", "Lib_f x = Lib_g x", "Lib_g x = x"}) {
			assertTrue(line, sapl.contains("\n" + line));
		}
		assertFalse(sapl.contains("unused"));
		assertFalse(sapl.contains("\nGone_x"));
		String stub = "\nLib_missing = error \"unknown function\"\n";
		assertTrue(sapl.contains(stub));
		// Equal first and last positions show that the error stub for Lib_missing is written
		// exactly once.
		assertEquals(sapl.indexOf(stub), sapl.lastIndexOf(stub));
		String log = read("../saplfiles/app.log");
		assertTrue(log.startsWith("Log of app\nUnknown Functions: [Lib_missing]\nUnknown Modules: [Gone]\n"));
		assertTrue(log.contains("\napp app_Start app_g\n"));
	}

	@Test
	public void smartlinkKeepsListedLinesUpToFirstEmptyLine() throws Exception {
		// drop_c follows the whitespace-only and empty lines, so it is expected to be left out;
		// other is dropped because it is not listed.
		write("sl.funcs", "keep_a", "keep_b", " \t", "", "drop_c");
		write("sl.sapl", "|| linked", "keep_a = 1", "other = 2", "keep_b x = x", "drop_c = 3");
		Main.main(new String[] {"-sl", "sl"});
		assertEquals("|| Generated SAPL file using smartlink sl_sl.sapl\nkeep_a = 1\nkeep_b x = x\n", read("sl_sl.sapl"));
	}

	@Test
	public void moduleNameResolution() throws Exception {
		Main main = new Main();
		assertEquals("Lib", main.getModName("<{Lib_f}>"));
		assertEquals("_SystemArray", main.getModName("_SystemArray_size"));
		// Output is captured so the not-found message from getModName can be checked, and it is
		// restored in finally even if the assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			assertNull(main.getModName("Gone_x"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Module Gone not found"));
		assertEquals("[Gone]", main.unknownmodules.toString());
	}

	@Test
	public void dependsFallsBackToFunctionNumber() throws Exception {
		Main main = new Main();
		Main.Depends depends = main.readModule("Lib").depends;
		assertArrayEquals(new String[] {"Lib_g"}, depends.getDepends("Lib_f"));
		// Lib_k_7 has no entry of its own but shares the trailing number 7 with <{Lib_h_7}>, so it
		// is expected to get that entry's list; Lib_k_8 matches nothing and yields null.
		assertArrayEquals(new String[] {"Lib_f", "Lib_g"}, depends.getDepends("Lib_k_7"));
		assertNull(depends.getDepends("Lib_k_8"));
	}

	@Test
	public void typeDescriptorIsRemovedFromReachedNames() throws Exception {
		Main main = new Main();
		main.startfunc = "app_Start";
		main.putFunction("Lib", "Lib_T");
		main.putFunction("Lib", "<{Lib_+}>");
		// The expected lines show the TD; part removed from the library names, with the <{ }>
		// wrapper dropped for T but kept for +.
		main.genSAPLFuncs("td");
		String sapl = read("td.sapl");
		assertTrue(sapl.contains("\nLib_T = 1\n"));
		assertTrue(sapl.contains("\n<{Lib_+}> a b = add a b\n"));
	}
}
