package com.veltabex.framework.arise.utils;

import android.util.Log;

import com.veltabex.framework.arise.configs.SAConfigs;

/**
 * Log utility class that adds more feature to {@link android.util.Log}.
 *
 * This class is based on {@link android.util.Log}.
 *
 *  - helper methods
 *  - configuration control
 *  - breaks up long logs when the length exceeds {@link #MAX_CHARS}
 *
 * Instead of {@link android.util.Log#e(String, String)}
 * use {@link SALog#e(String, String)}
 * .
 */
public class SALog {
  /**
   * Maximum limit for length of the log text.
   * When the string is larger than this limit, it is recursively broken into smaller pieces.
   */
  private static final int MAX_CHARS = 512;

  /**
   * Verbose log
   * @param tag Logging tag
   * @param msg Content to be logged in String
   */
  public static void v(String tag, String msg) {

    // A null tag or message drops the call silently.
    if (tag == null || msg == null) {
      return;
    }

    // Every method except e(tag, msg) is gated by this flag, which is read again on each call.
    if (SAConfigs.getConfigs().isLogEnabled()) {
      // Long messages are written in 512-character pieces under the same tag: 1200 characters
      // become 512, 512 and 176.
      if (msg.length() <= MAX_CHARS) {
        Log.v(tag, msg);
      } else {
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.v(tag, trimmed);

        // Recursive call to print remaining part of string
        v(tag, remainder);
      }
    }
  }

  /**
   * Verbose log
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   * @param throwable Exception to be logged
   */
  public static void v(String tag, String msg, Throwable throwable) {

    // A null throwable drops the whole message, not just the stack trace.
    if (tag == null || msg == null || throwable == null) {
      return;
    }

    if (SAConfigs.getConfigs().isLogEnabled()) {
      if (msg.length() <= MAX_CHARS) {
        Log.v(tag, msg, throwable);
        throwable.printStackTrace();
      } else {
        // In the throwable variants, only the last piece carries the throwable and prints its
        // stack trace. Earlier pieces are logged plain.
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.v(tag, trimmed);

        // Recursive call to print remaining part of string
        v(tag, remainder, throwable);
      }
    }
  }

  /**
   * Debug log
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   */
  public static void d(String tag, String msg) {

    if (tag == null || msg == null) {
      return;
    }

    if (SAConfigs.getConfigs().isLogEnabled()) {
      if (msg.length() <= MAX_CHARS) {
        Log.d(tag, msg);
      } else {
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.d(tag, trimmed);

        // Recursive call to print remaining part of string
        d(tag, remainder);
      }
    }
  }

  /**
   * Debug log
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   * @param throwable Exception to be logged
   */
  public static void d(String tag, String msg, Throwable throwable) {

    if (tag == null || msg == null || throwable == null) {
      return;
    }

    if (SAConfigs.getConfigs().isLogEnabled()) {
      if (msg.length() <= MAX_CHARS) {
        Log.d(tag, msg, throwable);
        throwable.printStackTrace();
      } else {
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.d(tag, trimmed);

        // Recursive call to print remaining part of string
        d(tag, remainder, throwable);
      }
    }
  }

  /**
   * Information log
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   */
  public static void i(String tag, String msg) {

    if (tag == null || msg == null) {
      return;
    }
    
    if (SAConfigs.getConfigs().isLogEnabled()) {
      if (msg.length() <= MAX_CHARS) {
        Log.i(tag, msg);
      } else {
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.i(tag, trimmed);

        // Recursive call to print remaining part of string
        i(tag, remainder);
      }
    }
  }

  /**
   * Information log
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   * @param throwable Exception to be logged
   */
  public static void i(String tag, String msg, Throwable throwable) {

    if (tag == null || msg == null || throwable == null) {
      return;
    }

    if (SAConfigs.getConfigs().isLogEnabled()) {
      if (msg.length() <= MAX_CHARS) {
        Log.i(tag, msg, throwable);
        throwable.printStackTrace();
      } else {
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.i(tag, trimmed);

        // Recursive call to print remaining part of string
        i(tag, remainder, throwable);
      }
    }
  }

  /**
   * Warning log
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   */
  public static void w(String tag, String msg) {

    if (tag == null || msg == null) {
      return;
    }

    if (SAConfigs.getConfigs().isLogEnabled()) {
      if (msg.length() <= MAX_CHARS) {
        Log.w(tag, msg);
      } else {
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.w(tag, trimmed);

        // Recursive call to print remaining part of string
        w(tag, remainder);
      }
    }
  }

  /**
   * Warning log
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   * @param throwable Exception to be logged
   */
  public static void w(String tag, String msg, Throwable throwable) {

    if (tag == null || msg == null || throwable == null) {
      return;
    }

    if (SAConfigs.getConfigs().isLogEnabled()) {
      if (msg.length() <= MAX_CHARS) {
        Log.w(tag, msg, throwable);
        throwable.printStackTrace();
      } else {
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.w(tag, trimmed);

        // Recursive call to print remaining part of string
        w(tag, remainder, throwable);
      }
    }
  }

  /**
   * Always log errors as reporting must be silent
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   */
  public static void e(String tag, String msg) {

    if (tag == null || msg == null) {
      return;
    }

    // Unlike every other method, this one ignores isLogEnabled and always writes.
    if (msg.length() <= MAX_CHARS) {
      Log.e(tag, msg);
    } else {
      String trimmed = msg.substring(0, MAX_CHARS);
      String remainder = msg.substring(MAX_CHARS);
      Log.e(tag, trimmed);

      // Recursive call to print remaining part of string
      e(tag, remainder);
    }
  }

  /**
   * Error log with exception, only written when logging is enabled
   *
   * @param tag Logging tag
   * @param msg Content to be logged in String
   * @param throwable Exception to be logged
   */
  public static void e(String tag, String msg, Throwable throwable) {

    if (tag == null || msg == null || throwable == null) {
      return;
    }

    // This overload does check isLogEnabled, so errors with a throwable are hidden when logging is
    // disabled.
    if (SAConfigs.getConfigs().isLogEnabled()) {
      if (msg.length() <= MAX_CHARS) {
        Log.e(tag, msg, throwable);
        throwable.printStackTrace();
      } else {
        String trimmed = msg.substring(0, MAX_CHARS);
        String remainder = msg.substring(MAX_CHARS);
        Log.e(tag, trimmed);

        // Recursive call to print remaining part of string
        e(tag, remainder, throwable);
      }
    }
  }
}
