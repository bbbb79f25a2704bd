/*
 * Parses two R.java sources with one regex into maps from type.name to hex id. It then checks
 * every entry of the freshly built R against the committed file.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** aapt's own R, made from res/ in the build, must give every resource the committed R's value. */
public class RPinTest {
	/**
	 * Group 1 matches a nested class name and sets the current type. Groups 2 and 3 match an int
	 * constant and its hex value. int[] arrays never match.
	 */
	private static final Pattern ENTRY = Pattern.compile("class (\\w+)|int (\\w+)=(0x[0-9a-f]+);");

	private static Map<String, String> entries(String path) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = ENTRY.matcher(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
		String type = "";
		while (m.find()) {
			if (m.group(1) != null)
				type = m.group(1);
			else
				map.put(type + "." + m.group(2), m.group(3));
		}
		return map;
	}

	@Test
	public void everyResourceKeepsItsCommittedId() throws Exception {
		Map<String, String> built = entries("target/aapt-r/R.java");
		Map<String, String> committed = entries("src/main/java/com/calvonia/R.java");
		// Stops an empty or unparsed built file from passing the loop with nothing to check.
		assertTrue(built.size() > 200);
		for (Map.Entry<String, String> e : built.entrySet())
			assertEquals(e.getKey(), committed.get(e.getKey()), e.getValue());
	}
}
