/*
 * Writes debug lines through Gdx.app.log under the tag "Debug". Each line is prefixed with the
 * time in milliseconds and the thread name and id, and names the method, file and line of a chosen
 * stack frame. That frame's depth counts the helper's own frames, and wall-clock benchmarks wait
 * in a static map from startBenchmark to endBenchmark.
 */
package zalvirex;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.util.HashMap;

public class D {
	private static HashMap<String, Long> benchmarkStartMap;
	/**
	 * Index of the frame calling w(String, int) in Thread.getStackTrace. On desktop that array
	 * holds getStackTrace at 0 and the current method at 1, and Android is given one more frame.
	 * Each wrapper adds 1 for every overload it passes through.
	 */
	static int startIndex = Gdx.app.getType() == Application.ApplicationType.Android ? 3 : 2;

	public static void v(String objectName, Object object) {
		w(objectName + "=" + (object == null ? "{null}" : object), startIndex + 1);
	}

	public static void w(String string) {
		w(string, startIndex + 1);
	}

	public static void wo(String string) {
		w(string, startIndex + 2);
	}

	public static void w(String string, int startIndex2) {
		StackTraceElement caller = Thread.currentThread().getStackTrace()[startIndex2];
		printCall(getThreadPrefix(), caller, string);
	}

	/**
	 * Logs the caller and every frame outward from it. Only the first line carries the prefix and
	 * the message; the rest are indented.
	 */
	public static void wc(String string) {
		StackTraceElement[] calls = Thread.currentThread().getStackTrace();
		for (int i = startIndex; i < calls.length; i++) {
			StackTraceElement caller = calls[i];
			String threadPrefix2 = i == startIndex ? getThreadPrefix() : "        ";
			String string2 = i == startIndex ? string : "";
			printCall(threadPrefix2, caller, string2);
		}
	}

	static String getThreadPrefix() {
		return System.currentTimeMillis() + " " + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + " ";
	}

	private static void printCall(String threadPrefix, StackTraceElement caller, String s) {
		String fileName = caller.getFileName();
		String methodName = caller.getMethodName();
		int lineNumber = caller.getLineNumber();
		Gdx.app.log("Debug", threadPrefix + "." + methodName + "(" + fileName + ":" + lineNumber + ") " + s);
	}

	public static void startBenchmark(String tag) {
		startBenchmark(tag, true);
	}

	public static void startBenchmark(String tag, boolean showMessage) {
		if (benchmarkStartMap == null) {
			benchmarkStartMap = new HashMap<>();
		}
		if (benchmarkStartMap.containsKey(tag)) {
			// The extra frame assumes that showMessage true means the one-argument overload made
			// the call.
			w("Error: benchmark " + tag + " already started", startIndex + (!showMessage ? 1 : 2));
			return;
		} else {
			benchmarkStartMap.put(tag, System.currentTimeMillis());
		}

		if (showMessage) {
			w("benchmark " + tag + " started", startIndex + (!showMessage ? 1 : 2));
		}
	}

	public static float endBenchmark(String tag) {
		return endBenchmark(tag, 0);
	}

	/**
	 * Removes the tag so it can be started again. Example: started at 1000 ms and ended at 3500 ms
	 * gives 2.5 s, logged when at least the threshold. An unknown tag logs an error and returns 0.
	 */
	public static float endBenchmark(String tag, float showIfOlderThanSeconds) {
		Long start = benchmarkStartMap == null ? null : benchmarkStartMap.get(tag);
		if (start == null) {
			w("Error: benchmark " + tag + " not started", startIndex + (showIfOlderThanSeconds != 0 ? 1 : 2));
			return 0;
		} else {
			float passedSeconds = (System.currentTimeMillis() - start) / 1000f;
			benchmarkStartMap.remove(tag);
			if (passedSeconds >= showIfOlderThanSeconds)
				w("benchmark " + tag + " ended after " + passedSeconds + "s", startIndex + (showIfOlderThanSeconds != 0 ? 1 : 2));
			return passedSeconds;
		}

	}

}
