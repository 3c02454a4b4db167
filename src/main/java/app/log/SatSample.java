/*
 * Timestamped signal value for NoiseDetector's sample lists; the two constructors take value and
 * timestamp in opposite orders, and only the three-argument one sets usedSv.
 */
package app.log;

public final class SatSample
{
	public final long timestamp;
	public final int value;
	public int usedSv;
	
	public SatSample(int value, long timestamp)
	{
		super();
		this.timestamp = timestamp;
		this.value = value;
	}
	
	public SatSample(long timestamp, int value, int usedSv)
	{
		super();
		this.timestamp = timestamp;
		this.value = value;
		this.usedSv = usedSv;
	}
	
}
