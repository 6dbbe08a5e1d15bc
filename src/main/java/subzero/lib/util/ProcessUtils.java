package subzero.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class ProcessUtils {

	public static Process spawnProcess(Class c) {
		return spawnProcess(c, null);
	}

	public static Process spawnProcess(Class c, File wrking) {
		return spawnProcess(c, null, wrking);
	}

	/**
	 * Creates a new process running the main method of the given class in another JVM
	 * 
	 * @param c
	 *            the class to run
	 * @param args
	 *            the program arguments, may be null
	 * @param wrking
	 *            the working directory of the new process, or null to inherit the current one
	 * @return the new Process object for interacting with the newly opened process
	 */
	public static Process spawnProcess(Class c, String[] args, File wrking) {
		// A null argument list becomes empty so the array copy below works.
		if (args == null)
			args = new String[0];
		try {
			String javahome = System.getProperty("java.home");
			File javaexec = new File(javahome, "bin/java");
			String cp = System.getProperty("java.class.path");
			String bootcp = System.getProperty("sun.boot.class.path");
			// The child runs this JVM's java binary and class path, with c's name as main class
			// followed by args.
			// From Java 9 on the boot class path property is gone and the option is refused.
			String[] cmd = bootcp == null
					? new String[] { javaexec.getAbsolutePath(), "-cp", cp, c.getName() }
					: new String[] { javaexec.getAbsolutePath(), "-Xbootclasspath:" + bootcp, "-cp", cp, c.getName() };
			String[] cmdargs = new String[cmd.length + args.length];
			System.arraycopy(cmd, 0, cmdargs, 0, cmd.length);
			System.arraycopy(args, 0, cmdargs, cmd.length, args.length);
			// A null environment makes the child inherit this process's environment; a null wrking
			// inherits the working directory.
			return Runtime.getRuntime().exec(cmdargs, null, wrking);
		} catch (Exception ioe) {
			// Any failure, such as a missing java executable, is rethrown unchecked.
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Both streams go to the same file, replacing its earlier content; the stream stays open for
	 * the rest of the process.
	 */
	public static void redirectStandardsToFile(File f) throws IOException {
		FileOutputStream fout = new FileOutputStream(f);
		PrintStream ps = new PrintStream(fout);
		System.setErr(ps);
		System.setOut(ps);
	}

}
