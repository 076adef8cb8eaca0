/*
 * Drives a polled, synchronous taximeter link. startComm picks one request per poll and sends it
 * through the callback. processTraffic appends incoming bytes to a static buffer, cuts out
 * complete STX frames and dispatches on the command byte. Status frames change the meter state and
 * raise the flags that decide what the next polls ask for. Statistics replies taken at pause and
 * at hired are stored as the starting and ending hired distances. The trip reply becomes a
 * TripRecord held on NetCabService until the return to for-hire passes it to tripRecordReceived.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;

public class ITaksiIPrintProtocol extends BaseProtocol{
	
	/**
	 * Static, so bytes received but not yet parsed are shared by every instance and carried from
	 * one processTraffic call to the next.
	 */
	private static byte[] messageBuffer = new byte[0];
	/**
	 * Set when the first for-hire status arrives after a hired trip; nothing in this class clears
	 * it, and while it is set the for-hire branch skips the state change and the resets.
	 */
	public static boolean tripInvoicingInProgress = false;
	public static boolean printingInProgress = false;
	/**
	 * startComm checks this first, so a statistics request wins over trip, reset and polling
	 * requests; it is cleared when a statistics reply (121) is parsed.
	 */
	public static boolean dailyStatisticsRequestPending = false;
	/**
	 * startComm clears this as soon as the reset request is sent, not when the reply arrives; the
	 * 121 handler sends the shift record only while it is still set.
	 */
	public static boolean dailyStatisticsResetRequestPending = false;
	/**
	 * Set from the one-character field of a current-rate reply (122) when that field parses above
	 * zero. It is copied into each trip record as its trip type and reset to 0 on for-hire.
	 */
	public static int detectedTariff = 0;
	/**
	 * Makes the trip record hand-off on for-hire happen once per trip; it is cleared again only in
	 * the for-hire reset.
	 */
	private boolean artificialHiredState = false;	
	/**
	 * Set by the hired status (0x32) and cleared by the trip record reply (118); while it is set,
	 * startComm sends the trip request.
	 */
	private boolean tripRecordPending = false;
	/**
	 * Raised on the first pause status, so the next statistics reply is stored as the starting
	 * hired distance instead of being reported as a shift record.
	 */
	private boolean startingDistanceHackPending = false;
	/**
	 * Raised on the first hired status, so a statistics reply that arrives after the starting
	 * distance is set is stored as the ending hired distance.
	 */
	private boolean endingDistanceHackPending = false;
	private BigDecimal currentEndingHiredDistance;
	private BigDecimal currentStartingHiredDistance;
	public static float softwareDistance = 0;
	private BaseProtocolInterface callback;
	/**
	 * Payment type of the first job in the model when a trip record arrives, or -1 when there is
	 * no job.
	 */
	private int currentTargetPaymentType = -1;
	
	/**
	 * Registers the callback with NetCabService as the synchronous Bluetooth callback and starts
	 * the printing service before any traffic. It also marks the meter status as automated.
	 */
	public ITaksiIPrintProtocol(BaseProtocolInterface callback)
	{
		super();
		protocolDirection = DIRECTION_ONEWAY;
		connectionType = CONNECTION_SYNC;
		this.callback = callback;
		NetCabService.setBluetoothProtocolCallback(CONNECTION_SYNC, this.callback);
		NetCabService.initializePrintingService(0, this.callback, null, null);
		TaxiMeterInterface.taximeterStatusAutomatized = true;
	}
	
	@Override
	public boolean hasStartCommand() {
		return true;
	}

	/**
	 * Counts plain polls only: even values send the rate request and odd values the state request,
	 * so 0, 1, 2 give rate, state, rate. It is static and shared by all instances.
	 */
	private static int requestCounter = 0;
	@Override
	public byte[] startComm() {
		if(!printingInProgress)
		{
			if(dailyStatisticsRequestPending)
			{
				byte[] statisticsReq = {};
				callback.sendCommand(statisticsReq);
			}
			else if(tripRecordPending)
			{
				byte[] tripReq = {};
				callback.sendCommand(tripReq);
			}
			else if (dailyStatisticsResetRequestPending)
			{
				byte[] statisticsReq = {};
				callback.sendCommand(statisticsReq);
				dailyStatisticsResetRequestPending = false;
			}
			else
			{			
				// alternate between rate and state requests
				if(requestCounter % 2 == 0)
				{
					byte[] ratesReq = {};
					callback.sendCommand(ratesReq);		
				}
				else
				{
					byte[] stateReq = {};
					callback.sendCommand(stateReq);
				}
				requestCounter++;
			}
		}		
		return null;
	}
	
	
	@Override
	public byte[] sendAck() {
		return new byte[] {};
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
			String msg = "ITaksi rcv: start MESSAGE BUFFER:";
			for(int j = 0; j < messageBuffer.length; j++)
			{
				msg += String.format("", Integer.toHexString(messageBuffer[j]& 0xFF)).replace(' ', '0').toUpperCase() + " ";
			}
			int minimumMessage = 4;
			int i = 0;
			// The scan stops four bytes short of the end, so an STX in the last four bytes waits
			// for more data.
			while(i < messageBuffer.length - minimumMessage)
			{
				if(messageBuffer[i] == 2) //STX
				{	
					if(IsCommand(messageBuffer[i + 1]))
					{
						int size = 0;
						
						if(messageBuffer.length > 3)
						{
							// Example: size bytes 0x01 0x2C give 256 + 44 = 300. The high byte is
							// sign-extended, so a high byte with its top bit set gives a negative
							// size and the STX is skipped as a false start.
							size = (messageBuffer[i + 2] << 8) | ((int) messageBuffer[i + 3] & 0xFF);
						}
						
						if(size < 0)
						{
							i++;
							continue;
						}
						// Example: an STX at index 0 with size 50 needs 56 bytes buffered before
						// the frame is parsed.
						if(i + 6 + size > messageBuffer.length)
						{
							// wait for the rest of the message
							break;
						}
						
						// The copy starts at the command byte, so index 0 is the command, indexes
						// 1 and 2 are the size, and payload fields start at index 3.
						byte[] currentCommand = extractBuffer(messageBuffer,i + 1,size + 4);
						switch(currentCommand[0])
						{
							// Commands 89 and 90 are dropped as fixed six-byte frames; their size,
							// payload and acknowledgement are not handled.
							case 89:
								messageBuffer = rearrangeBuffer(messageBuffer, i + 1 + 5);
								i = 0;
								continue;
							case 90:
								messageBuffer = rearrangeBuffer(messageBuffer, i + 1 + 5);
								i = 0;
								continue;
							// Payload: one check character, then five ten-character fields (fare,
							// extras, total distance, hired distance, trips).
							case 121: //daily statistics
								dailyStatisticsRequestPending = false;
								callback.sendAck(sendAck());
								int currentChar = 3;
								String checkNumber = "";
								for(int s = currentChar; s < currentChar + 1; s++)
								{
									checkNumber += (char)currentCommand[s];
								}
								currentChar += 1;
								
								String fareAmount = "";
								for(int s = currentChar; s < currentChar + 10; s++)
								{
									fareAmount += (char)currentCommand[s];
								}
								currentChar += 10;
								
								String extraChargeAmount = "";
								for(int s = currentChar; s < currentChar + 10; s++)
								{
									extraChargeAmount += (char)currentCommand[s];
								}
								currentChar += 10;
								
								String totalDist = "";
								for(int s = currentChar; s < currentChar + 10; s++)
								{
									totalDist += (char)currentCommand[s];
								}
								currentChar += 10;
								
								String hiredDist = "";
								for(int s = currentChar; s < currentChar + 10; s++)
								{
									hiredDist += (char)currentCommand[s];
								}
								currentChar += 10;
								
								String totalTrips = "";
								for(int s = currentChar; s < currentChar + 10; s++)
								{
									totalTrips += (char)currentCommand[s];
								}
								currentChar += 10;
								
								ShiftRecord shiftData = new ShiftRecord();
								shiftData.setFareAmount(fareAmount);
								shiftData.setExtraCharges(extraChargeAmount);
								shiftData.setTotalDist(totalDist);
								shiftData.setHiredDist(hiredDist);
								shiftData.setTripsQty(totalTrips);
								
								// The trip flags choose the branch. The first reply after pause
								// sets the starting distance, a later reply after hired sets the
								// ending distance, and any other reply is reported as a shift
								// record.
								if(this.startingDistanceHackPending && currentStartingHiredDistance == null)
								{
									// The field is in tenths: "0000001234" becomes 1234.0 / 10 =
									// 123.4.
									currentStartingHiredDistance = new BigDecimal(hiredDist).setScale(1).divide(new BigDecimal("10"));
									TaxiMeterInterface.log("ITaksi rcv: startingDistanceHack report: " + checkNumber + "," + fareAmount + "," + extraChargeAmount + "," + totalDist + "," + hiredDist + "," + totalTrips);
								}
								else
								{
									if(this.endingDistanceHackPending)
									{
										currentEndingHiredDistance = new BigDecimal(hiredDist).setScale(1).divide(new BigDecimal("10"));
										TaxiMeterInterface.log("ITaksi rcv: endingDistanceHack report: " + checkNumber + "," + fareAmount + "," + extraChargeAmount + "," + totalDist + "," + hiredDist + "," + totalTrips);
									}
									else
									{
										if(dailyStatisticsResetRequestPending)
										{
											this.sendShiftRecord(shiftData);
										}
										this.shiftRecordReceived(shiftData);
										TaxiMeterInterface.log("ITaksi rcv: dailyStatistics report: " + checkNumber + "," + fareAmount + "," + extraChargeAmount + "," + totalDist + "," + hiredDist + "," + totalTrips);
									}
								}
								
								
								// Removes the frame and everything before it, 6 + size bytes
								// counted from the STX.
								messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + size);
								
								i = 0;
								continue;								
							case 122: //current rate
								callback.sendAck(sendAck());
								int currentCharV = 3;
								String vehicleId = "";
								for(int s = currentCharV; s < currentCharV + 1; s++)
								{
									vehicleId += (char)currentCommand[s];
								}
								currentCharV += 1;
								
								String driverId = "";
								for(int s = currentCharV; s < currentCharV + 4; s++)
								{
									driverId += (char)currentCommand[s];
								}
								currentCharV += 4;
								// A non-numeric character throws NumberFormatException, and the
								// catch below then drops the whole buffer.
								if(Integer.parseInt(vehicleId) > 0)
									detectedTariff = Integer.parseInt(vehicleId);
								
								TaxiMeterInterface.log("ITaksi rcv: currentRate report: " + vehicleId + "," + driverId);
								
								messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + size);							
								i = 0;
								continue;
							// Payload: eight-character numeric fields for the check value, extra,
							// amount, distance and trip number, then the one-character flags, then
							// the date and time fields.
							case 118: //trip record
								tripRecordPending = false; //trip finished
								callback.sendAck(sendAck());
								TripRecord currentTripData = new TripRecord();
								
								int currentCharT = 3;
								String checkDigit = "";
								for(int s = currentCharT; s < currentCharT + 8; s++)
								{
									checkDigit += (char)currentCommand[s];
								}
								currentCharT += 8;
								BigDecimal checkDigitBD = new BigDecimal(checkDigit);
								// The check value is scaled like the amounts but is only logged.
								checkDigitBD = checkDigitBD.setScale(4).divide(new BigDecimal("100"), RoundingMode.HALF_UP);
								
								String additionalFare = "";
								for(int s = currentCharT; s < currentCharT + 8; s++)
								{
									additionalFare += (char)currentCommand[s];
								}
								currentCharT += 8;
								BigDecimal additionalFareBD = new BigDecimal(additionalFare);
								// Amounts are in hundredths: "00001250" becomes 1250.0000 / 100 =
								// 12.5000, stored as "12.50".
								additionalFareBD = additionalFareBD.setScale(4).divide(new BigDecimal("100"), RoundingMode.HALF_UP);
								currentTripData.setExtraFare(additionalFareBD.setScale(2, RoundingMode.HALF_UP).toPlainString());
								
								String ammount = "";
								for(int s = currentCharT; s < currentCharT + 8; s++)
								{
									ammount += (char)currentCommand[s];
								}
								currentCharT += 8;
								BigDecimal ammountBD = new BigDecimal(ammount);
								ammountBD = ammountBD.setScale(4).divide(new BigDecimal("100"), RoundingMode.HALF_UP);
								// The reported amount includes the extra, so fare is amount minus
								// extra: 12.50 - 2.00 = 10.50.
								ammountBD = ammountBD.subtract(additionalFareBD);
								currentTripData.setFare(ammountBD.setScale(2, RoundingMode.HALF_UP).toPlainString());
								
								String distance = "";
								for(int s = currentCharT; s < currentCharT + 8; s++)
								{
									distance += (char)currentCommand[s];
								}
								currentCharT += 8;
								BigDecimal distanceBD = new BigDecimal(distance);
								// Scaled up by 100: "00000012" becomes 1200.00.
								distanceBD = distanceBD.setScale(4).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
								currentTripData.setHiredDistance(distanceBD.setScale(2, RoundingMode.HALF_UP).toPlainString());
								
								String tripNumber = "";
								for(int s = currentCharT; s < currentCharT + 8; s++)
								{
									tripNumber += (char)currentCommand[s];
								}
								currentCharT += 8;
								currentTripData.setTripConsecutiveNo(tripNumber);
								
								String printed = "";
								for(int s = currentCharT; s < currentCharT + 1; s++)
								{
									printed += (char)currentCommand[s];
								}
								currentCharT += 1;
								
								String simulated = "";
								for(int s = currentCharT; s < currentCharT + 1; s++)
								{
									simulated += (char)currentCommand[s];
								}
								currentCharT += 1;
								
								String date = "";
								for(int s = currentCharT; s < currentCharT + 8; s++)
								{
									date += (char)currentCommand[s];
								}
								currentCharT += 8;
								currentTripData.setDate(date);
								
								String hour = "";
								for(int s = currentCharT; s < currentCharT + 6; s++)
								{
									hour += (char)currentCommand[s];
								}
								currentCharT += 6;
								currentTripData.setStartTime(hour);
								
								String endHour = "";
								for(int s = currentCharT; s < currentCharT + 6; s++)
								{
									endHour += (char)currentCommand[s];
								}
								currentCharT += 6;
								currentTripData.setEndTime(endHour);
								
								String empty = "";
								for(int s = currentCharT; s < currentCharT + 8; s++)
								{
									empty += (char)currentCommand[s];
								}
								currentCharT += 8;
								// Replaces the hired distance set above from the frame with
								// softwareDistance, so the record carries that value.
								currentTripData.setHiredDistance(Float.toString(softwareDistance));
								currentTripData.setTripType(String.valueOf(ITaksiIPrintProtocol.detectedTariff));
								
								// Links the record to the first job in the model, if there is one,
								// and keeps that job's payment type.
								if(Model.getMyJobsCount() > 0)
								{
									currentTripData.setIdTarget(Model.getMyJobsAtPosition(0).getIdTarget());
									currentTargetPaymentType = Model.getMyJobsAtPosition(0).getTypeOfPaymentNumber();
									currentTripData.setTargetPaymentType(currentTargetPaymentType);
								}
								else
								{
									currentTripData.setIdTarget("-");
									currentTargetPaymentType = -1;
								}
								
								// Held on NetCabService until the for-hire status passes it to
								// tripRecordReceived.
								NetCabService.currentTaximeterTripRecord = currentTripData;
								
								TaxiMeterInterface.log("ITaksi rcv: trip report: " + checkDigit + "," + additionalFare + "," + ammount + "," + distance + "," + tripNumber + "," + printed + "," + simulated + "," + date + "," + hour + "," + endHour + "," + empty);
								
								
								messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + size);
								
								i = 0;
								continue;
								
							case 119: //status
							{
								callback.sendAck(sendAck());
								int statusCode = (int) currentCommand[3] & 0xFF;
								TaxiMeterInterface.log("ITaksi rcv: status report: " + statusCode);
								switch(statusCode)
								{
									case 0x30: //for hire
										// The first for-hire after Hired ends the trip: the stored
										// record is passed on once and invoicing is flagged.
										if(TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired && !artificialHiredState)
										{
											artificialHiredState = true;
											tripInvoicingInProgress = true;
											tripRecordReceived(NetCabService.currentTaximeterTripRecord);											
										}
															
										// The flag was just set by the hand-off, so this frame
										// skips the ForHire change and the resets, as do later
										// for-hire frames until the flag is cleared.
										if(!tripInvoicingInProgress)
										{
											TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
											detectedTariff = 0;
											artificialHiredState = false;
											startingDistanceHackPending = false;
											endingDistanceHackPending = false;
											currentEndingHiredDistance = null;
											currentStartingHiredDistance = null;
										}
										break;
									case 0x31: //01 in pause
										
										TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
										// Only the first pause of a trip asks for statistics, so
										// the starting distance is captured once.
										if(!startingDistanceHackPending)
										{
											startingDistanceHackPending = true;
											dailyStatisticsRequestPending = true;
										}
										endingDistanceHackPending = false;
										break;
									case 0x32: //02 hired
										TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
										if(!endingDistanceHackPending)
										{
											dailyStatisticsRequestPending = true;
											endingDistanceHackPending = true;
										}
										// The trip record is requested on every hired status. The
										// request goes out only after any pending statistics
										// request, because startComm checks statistics first.
										tripRecordPending = true;
										
										TaxiMeterInterface.sendWakeScreenRequest();
										break;
									case 0x34: //out of order
										TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disabled);
										break;
								}
								messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + size);
								i = 0;
								continue;
							}
							// Printer acknowledgement frames are acknowledged and removed; no
							// other action follows.
							case 117: //printer acknowledgement
								int printerAckCode = (int) currentCommand[3] & 0xFF;
								callback.sendAck(sendAck());
								messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + size);
								i = 0;
								continue;
						}
					}
				}
				i++;
			}
			msg = "ITaksi rcv: end MESSAGE BUFFER:";
			for(int j = 0; j < messageBuffer.length; j++)
			{
				msg += String.format("", Integer.toHexString(messageBuffer[j]& 0xFF)).replace(' ', '0').toUpperCase() + " ";
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// A failure discards every buffered byte, including any frame that follows, so the
			// next call scans only new data.
			messageBuffer = new byte[0];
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
	
	/**
	 * Copies bufferLength bytes starting at cutFrom; the caller checks first that the whole frame
	 * is buffered.
	 */
	private byte[] extractBuffer(byte[] bufferContents, int cutFrom, int bufferLength)
	{
		ByteBuffer temp = ByteBuffer.wrap(new byte[bufferLength]);						
		temp.put(bufferContents,cutFrom,bufferLength);
		return temp.array();
	}
	
	
	/**
	 * Only these seven command bytes start a frame; an STX followed by anything else is skipped as
	 * data.
	 */
	private boolean IsCommand(byte checkedCommand)
	{
		boolean isValidCommand = false;
		switch(checkedCommand)
		{
			case 89: 
				isValidCommand = true;
				break;
				
			case 90: 
				isValidCommand = true;
				break;
				
			case 121: 
				isValidCommand = true;
				break;
				
			case 122: 
				isValidCommand = true;
				break;
				
			case 117: 
				isValidCommand = true;
				break;
				
			case 118: 
				isValidCommand = true;
				break;
				
			case 119: 
				isValidCommand = true;
				break;
		}
		
		return isValidCommand;		
	}

	@Override
	public byte[] endComm() {
		return null;
	}

}
