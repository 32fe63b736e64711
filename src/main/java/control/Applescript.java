/*
 * Writes an AppleScript source string to a fixed file in the working directory and starts
 * /usr/bin/osascript on it as a separate process, without waiting for it to finish. runScript
 * rewrites the shared static file on each call, and deleteScript removes it afterwards.
 */
package control;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Applescript {
	private static File file = new File("AppleScript.scpt");
	private static String pathToFile;
	
	public static void runScript(String script) {
		// A script that could not be written is not run, so a stale file is never started.
		if (!scriptToFile(script)) return;
		
		try {
			pathToFile = file.getCanonicalPath();
		} catch (IOException ex) {
			Logger.getLogger(Applescript.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		 try {
			 // The path is passed as its own array element, so spaces in it are not split into
			 // separate arguments as they would be by the single-string form of exec.
			 Runtime.getRuntime().exec(new String[] {"/usr/bin/osascript", pathToFile});
		 } catch (Exception e) {
		 	e.printStackTrace();
		 }
	}
	
	public static void deleteScript() {
		if (file.exists() && file.isFile()) file.delete();
	}
	
	private static boolean scriptToFile(String script) {
		script = script.replaceAll("\n", System.getProperty("line.separator"));
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			bw.write(script);
			return true;
		} catch (IOException ioe) {
			System.err.format("IOException: %s%n", ioe);
			return false;
		}
	}
}
