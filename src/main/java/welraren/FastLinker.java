package welraren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class to link a SAPL file fast.
 */
public class FastLinker {
		/**
		 * Relative to the working directory, unlike Main, which looks one level up.
		 */
		String DIR_STDENV = "stdenv";
		String DIR_SAPLFILES = "saplfiles";
		String[] stdenvfiles;
		String[] saplfiles;
		
		Map<String, String[]> modfuncs = new HashMap<String, String[]>();
		Map<String, Module> modules = new HashMap<String, Module>();
		
		public FastLinker() throws Exception {
			// File.list returns null when the directory does not exist, so the loop below would
			// throw NullPointerException.
			stdenvfiles = new File(DIR_STDENV).list();
			saplfiles = new File(DIR_SAPLFILES).list();
			/**
			 * Handle the stdenv modules
			 */
			for (int i = 0; i < stdenvfiles.length; i++) {
				String modname = stdenvfiles[i];
				// Only .deps files count; "Foo.deps" gives module name "Foo".
				if (modname.endsWith(".deps")) {
					modname = modname.substring(0, modname.indexOf(".deps"));
					Module module = new Module();
					module.modname = modname;
					module.depends = readFunDepends(DIR_STDENV, modname).toArray(new FuncDepend[0]);
					modules.put(modname, module);
				}
			}
		}
		
		/**
		 * The first line of a .deps file is ignored. Every further line is a function name
		 * followed by its dependencies; blank lines are skipped.
		 */
		List<FuncDepend> readFunDepends(String dir, String modname) throws Exception {
			List<FuncDepend> funcdepends = new ArrayList<FuncDepend>();
			FileInputStream f = new FileInputStream(dir + "/" + modname + ".deps");
			InputStreamReader isr = new InputStreamReader(f);
			BufferedReader in = new BufferedReader(isr);
			String line;
			try {
				line = in.readLine(); // skip first line
				while ((line = in.readLine()) != null) {
					StringTokenizer stk = new StringTokenizer(line);
					if (!stk.hasMoreTokens()) continue; // a blank line names no function
					String name = stk.nextToken();
					List<String> deps = new ArrayList<String>();
					while (stk.hasMoreTokens()) {
						deps.add(stk.nextToken());
					}
					funcdepends.add(new FuncDepend(name, deps));
				}
			} finally {
				f.close();
			}
			return funcdepends;
		}
		
		class FuncDepend {
			String funcname;
			String[] depends;
			
			public FuncDepend(String funcname, List<String> depends) {
				this.funcname = funcname;
				this.depends = depends.toArray(new String[0]);
			}
		}

		class Module {
			String modname;
			FuncDepend[] depends;
		}
		
		/**
		 * Information for linking.
		 */
		class LinkInfo {
			String[] modnames;
			
			ModFunc[][] depends;  // [modnr, funcnr]
		}
		
		/**
		 * Stores the module and function number
		 */
		class ModFunc {
			int module;
			int funcnr;
		}
	}
