/*
 * Checks that building a FastLinker loads the .deps table of each module in the stdenv folder into
 * a map keyed by module name. The test first writes two small tables and creates the saplfiles
 * folder.
 */
package welraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class FastLinkerTest {
	@Test
	public void readsTheDependencyTableOfEachStdenvModule() throws Exception {
		LinkTest.write("stdenv/A.deps", "header", "A_f A_g B_h", "", "A_g");
		LinkTest.write("stdenv/B.deps", "header", "B_h");
		LinkTest.write("stdenv/A.gfp", "A_f = A_g B_h");
		Files.createDirectories(Paths.get("saplfiles"));
		FastLinker linker = new FastLinker();
		assertEquals(2, linker.modules.size());
		FastLinker.Module a = linker.modules.get("A");
		assertEquals("A", a.modname);
		assertEquals(2, a.depends.length);
		assertEquals("A_f", a.depends[0].funcname);
		assertArrayEquals(new String[] {"A_g", "B_h"}, a.depends[0].depends);
		assertEquals("A_g", a.depends[1].funcname);
		// A_g comes after the empty line and names nothing else, so its dependency list is
		// expected to be empty.
		assertArrayEquals(new String[0], a.depends[1].depends);
		assertEquals("B_h", linker.modules.get("B").depends[0].funcname);
	}
}
