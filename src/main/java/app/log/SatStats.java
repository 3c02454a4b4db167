/*
 * Mutable holder of satellite counts, timestamps, ratios and two sample lists. Ratios start at
 * -1.0 while counts and times start at 0. Both lists are CopyOnWriteArrayLists, so they can be
 * iterated while other threads add to them.
 */
package app.log;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SatStats
{
	public int peakCount = 0;
	public int lastCount = 0;
	public long firstSeen = 0L;
	public long lastSeen = 0L;
	public long lastChange = 0L;
	public long lastAlert = 0L;
	public double ratio = -1.0;
	public double lastRatio = -1.0;
	public int degradeCount = 0;
	
	public final CopyOnWriteArrayList top6Samples = new CopyOnWriteArrayList();
	
	public final CopyOnWriteArrayList visibleSvSamples = new CopyOnWriteArrayList();
	
}
