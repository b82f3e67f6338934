/*
 * Pairs a module name with its dependency table and a list of function names that addFunc appends
 * to.
 */
package welraren;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class Module implements Serializable {
	public String name;
	public Depends depends;
	public List<String> funcs;
	
	Module(String name, Depends deps) {
		this.name = name;
		depends = deps;
		funcs = new ArrayList<String>();
	}
	
	void addFunc(String name) {
		funcs.add(name);
	}
}
