/*
 * Wraps android.util.Log so messages at every level are also kept, timestamped, in a static
 * in-memory list. getHistory returns them joined by newlines.
 */
package uk.co.belravan.setDNS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class Log {
	final static int MAXSIZE=30;
	static LinkedList<String> history = new LinkedList<String>();
	static void add(String msg) {
		Date d = new Date();
		// Two-digit year down to milliseconds, prefixed to each kept message.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd HHmmss:SSS");
		String log = formatter.format(d) + " : " + msg;
		history.add(log);
		// Keeps at most MAXSIZE entries by dropping the oldest: the 31st add removes the first
		// one.
		while (history.size() > MAXSIZE) {
			history.removeFirst();
		}
	}
	static String getHistory () {
		String retVal="";
		Iterator<String> i=history.iterator();
		while(i.hasNext()){
		// Every entry, including the last, ends with a newline; an empty history returns "".
		retVal=retVal+i.next()+"\n";
		}
		return retVal;
	}
	static void d(String tag, String msg) {
		add(msg);
		android.util.Log.d(tag,msg);
	}
	static void e(String tag, String msg) {
		add(msg);
		android.util.Log.e(tag,msg);
	}
	static void i(String tag, String msg) {
		add(msg);
		android.util.Log.i(tag,msg);
	}
	static void v(String tag, String msg) {
		add(msg);
		android.util.Log.v(tag,msg);
	}
	static void w(String tag, String msg) {
		add(msg);
		android.util.Log.w(tag,msg);
	}
}
