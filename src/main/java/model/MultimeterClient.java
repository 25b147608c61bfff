package model;

public class MultimeterClient
{
	// 0: the meter is sending its recorded data, 1: live readings
	protected int transmitState = 1;
	
	public void setTransmitState(int state)
	{
		transmitState = state;
	}
}
