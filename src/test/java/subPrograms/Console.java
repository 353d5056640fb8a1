package subPrograms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/** Runs a program's code with the given standard input and keeps what it prints. */
class Console {
	interface Program {
		void run() throws Exception;
	}

	final String out;
	final String err;

	Console(String in, Program program) throws Exception {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(in.getBytes("UTF-8")));
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			program.run();
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		this.out = out.toString("UTF-8");
		this.err = err.toString("UTF-8");
	}

	/** Writes text to a new file in a scratch folder and returns its path. */
	static String file(String name, String text) throws Exception {
		File f = new File(Files.createTempDirectory("spam").toFile(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}
}
