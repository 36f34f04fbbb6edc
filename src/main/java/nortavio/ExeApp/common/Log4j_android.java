/*
 * Keeps one lazily created log4j Logger for the app, and configLog sets the log file, its pattern
 * and the levels through LogConfigurator.
 */
package nortavio.ExeApp.common;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4j_android {
	private static Logger gLogger;

	/**
	 * One shared logger named "NortaVio-Surveys"; configLog decides where its output goes.
	 */
	public static Logger getInstance() {
		// Not synchronized, but Logger.getLogger returns the same instance for the same name, so a
		// race only repeats the lookup.
		if (gLogger == null) {
			gLogger = Logger.getLogger("NortaVio-Surveys");
		}
		return gLogger;
	}

	public static void configLog(String fileName, Level level) {

		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(fileName);
		logConfigurator.setRootLevel(level);
		// org.apache loggers report only ERROR and above, whatever the root level.
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
		// Each log file is capped at 5 MiB, that is 5,242,880 bytes.
		logConfigurator.setMaxFileSize(1024 * 1024 * 5);
		logConfigurator.setImmediateFlush(true);
		logConfigurator.configure();
	}
}
