package iBus;

/** A named log. Each line goes to System.err, led by the
 * application's name and the log's name.
 * <ul>
 * <li> warn: always printed.
 * <li> debug: printed by a log made with debug on.
 * <li> info, junk: printed only when the system property
 * iBusLog is "info" or "junk" (junk includes info).
 * <li> panic: printed, then a RuntimeException is thrown; it
 * never returns.
 * </ul>
 * @see Application#setAppName
 */
public class Log {

    /** Creates a log with debug output off. */
    public Log(String name) {
	this(name, false);
    }

    /** Creates a log.
     * @param name the name that leads each line.
     * @param debug true if debug() prints.
     */
    public Log(String name, boolean debug) {
	name_ = name;
	debug_ = debug;
    }

    /** Prints the message and throws a RuntimeException with it. */
    public void panic(String msg) {
	print("PANIC", msg);
	throw new RuntimeException(name_ + ": " + msg);
    }

    public void warn(String msg) {
	print("WARN", msg);
    }

    public void debug(String msg) {
	if (debug_) print("DEBUG", msg);
    }

    public void info(String msg) {
	if (level_ >= 1) print("INFO", msg);
    }

    public void junk(String msg) {
	if (level_ >= 2) print("JUNK", msg);
    }

    private void print(String kind, String msg) {
	System.err.println(Application.getAppName() + ": " + name_ + ": " +
			   kind + ": " + msg);
    }

    private String name_;
    private boolean debug_;

    /** 0: off, 1: info, 2: junk. Read from the iBusLog property. */
    private static final int level_ =
	"junk".equals(System.getProperty("iBusLog")) ? 2 :
	"info".equals(System.getProperty("iBusLog")) ? 1 : 0;
}
