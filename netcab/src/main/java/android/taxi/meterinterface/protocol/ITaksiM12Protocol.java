/*
 * Reads a one-way, asynchronous taximeter stream, logging each message and acknowledging the
 * framed ones. processTraffic appends received bytes to a static buffer and scans it byte by byte.
 * Single-byte events (100 and 'T' to 'W') are logged and removed. An STX followed by 0x89 starts a
 * 19-byte trip report, and 0xD5 followed by 0xBA an 18-byte printer message; each is acknowledged
 * through the callback before it is removed.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.TaxiMeterInterface;

import java.nio.ByteBuffer;

public class ITaksiM12Protocol extends BaseProtocol {
	/**
	 * Static, so partial messages are kept between calls and shared by all instances.
	 */
	private static byte[] messageBuffer = new byte[0];
	private BaseProtocolInterface callback;
	
	public ITaksiM12Protocol(BaseProtocolInterface callback)
	{
		super();
		protocolDirection = DIRECTION_ONEWAY;
		connectionType = CONNECTION_ASYNC;
		this.callback = callback;
	}
	
	@Override
	public boolean hasStartCommand() {
		return true;
	}

	@Override
	public byte[] startComm() {
		// Sent to open the link: the bytes 2 and 3.
		return new byte[] {2, 3};		
	}

	@Override
	public byte[] sendAck() {
		return new byte[] {6};
	}

	@Override
	public void sendCommand(byte[] data) {
		
		
	}

	@Override
	public void processTraffic(byte[] data, int dataReceived) {
		try
		{
			ByteBuffer temp = ByteBuffer.wrap(new byte[messageBuffer.length + dataReceived]);
			temp.put(messageBuffer,0,messageBuffer.length);
			temp.put(data,0,dataReceived);
			messageBuffer = temp.array();
			String msg = "Received start MESSAGE BUFFER:";
			
			for(int j = 0; j < messageBuffer.length; j++)
			{
				msg += String.format("", Integer.toHexString(messageBuffer[j]& 0xFF)).replace(' ', '0').toUpperCase() + " ";
			}
			TaxiMeterInterface.log(msg);
			int i = 0;
			while(i < messageBuffer.length)
			{				
				// Bytes that match no case are skipped but left in the buffer. They are dropped
				// only when a later message is removed, because each removal cuts everything up to
				// that message's end.
				switch(messageBuffer[i])
				{
					case 100:
						TaxiMeterInterface.log("Received message FARE CHANGE");
						messageBuffer = rearrangeBuffer(messageBuffer, i + 1);
						i = 0;
						continue;
					case 0x54: //T
						TaxiMeterInterface.log("Received message START Tariff 1");						
						messageBuffer = rearrangeBuffer(messageBuffer, i + 1);
						i = 0;
						continue;
					case 0x55: //U
						TaxiMeterInterface.log("Received message START Tariff 2");
						messageBuffer = rearrangeBuffer(messageBuffer, i + 1);
						i = 0;
						continue;
					case 0x56: //V
						TaxiMeterInterface.log("Received message START Tariff 3");
						messageBuffer = rearrangeBuffer(messageBuffer, i + 1);
						i = 0;
						continue;
					case 0x57: //W
						TaxiMeterInterface.log("Received message START Tariff 4");
						messageBuffer = rearrangeBuffer(messageBuffer, i + 1);
						i = 0;
						continue;
					case 2: //STX
						TaxiMeterInterface.log("Received message TRIP REPORT");
						// An STX not followed by 0x89 is skipped as ordinary data.
						if((messageBuffer[i + 1]& 0xFF) != 0x89)
						{
							i++;
							continue;
						}
						// Example: an STX at index 2 needs at least 21 bytes buffered.
						if(messageBuffer.length >= i + 19)
						{
							ByteBuffer temp2 = ByteBuffer.wrap(new byte[19]);						
							temp2.put(messageBuffer,i,19);
							byte[] currentCommand = temp2.array();
							String msgTripReport = "Received TRIP COMMAND: ";
							for(int j = 0; j < currentCommand.length; j++)
							{
								msgTripReport += String.format("", Integer.toHexString(currentCommand[j]& 0xFF)).replace(' ', '0').toUpperCase() + " ";
							}
							TaxiMeterInterface.log(msgTripReport);
							callback.sendAck(sendAck());
							messageBuffer = rearrangeBuffer(messageBuffer, i + 19);	
							i = 0;
							continue;
						}
						else 
						{
							// wait for the rest of the message
							i = messageBuffer.length;
							continue;
						}
						
					case(byte) 0xD5:
						TaxiMeterInterface.log("Received message PRINTER STUFF");
						if((messageBuffer[i + 1]& 0xFF) != 0xBA)
						{
							i++;
							continue;
						}
						// Copies 18 bytes from the 0xD5 into a 19-byte array, so the last byte of
						// the logged copy stays zero.
						if(messageBuffer.length >= i + 18)
						{
							ByteBuffer temp2 = ByteBuffer.wrap(new byte[19]);						
							temp2.put(messageBuffer,i,18);
							byte[] currentCommand = temp2.array();
							String msgTripReport = "Received PRINTER STUFF: ";
							for(int j = 0; j < currentCommand.length; j++)
							{
								msgTripReport += String.format("", Integer.toHexString(currentCommand[j]& 0xFF)).replace(' ', '0').toUpperCase() + " ";
							}
							TaxiMeterInterface.log(msgTripReport);
							callback.sendAck(sendAck());
							messageBuffer = rearrangeBuffer(messageBuffer, i + 18);	
							i = 0;
							continue;
						}
						else 
						{
							// Setting i to the length ends the scan and keeps the partial message
							// for the next call.
							i = messageBuffer.length;
							continue;
						}
					default:
						i++;
						break;									
				}			
			}
			msg = "Received while MESSAGE BUFFER: " + i + ":";
			for(int j = 0; j < messageBuffer.length; j++)
			{
				msg += String.format("", Integer.toHexString(messageBuffer[j]& 0xFF)).replace(' ', '0').toUpperCase() + " ";
			}
			TaxiMeterInterface.log(msg);
		}
		catch (Exception e) {
			// The buffer is kept after an exception, so the next call scans it again with the new
			// bytes added.
			e.printStackTrace();
		}	
		
	}
	
	
	/**
	 * Returns the bytes from cutFrom to the end in a new array, dropping everything before
	 * cutFrom.
	 */
	private byte[] rearrangeBuffer(byte[] bufferContents, int cutFrom)
	{
		ByteBuffer temp = ByteBuffer.wrap(new byte[bufferContents.length - cutFrom]);						
		temp.put(bufferContents,cutFrom,bufferContents.length - cutFrom);
		return temp.array();
	}	

	@Override
	public byte[] endComm() {
		return null;
	}

}
