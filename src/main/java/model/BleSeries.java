package model;

public class BleSeries
{
	private int seriesID = -1;
	private boolean surportOfflineDate = false;
	
	public BleSeries()
	{
		
	}
	
	// the meter's series characteristic: series id, 1 when its records start with a date
	public BleSeries(byte[] value)
	{
		seriesID = value[0] & 0xFF;
		surportOfflineDate = value[1] == 1;
	}
	
	public int getSeriesID()
	{
		return seriesID;
	}
	
	public boolean isSurportOfflineDate()
	{
		return surportOfflineDate;
	}
}
