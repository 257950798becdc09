package iBus;

/** Holds the name of the running application, which leads each
 * log line.
 * @see Log
 */
public class Application {

    /** Sets the application's name. Programs call it first. */
    public static void setAppName(String name) {
	appName_ = name;
    }

    public static String getAppName() {
	return appName_;
    }

    private static String appName_ = "iBus";
}
