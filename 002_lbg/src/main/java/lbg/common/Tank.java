package lbg.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A reservoir of boxed Integers: equal keys share one object, and the tank counts how often it
 * served one it already held.
 */
public abstract class Tank {

	private static final ConcurrentHashMap<Integer, Integer> tank = new ConcurrentHashMap<Integer, Integer>();

	private static final AtomicLong requests = new AtomicLong();

	public static Integer newInteger(int i) {
		requests.incrementAndGet();
		Integer boxed = Integer.valueOf(i);
		Integer held = tank.putIfAbsent(boxed, boxed);
		return (held != null) ? held : boxed;
	}

	public static String toStaticString() {
		long req = requests.get();
		int size = tank.size();
		return "[Tank] integers=" + size + " requests=" + req + " hits=" + (req - size);
	}

}
