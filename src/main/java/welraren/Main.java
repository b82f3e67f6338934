/*
 * Links generated SAPL modules into one .sapl file. start finds the Start function in the main
 * module's .gfp file, then getAllDepends walks the dependency graph breadth-first. putFunction
 * assigns each name to a module by probing name prefixes against the listed .gfp files, and
 * getDepends lazily loads and caches that module's .deps table. The resulting module-to-functions
 * map drives genSAPLFuncs, which copies the wanted definition lines and adds error stubs for
 * unknown names. getDepends reads current_module, which the preceding putFunction call sets, so
 * the two must run in that order; with -sl, smartLink filters an existing .sapl file by a .funcs
 * list instead.
 */
package welraren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Linker for the SAPL files generated for clean.<br>
 * <code>
 * java -cp <b>path</b> welraren/Main <b>modname</b><br>
 * java -cp <b>path</b> welraren/Main -sl <b>modname</b><br>
 * </code>
 * The module name to be linked must be given as argument.<br>
 * With <code>-sl</code> a smartlink is done using <i>modname.funcs</i> and <i>modname.sapl</i>.<br>
 * <br>
 * The linker depends on the existence of the following directories:<br>
 * <ul>
 * <li> A directory <i>../stdenv</i> with the *.deps and *.gfp files of the standard environment<br>
 * <li> A directory <i>../saplfiles</i> with the *.deps and *.gfp module files<br>
* </ul>
 */
public class Main {
	/**
	 * Module name to the functions to link from it, in discovery order; its keys also decide which
	 * .gfp files genSAPLFuncs reads.
	 */
	Map<String,List<String>> modfuncs;
	/**
	 * Can hold duplicates until writeLog replaces it with a deduplicated copy; every entry later
	 * becomes an error stub.
	 */
	List<String> unknownFuncs;
	/**
	 * Parsed .deps tables keyed by module name, filled on first use by getDepends.
	 */
	Map<String, Module> modules;
	/**
	 * Set, possibly to null, by every putFunction(String) call; it names the right module only
	 * right after that call.
	 */
	String current_module;
	String mainmod = null;
	List<String> unknownmodules;
	/**
	 * Directory listings taken once; if a directory is missing, File.list returns null and the
	 * lookups that loop over it throw.
	 */
	String[] stdenvfiles;
	String[] saplfiles;
	String startfunc;
	/**
	 * Milliseconds spent inside readModule, summed over all loaded modules.
	 */
	long modtime = 0;
	long starttime;
	
	/**
	 * Both paths are relative to the working directory.
	 */
	String DIR_STDENV = "../stdenv";
	String DIR_SAPLFILES = "../saplfiles";
	
	/**
	 * Fixed definitions written near the top of every full link, right after the start line.
	 */
	static final String consnil = 
		"cons a as f g = f a as\n" +
		"nil f g       = g\n" +
		"error a b c d e f g = a\n" +
		"nomatch a b c d e f g = a\n" +
		"fst t = select t (\\x y = x)\n" +
		"snd t = select t (\\x y = y)\n" +
		"_predefined__Tuple1 a1 f1 = f1 a1\n" +
		"StdGeneric__GenericDict a1 f = f  a1\n";
	
	public Main() {
		modfuncs = new HashMap<>();
		unknownFuncs = new ArrayList<>();
		modules = new HashMap<String,Module>();
		unknownmodules = new ArrayList<String>();
		stdenvfiles = new File(DIR_STDENV).list();
		saplfiles = new File(DIR_SAPLFILES).list();
	}
	
	/**
	 * Returns true only when the function is newly recorded; getAllDepends treats that as "first
	 * time seen" and expands only then.
	 */
	boolean putFunction(String module, String function) {
		List<String> funclist = modfuncs.get(module);
		if (funclist == null) {
			funclist = new ArrayList<String>();
			funclist.add(function);
			modfuncs.put(module, funclist);
			return true;
		}
		else if (!funclist.contains(function)) {
			funclist.add(function);
			return true;
		}
		return false;
	}
	
	/**
	 * True when either listing holds modname + ".gfp"; the stdenv listing is checked first.
	 */
	boolean isModuleName(String modname) {
		for (int i = 0; i < stdenvfiles.length; i++) {
			if (stdenvfiles[i].equals(modname + ".gfp")) 
				return true;
		}
		for (int i = 0; i < saplfiles.length; i++) {
			if (saplfiles[i].equals(modname + ".gfp")) 
				return true;
		}
		return false;
	}
	
	/**
	* Retrieve the path of the given filename.
	* @param filename
	* @return the path (prepended with either DIR_STDENV or DIR_SAPLFILES) or the empty string.
	*/
	String getFileDirectory(String filename) {
		// When both directories hold the file, the stdenv copy wins; the empty result makes a
		// later file open fail.
		for (int i = 0; i < stdenvfiles.length; i++) {
			if (stdenvfiles[i].equals(filename)) 
				return DIR_STDENV + "/" + filename;
		}
		for (int i = 0; i < saplfiles.length; i++) {
			if (saplfiles[i].equals(filename)) 
				return DIR_SAPLFILES + "/" + filename;
		}
		return "";
	}
	
	/**
	* Searches a module name in the string.
	* @return The found modulename or null.
	*/
	String getModName(String modfunc) {
		int start = 0;
		// A name wrapped as "<{...}>" is searched from after the opening pair, so
		// "<{StdList_++_5}>" yields "StdList".
		if (modfunc.startsWith("<{")) start = 2;
		int ind = start;
		String modname = null;
		do {
			// Each step extends the candidate to the next '_' at least two characters on; for
			// "StdList_map_12" the candidates are "StdList" and then "StdList_map", until one has
			// a .gfp file.
			ind = modfunc.indexOf('_', 2 + ind);
			if (ind < 0) {
				// Only the longest prefix tried is reported, and a name with no '_' past the start
				// reports nothing.
				if (modname != null) {
					System.out.println("Module " + modname + " not found");
					unknownmodules.add(modname);
				}
				return null;
			}
			modname = modfunc.substring(start, ind);
		} while (!isModuleName(modname));
		return modname;
	}
	
	/**
	 * A name whose module is not found returns false, so getAllDepends neither expands it nor
	 * lists it as an unknown function.
	 */
	boolean putFunction(String func) {
		current_module = getModName(func);
		if (current_module == null) {
			return false;
		}
		return putFunction(current_module, func);
	}
	
	/**
	 * One line per module: the module name, then its functions separated by spaces, in HashMap
	 * iteration order.
	 */
	String showModFuncs() {
		String result = "";
		Set<String> keys = modfuncs.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String elem = it.next();
			List<String> funcs = modfuncs.get(elem);
			result += elem;
			Iterator<String> fit = funcs.iterator();
			while (fit.hasNext()) {
				String func = fit.next();
				result += " " + func;
			}
			result += "\n";
		}
		return result;
	}

	public static void main(String[] args) {
		Main main = new Main();
			main.start(args);
	}

	/**
	* Write log files after completion.
	*/
	void writeLog(String mainmod) throws Exception {
		System.out.println("Writing log...");
		FileOutputStream out = new FileOutputStream(DIR_SAPLFILES + "/" + mainmod + ".log");
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
		unknownFuncs = removeDup(unknownFuncs);
		unknownmodules = removeDup(unknownmodules);
		writer.write("Log of " + mainmod + "\n");
		writer.write("Unknown Functions: " + unknownFuncs + "\n" + "Unknown Modules: " + unknownmodules + "\n" +
					showModFuncs());
		writer.flush();
		writer.close();
		out.close();
	}
	
	void start(String[] args) {
		starttime = System.currentTimeMillis();
		try {
			// A missing argument throws ArrayIndexOutOfBoundsException, which the catch below
			// prints.
			if (args[0].equals("-sl")) {
				System.out.println("Doing smartlink for " + args[1]);
				smartLink(args[1]);
			}
			else {
				List<String> start = new ArrayList<String>();
				System.out.println("Started");
				mainmod = args[0];
				startfunc = findStartFunc(mainmod);
				System.out.println("startfunc = " + startfunc + "\n" + "Checking dependencies...");
				start.add(startfunc);
				getAllDepends(start);
				writeLog(mainmod);
				System.out.println("Linking...");
		        genSAPLFuncs(mainmod);
				System.out.println("Finished");
				long linktime = System.currentTimeMillis() - starttime;
				// Seconds with one decimal: for 12345 ms this prints "12.3 s".
				System.out.println("Total time " + linktime / 1000 + "." + (linktime / 100) % 10 + " s");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	String findStartFunc(String mainmod) {
		BufferedReader in;
		try {
			in = openModule(mainmod);
				String line, first;
				first = null;
				// Skips lines until a first token contains "Start" past its first character:
				// "Main_Start" matches, a bare "Start" does not.
				while (((line = in.readLine()) != null) && 
					((first = getFirstToken(line)) == null || first.indexOf("Start") <= 0)) ;
				in.close();
				// Reaching the end of the file without a match, or any exception, yields null.
				if (line == null) {
					return null;
				}
				return first;
		} catch (Exception ex) {
			return null;
		}
	}
	
	void getAllDepends(List<String> funcnames) {
    	// handled only keeps names from being queued; a name queued twice before it is dequeued is
    	// stopped by putFunction returning false.
    	Queue<String> tobedone = new LinkedList<String>(funcnames);
    	Set<String> handled = new HashSet<String>();
    	/*
    	 * Initialization
    	 */
    	handled.add("sapldebug_sapldebug");
    	handled.add("graph_to_sapl_string_graph_to_sapl_string");
    	handled.add("graph_to_sapl_string_string_to_graph");

    	while (!tobedone.isEmpty()) {
    			String elem = tobedone.remove();
    			handled.add(elem);
    			// putFunction also sets current_module, which getDepends on the next line reads.
    			if (putFunction(elem)) { // first time found
    				String[] deps = getDepends(elem);
    				if (deps != null) {
    					for (int i = 0; i < deps.length; i++) {
    						if (!handled.contains(deps[i])) {
    							tobedone.add(deps[i]);
    						}
    					}
    				}
    				else {
    					// Each entry later becomes an error stub in the generated file;
    					// Depends.getDepends may already have added the same name, which
    					// writeLog folds before the stubs are written.
    					unknownFuncs.add(elem);
    				}
    			}	
    	}
	}


	/**
	 * Get the dependencies for a module+function name.
	 * 
	 * @param modfunc
	 * @return The list of dependencies
	 */
	String[] getDepends(String modfunc) {
		// On any failure, including a missing .deps file, the function and module are both
		// recorded as unknown and null is returned.
		try {
	        Module module = modules.get(current_module);
	        if (module == null) {
	        	module = readModule(current_module);
	        	modules.put(current_module, module);
	        }
	        return module.depends.getDepends(modfunc);
		} catch (Exception ex) {
			System.out.println("Module " + current_module + " not found");
			ex.printStackTrace();
			unknownFuncs.add(modfunc);
			unknownmodules.add(current_module);
			return null;
		}
	}
		
	/**
	 * Keeps the first occurrence of each string in its original order, using a linear elemof scan
	 * per element.
	 */
	static List<String> removeDup(List<String> list) {
		List<String> result = new ArrayList<String>();
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			String elem = it.next();
			if (!elemof(result, elem)) result.add(elem);
		}
		return result;
	}
    	
    /**
     * Read single module.deps file.
     * 
     * @param modname
     * @return the module with its function dependencies
     * @throws Exception
     */
    Module readModule(String modname) throws Exception {
    	long time = System.currentTimeMillis();
    	// An unlisted file gives the empty path, so the open below throws and the exception
    	// reaches getDepends' handler.
    	String totname = getFileDirectory(modname + ".deps");
    	File depsfile = new File(totname);
        FileInputStream f = new FileInputStream(depsfile);
        List<Deps> depends = new ArrayList<Deps>();
        InputStreamReader isr = new InputStreamReader(f);
        BufferedReader in = new BufferedReader(isr);
        String line;
        try {
        	// The first line is ignored.
        	line = in.readLine(); // skip first line
        	while ((line = in.readLine()) != null) {
        		StringTokenizer stk = new StringTokenizer(line);
        		if (!stk.hasMoreTokens()) continue; // a blank line names no function
        		String name = stk.nextToken();
        		List<String> deps = new ArrayList<String>();
        		while (stk.hasMoreTokens()) {
        			deps.add(stk.nextToken());
        		}
        		depends.add(new Deps(name, deps));
        	}
        } finally {
        	f.close();
        }
        modtime += System.currentTimeMillis() - time;
        // Inside Main the names Module, Depends and Deps refer to its own inner classes, which
        // shadow the package-level classes of the same name.
        return new Module(modname, new Depends(modname, depends));
    }
    
    /**************************************
     * Code generation part
     **************************************/
    
    BufferedWriter openSAPLFile(String modname) throws Exception {
		// The output goes to the working directory, not to DIR_SAPLFILES.
		FileOutputStream out = new FileOutputStream(modname + ".sapl");
		return new BufferedWriter(new OutputStreamWriter(out));
    }
    
    BufferedReader openModule(String modname) throws Exception {
    	// Reads modname.gfp from whichever directory lists it, stdenv first.
    	FileInputStream f = new FileInputStream(getFileDirectory(modname + ".gfp"));
    	InputStreamReader isr = new InputStreamReader(f);
    	return new BufferedReader(isr);
    }
    
    BufferedReader openFile(String filename) throws Exception {
    	FileInputStream f = new FileInputStream(filename);
    	InputStreamReader isr = new InputStreamReader(f);
    	return new BufferedReader(isr);
    }

    void genSAPLFuncs(String modname) throws Exception {
        BufferedWriter out = openSAPLFile(modname);
        out.write("|| Generated SAPL file " + modname + ".sapl\n");
        out.write("start = " + startfunc + "\n");
        out.write(consnil);
        out.write("iDataSettings_ThisExe = \"" + modname + "\"\n");
        Set<String> all = modfuncs.keySet();
        Iterator<String> it = all.iterator();
        while (it.hasNext()) {
        	String elem = it.next();
        	List<String> depends = modfuncs.get(elem);
        	// A module whose .gfp cannot be opened is reported and skipped; the remaining modules
        	// are still written.
        	try (BufferedReader in = openModule(elem)) {
        		String line, first;
        		first = null;
        		while ((line = in.readLine()) != null) {
        			// A line is copied when its first token is one of the wanted names for this
        			// module.
        			if ((first = getFirstToken(line)) != null && depends.contains(first)) {
        				out.write(line + "\n");
        			}
        			else if (first != null && first.contains("TD;")) {
        				String newfirst = removeTD(first);
        				if (depends.contains(newfirst)) {
        					// replace substitutes every occurrence of the original token in the
        					// line, not only the leading one.
        					line = line.replace(first, newfirst);
        					out.write(line + "\n");
        				}
        			}
        		}
        	} catch (Exception ex) {
        		System.out.println("No module " + elem);
        	}
        }
        out.write("iDataSettings_ThisExe = \"" + modname + "\"\n");
        // Each unknown name is defined as a call to error, so the linked file still has a
        // definition for it.
        for (String func : unknownFuncs) {
        	out.write(func + " = error \"unknown function\"\n");
        }
        out.close();
    }
    
    void smartLink(String modname) throws Exception {
    	BufferedWriter out = openSAPLFile(modname + "_sl");
    	out.write("|| Generated SAPL file using smartlink " + modname + "_sl.sapl\n");
    	// Both input files are read from the working directory, and the output goes to
    	// modname_sl.sapl.
    	BufferedReader fnames = openFile(modname + ".funcs");
    	List<String> funcnames = new ArrayList<String>();
    	String line, funcname;
    	// Reading stops at the first blank line, so names after it are ignored.
    	while (((line = fnames.readLine()) != null) &&
    			((funcname = getFirstToken(line)) != null)) 
    		funcnames.add(funcname);
    	BufferedReader sapl = openFile(modname + ".sapl");
    	String first = null;
    	while (((line = sapl.readLine()) != null)) {
    		// A .sapl line is kept when its first token is one of the collected names.
    		if ((first = getFirstToken(line)) != null && elemof(funcnames, first)) {
    			out.write(line + "\n");
    		}
    	}
    	fnames.close(); sapl.close();    	
    	out.flush();
    	out.close();
    }
    
    /**
     * Returns the first whitespace separated token of a string, or null for a string that is empty
     * or holds only whitespace.
     */
    String getFirstToken(String s) {
    	if (s.trim().equals("")) return null;
    	StringTokenizer stk = new StringTokenizer(s);
    	return stk.nextToken();
    }
    
    /**
     * Linear search by equals over the whole list.
     */
    private static boolean elemof(List<String> list, String elem) {
    	Iterator<String> it = list.iterator();
    	while (it.hasNext()) {
    		String el = it.next();
    		if (el.equals(elem))
    			return true;
    	}
    	return false;
    }
    
    /**
     * True when some element equals elem or has the same function number, as decided by
     * equalnamenr.
     */
    private static boolean elemofnr(List<String> list, String elem) {
    	Iterator<String> it = list.iterator();
    	while (it.hasNext()) {
    		String el = it.next();
    		if (equalnamenr(el, elem))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Removes the <i>Type Descriptor</i> from a function name.<br>
     * The <i>TD</i> is the substring <code>TD;</code>.
     * A name enclosed in <code>&lt;{ }&gt;</code> is unwrapped if the rest consists of letters, digits and underscores.
     */
    private static String removeTD(String name) {
    	if (name.contains("TD;")) {
    		String newname = name.replace("TD;", "");
    		if (newname.startsWith("<{")) {
        		// Drops the first two and the last two characters: "<{TD;M_f}>" becomes "<{M_f}>"
        		// and then "M_f", while "<{M_++}>" stays wrapped because '+' fails the test.
        		String altername = newname.substring(2, newname.length() - 2);
        		boolean asciname = true;
        		for (int i = 0; asciname && i < altername.length(); i++) {
        			char c = altername.charAt(i);
        			asciname = Character.isLetterOrDigit(c) || c == '_';
        		}
        		if (asciname) newname = altername;
        	}
    		return newname;
    	}
    	return name;
    }

    /**
     * Returns whether the name ends with a number.
     */
    private static boolean endsWithNum(String name) {
    	// With no '_' the index is -1, so the whole name is checked; "M_f_12" gives true, and so
    	// does "M_f_", since the empty suffix runs no checks.
    	int index = name.lastIndexOf('_');
    	boolean ok = true;
    	for (int i = index + 1; ok && i < name.length(); i++) {
    		ok = Character.isDigit(name.charAt(i));
    	}
    	return ok;
    }
    
    /**
     * Creates an new list with the duplicates removed.
     */
    private List<String> remdups(List<String> list) {
    	// Keeps the first occurrence of each element in its original order.
    	List<String> result = new ArrayList<String>();
    	Iterator<String> it = list.iterator();
    	while (it.hasNext()) {
    		String el = it.next();
    		if (!elemof(result, el))
    			result.add(el);
    	}
    	return result;
    }
    
    /*
     * A module with its function dependencies.
     */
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
    
    /**
     * Returns true if two function names are equal or have the same function number.
     */
    static boolean equalnamenr(String s1, String s2) {
    	// "A_f_7" and "<{B_g_7}>" match because both numbers are 7; two different names without
    	// numbers never match.
    	if (s1.equals(s2)) return true;
    	int fnr1 = getFuncNr(s1);
    	int fnr2 = getFuncNr(s2);
    	return fnr1 != -1 && fnr2 != -1 && fnr1 == fnr2;
    }
    
    /**
     * Returns the function number of a concrete or abstract function name.<br>
     * Returns -1 if no function number is found.
     */
    static int getFuncNr(String funcname) {
    	int ind = funcname.lastIndexOf('_');
    	if (ind < 0) return -1;
    	// For "<{B_g_7}>" the part after the last '_' is "7}>", which becomes 7 once the closing
    	// pair is stripped; "A_f_x" gives -1.
    	String fnr = funcname.substring(ind + 1);
    	try {
    		if (fnr.endsWith("}>")) {
    			fnr = fnr.substring(0, fnr.length() - 2);
    		}
    		return Integer.parseInt(fnr);
    	} catch (NumberFormatException ex) {
    		return -1;
    	}
    	
    }
 
    /**
     * The nested copy of the package-level Deps, with the same behavior; within Main this one is
     * used.
     */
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
    	
    	/**
    	 * Same lookup as the package-level Depends, but a miss is also added to unknownFuncs, so
    	 * getAllDepends adds it a second time until writeLog folds the list.
    	 */
    	String[] getDepends(String funcname) {
    		for (int i = 0; i < depends.length; i++) {
    			if (depends[i].name.equals(funcname))
    				return depends[i].deps;
    		}
    		int ind = funcname.lastIndexOf('_');
    		// Unlike the package-level version, a name without '_' makes substring(-1) throw
    		// StringIndexOutOfBoundsException, which Main.getDepends catches and reports as
    		// unknown.
    		String fnr = funcname.substring(ind);
    		for (int i = 0; i < depends.length; i++) {
    			if (depends[i].name.endsWith(fnr) || depends[i].name.endsWith(fnr + "}>"))
    				return depends[i].deps;
    		}
    		System.out.println(funcname + " not found");
    		unknownFuncs.add(funcname);
    		return null;
    	}
    }
}
