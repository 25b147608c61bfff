/*
 * Holds one parsed meter reading: raw bytes, index, value and its text, function, unit, range and
 * time.
 */
package model;

import java.util.Date;

public class MultimeterReceivedData
{
	public byte[] SourceData;
	public int SourceDataLength;
	public int Index;
	public String Mode;
	public String Func;
	public String Unit;
	public String ValueString;
	public double Value;
	public String Range;
	public Date Time;
	
	public void initTime_Date(Date date)
	{
		Time = date;
	}
}
