/*
 * Stores a function name with the array of names it depends on; contains does a linear exact-match
 * search, and toString joins everything with single spaces.
 */
package welraren;

import java.io.Serializable;
import java.util.List;

class Deps implements Serializable {
	public String name;
	public String[] deps;
	
	Deps(String name, List<String> deps) {
		this.name = name;
		this.deps = deps.toArray(new String[0]);
	}
	
	boolean contains(String elem) {
		for (int i = 0; i < deps.length; i++) {
			if (elem.equals(deps[i])) return true;
		}
		return false;
	}
	
	public String toString() {
		String res = name;
		for (int i = 0; i < deps.length; i++) {
			res += " " + deps[i];
		}
		return res;
	}
}
