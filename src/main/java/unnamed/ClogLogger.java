/*
 * Static logging front end over android.util.Log. Each public method checks its level flag and
 * passes the message to logChunked, which splits long text. logAtLevel then rechecks the flag,
 * writes to Logcat and, with file logging on, also writes the message to a numbered file through
 * the singleton instance. All flags start off, and setEnabled and setFileLogging are instance
 * methods, so getInstance must be called before any output appears. logPerformance keeps one
 * shared start time, so its calls must come in start/stop pairs.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClogLogger
{
	/**
	 * Gates info, verbose and debug output alike.
	 */
	private static boolean infoEnabled = false;

	private static boolean warnEnabled = false;

	private static boolean errorEnabled = false;

	private static boolean perfEnabled = false;

	private static boolean wtfEnabled = false;

	/**
	 * Checked only together with a non-null instance in logAtLevel; writeToFile turns it off when
	 * the instance has no context.
	 */
	private static boolean fileLogEnabled = false;

	private static String filePrefix = "Clog";

	/**
	 * Highest file suffix written; with wrap-around the names run from filePrefix0 to
	 * filePrefix1000, 1001 files in all.
	 */
	private static int maxFileCounter = 1000;

	/**
	 * True between a start call of logPerformance and its matching stop call.
	 */
	private static boolean perfRunning = false;

	private static long perfStartTime = 0L;

	private Context context;

	private static ClogLogger instance;

	private ClogLogger(Context context)
	{
		this.context = context;
	}

	public static void info(String tag, String s)
	{
		if (infoEnabled == true)
		{
			try
			{
				// Level numbers match the android.util.Log constants: 2 verbose, 3 debug, 4 info,
				// 5 warn, 6 error.
				logChunked(4, tag, s, (String) null, (Throwable) null);
			} catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
	}

	public static void error(String tag, String message)
	{
		if (errorEnabled == true)
		{
			try
			{
				logChunked(6, tag, message, (String) null, (Throwable) null);
			} catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
	}

	public static void warn(String tag, String message, Exception e)
	{
		if (warnEnabled == true)
		{
			try
			{
				logChunked(5, tag, message, (String) null, e);
			} catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
	}

	public static void verbose(String tag, String message)
	{
		if (infoEnabled == true)
		{
			try
			{
				logChunked(2, tag, message, (String) null, (Throwable) null);
			} catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
	}

	public static void warn(String tag, String message)
	{
		if (warnEnabled == true)
		{
			try
			{
				logChunked(5, tag, message, (String) null, (Throwable) null);
			} catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
	}

	/**
	 * synchronized so that concurrent calls cannot read the same counter from preferences and
	 * write the same file.
	 */
	private synchronized void writeToFile(String tag, String message)
	{
		if (context == null)
		{
			fileLogEnabled = false;
			return;
		}

		Date d = new Date(System.currentTimeMillis());

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

		String time = dateFormat.format(d);

		SharedPreferences myPreferences
				= context.getSharedPreferences("clogpref", Context.MODE_PRIVATE);

		int counter = myPreferences.getInt("clogCounter", 0);


		try
		{


			String fileToWrite = filePrefix + counter;

			File file = new File(context.getFilesDir(), fileToWrite);

			// Append is false, so each call overwrites the file and each file holds only the
			// latest message written under that counter.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));

			String finalMessage = time + "; TAG: " + tag + "; Log message: " + message;

			bw.write(finalMessage);

			bw.close();

			// The file counter wraps around to 0 after reaching the maximum
			if (counter == maxFileCounter)
			{
				counter = 0;
			} else
			{
				counter++;
			}
			// commit writes synchronously, so the next call sees the new counter; for example,
			// counter 1000 writes Clog1000 and stores 0.
			myPreferences.edit().putInt("clogCounter", counter).commit();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Double-checked locking: only the first call's context is kept, and later contexts are
	 * ignored.
	 */
	public static ClogLogger getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (ClogLogger.class)
			{
				if (instance == null)
				{
					instance = new ClogLogger(context);
				}
			}
		}
		return instance;
	}

	// Messages longer than 3500 characters are logged in numbered chunks
	private static void logChunked(int h, String tag, String message, String lang, Throwable e)
	{
		if (message != null && message.length() > 3500)
		{
			// Example: 7200 characters give chunkCount 2, so three chunks cover 0-3500, 3500-7000
			// and 7000-7200, each labelled "chunk i of 2".
			int chunkCount = message.length() / 3500;
			for (int i = 0; i <= chunkCount; i++)
			{
				StringBuilder chunk = new StringBuilder();
				chunk.append("chunk ");
				chunk.append(i);
				chunk.append(" of ");
				chunk.append(chunkCount);
				chunk.append(lang == null ? "" : lang);
				chunk.append(": ");
				int max = 3500 * (i + 1);
				if (i != 0)
				{
					chunk.append("\n");
				}
				if (max >= message.length())
				{
					chunk.append(message.substring(i * 3500));
				} else
				{
					chunk.append(message.substring(i * 3500, max));
				}
				logAtLevel(h, tag, chunk.append("\n").toString(), e);
			}
		} else
		{
			logAtLevel(h, tag, message, e);
		}
	}

	private static void logAtLevel(int h, String tag, String message, Throwable e)
	{
		// Levels are rechecked here because logPerformance, gated only by perfEnabled, also logs
		// at 5 and 6, which print only when warn or error output is on.
		switch (h)
		{

			case Log.WARN:
				if (warnEnabled == true)
				{

					Log.w(tag, " " + message, e);
				}
				break;
			case Log.INFO:
				if (infoEnabled == true)
				{

					Log.i(tag, " " + message, e);
				}
				break;

			case Log.ERROR:
				if (errorEnabled == true)
				{
					Log.e(tag, " " + message, e);
				}
				break;

			case Log.DEBUG:

				if (infoEnabled == true)
				{
					Log.d(tag, " " + message, e);
				}
				break;

			case Log.ASSERT:
				if (wtfEnabled == true)
				{

					Log.wtf(tag, " " + message, e);
				}
				break;

			// 99 is this class's own performance level, printed with Log.i but gated by
			// perfEnabled.
			case 99:

				if (perfEnabled == true)
				{
					Log.i(tag, " " + message, e);
				}
				break;
			default:
				if (infoEnabled == true)
				{
					Log.v(tag, " " + message, e);
				}

		}
		// File output does not depend on the level flag checked above.
		if (fileLogEnabled == true && instance != null)
		{
			instance.writeToFile(tag, message);
		}
	}

	public void setFileLogging(boolean enabled)
	{
		fileLogEnabled = enabled;
	}

	public static void logPerformance(String tag)
	{
		if (perfEnabled == true)
		{
			// Example: the first call sets perfRunning true and stores the start time; the second
			// sets it false and logs finish minus start, so 1500 and 1542 give "42ms." at level
			// 99.
			perfRunning = !perfRunning;

			if (perfRunning == true)
			{
				perfStartTime = System.currentTimeMillis();
			} else if (perfRunning == false)
			{
				long finish = System.currentTimeMillis();

				if (finish > perfStartTime)
				{
					long perfTime = finish - perfStartTime;

					if (perfTime > 0)
					{
						logChunked(99, tag, "Performance logging in milis: "
								+ perfTime + "ms.", (String) null, (Throwable) null);
					} else if (perfTime == 0)
					{
						logChunked(5, tag, "Performance logging 1 operation is faster than"
								+ " 1 millisecond", (String) null, (Throwable) null);
					} else
					{
						logChunked(6, tag, "Performance logging failed - negative value",
								(String) null, (Throwable) null);
					}
				} else if (finish == perfStartTime)
				{
					// Equal timestamps are logged as a warning instead of a 0ms result.
					logChunked(5, tag, "Performance logging 2 operation is faster than"
							+ " 1 millisecond", (String) null, (Throwable) null);
				} else
				{
					logChunked(6, tag, "Performance logging failed...negative performance "
							+ "value makes no sense (at least in this universe)",
							(String) null, (Throwable) null);
				}
			}
		}
	}

	public static void debug(String tag, String s)
	{
		if (infoEnabled == true)
		{
			try
			{
				logChunked(3, tag, s, (String) null, (Throwable) null);
			} catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
	}

	public static void error(String tag, String message, Exception e)
	{
		if (errorEnabled == true)
		{
			try
			{
				logChunked(6, tag, message, (String) null, e);
			} catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
	}

	public static void debug(String tag, String s, Throwable tr)
	{
		if (infoEnabled == true)
		{
			try
			{
				logChunked(3, tag, s, (String) null, tr);
			} catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
		}
	}

	/**
	 * Leaves fileLogEnabled untouched; file logging is switched separately through setFileLogging.
	 */
	public void setEnabled(boolean enabled)
	{
		errorEnabled = enabled;
		infoEnabled = enabled;
		warnEnabled = enabled;
		perfEnabled = enabled;
		wtfEnabled = enabled;
	}
}
