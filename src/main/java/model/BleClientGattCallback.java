/*
 * Receives a BleClient's link and GATT events: state changes, read and write results, incoming
 * data, and the series id once read.
 */
package model;

public interface BleClientGattCallback
{
	public void onConnectionStateChange(String mAddress, int newState);
	
	public void onCharacteristicRead(int status, byte handle, byte[] value);
	
	public void onCharacteristicWrite(int status, byte handle);
	
	public void onCharacteristicChanged(ConnHandleResult tmpConnResult, int status, byte[] data);
	
	public void onDeviceSeriesRead(int serieid);
}
