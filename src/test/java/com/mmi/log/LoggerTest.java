/*
 * Checks the logger wrapper over Android Log by reading ShadowLog. It covers message formatting,
 * per-logger and global levels, and system properties taking precedence in PropertyReader.
 */
package com.cydara.mmi.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cydara.mmi.util.PropertyReader;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

  @After
  public void defaults() {

    System.clearProperty("log.level");
    // Log levels are set through static calls and outlive a test, so each test resets the global
    // level to DEBUG and clears the log.level property.
    CuemeLogger.setLevel(null, Logger.DEBUG);
  }

  @Test
  public void formatsToleratesMismatchedArgumentsAndKeepsTheThrowable() {

    Logger logger = CuemeLogger.getLogger("t.format");
    IllegalStateException failure = new IllegalStateException("boom");

    logger.debug("a=%s b=%d", "x", 2);
    // Too few arguments do not throw; the raw format is logged with the given arguments appended
    // in brackets.
    logger.debug("missing %s %s", "one");
    logger.error("failed", failure);

    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t.format");
    assertEquals("a=x b=2", logs.get(0).msg);
    assertEquals("missing %s %s [one]", logs.get(1).msg);
    assertEquals("failed", logs.get(2).msg);
    assertSame(failure, logs.get(2).throwable);
  }

  @Test
  public void levelsDropLowerMessagesForOneLoggerOrAll() {

    Logger one = CuemeLogger.getLogger("t.one");
    Logger other = CuemeLogger.getLogger("t.other");

    // A named setLevel affects only that logger, while a null name applies the level to others
    // too.
    CuemeLogger.setLevel("t.one", Logger.ERROR);
    one.debug("hidden");
    other.debug("shown");
    CuemeLogger.setLevel(null, Logger.ERROR);
    other.debug("hidden");
    other.error("shown");

    assertTrue(ShadowLog.getLogsForTag("t.one").isEmpty());
    assertEquals(2, ShadowLog.getLogsForTag("t.other").size());
  }

  @Test
  public void aSystemPropertyWinsOverTheConfiguratorBundles() {

    // log.level reads "2" before the system property is set and 4 after it is set.
    assertEquals("2", PropertyReader.getProperty("log.level"));
    System.setProperty("log.level", "4");

    assertEquals(4, PropertyReader.getIntegerProperty("log.level", 0));
    // A key found nowhere falls back to the supplied default.
    assertEquals("dflt", PropertyReader.getProperty("no.such.key", "dflt"));
  }
}
