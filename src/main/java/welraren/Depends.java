/*
 * Holds one module's dependency table and looks up the dependencies of a function name in it.
 * getDepends first tries an exact name match. It then falls back to entries whose names end in the
 * same trailing "_" suffix, with or without a closing "}>". A miss prints a message and returns
 * null.
 */
package welraren;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class Depends implements Serializable {
	public String module;
	public Deps[] depends;
	
	Depends(String module, List<Deps> deps) {
		this.module = module;
		depends = deps.toArray(new Deps[0]);
	}
	
	public String toString() {
		String res = "Module " + module + "\n";
		for (int i = 0; i < depends.length; i++) {
			res += depends[i] + "\n";
		}
		return res;
	}
	
	List<String> getFuncs() {
		List<String> fs = new ArrayList<String>();
		for (int i = 0; i < depends.length; i++) {
			fs.add(depends[i].name);
		}
		return fs;
	}
	
	String[] getDepends(String funcname) {
		for (int i = 0; i < depends.length; i++) {
			if (depends[i].name.equals(funcname))
				return depends[i].deps;
		}
		int ind = funcname.lastIndexOf('_');
		// Keeps the underscore: "A_f_7" gives "_7", which matches "B_g_7" or "<{B_g_7}>". A name
		// without '_' has no suffix to match.
		String fnr = ind < 0 ? null : funcname.substring(ind);
		// The fallback returns the first entry whose name carries the suffix, so with several
		// candidates the array order decides.
		for (int i = 0; fnr != null && i < depends.length; i++) {
			if (depends[i].name.endsWith(fnr) || depends[i].name.endsWith(fnr + "}>"))
				return depends[i].deps;
		}
		System.out.println(funcname + " not found");
		return null;
	}
}
