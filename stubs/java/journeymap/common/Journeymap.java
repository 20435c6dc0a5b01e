package journeymap.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for JourneyMap's common entry point: its logger.
 */
public final class Journeymap {
    private static final Logger LOGGER = LogManager.getLogger("journeymap");

    private Journeymap() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
