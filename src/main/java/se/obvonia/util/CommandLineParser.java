/*
 * Splits a command-line array in one pass into a map of options and an ordered array of the
 * remaining positional arguments, both of which are then read through the getters.
 */
package se.obvonia.util;

import java.util.ArrayList;
import java.util.HashMap;

public class CommandLineParser {
	private String[] args;
	private HashMap<String,String> options;
	
	public CommandLineParser(String[] arguments) {
		HashMap<String,String> optionMap = new HashMap<String,String>(); 
		ArrayList<String> argumentList = new ArrayList<String>(); 
		
		String[] s;
		
		for (int i = 0; i < arguments.length; i++) {
			String argument = arguments[i];
			
			// Long form: when splitting at '=' gives two parts, "--v=2" is stored as key "--v"
			// with value "2"; a bare "--flag" is stored with a null value.
			if (argument.startsWith("--")) {
				s = StringUtils.split(argument, '=', 2);
				
				if (s.length == 2) {
					optionMap.put(s[0], s[1]);
				} else {
					optionMap.put(argument, null); 
				}
			} else if (argument.startsWith("-")) {
				// A short option always takes the next element as its value, even one starting
				// with '-', so "-a -b" maps "-a" to "-b". A short option in last place maps to
				// null.
				if (arguments.length > i + 1) {
					optionMap.put(argument, arguments[++i]);
				} else {
					optionMap.put(argument, null);
				}
			} else {
				argumentList.add(argument);
			}			
		}

		options = optionMap;
		args = new String[argumentList.size()];
		argumentList.toArray(args);
	}
	
	/**
	 * A flag stored with a null value also returns def, so it reads the same as an absent option.
	 */
	public String getOption(String option, String def) {
		String value;
		value = options.get(option);
		return value != null ? value : def;
	}
	
	public String[] getArguments() {
		return args;
	}
}
