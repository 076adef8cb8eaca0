/*
 * Computes a taxi fare in software from location updates and GPS-loss ticks, adding up metres
 * travelled and milliseconds spent waiting while a trip is running. startTrip picks the tariff
 * from the clock and clears the counters. Each locationChanged or gpsInactive call then adds
 * distance or waiting time and recomputes the fare through calculateFare, whose formula is chosen
 * by the company id in settings. stopTrip and resumeTrip pause and restart the counting, and
 * endTrip sends a TripRecord built from fare, distance and tariff to the server. Fare, distance,
 * tariff and the zone counters are static, so static getters and setters share them with other
 * classes.
 */
package android.taxi.model;

import android.location.Location;
import android.taxi.AndroidTaxiActivity;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.slf4j.Logger;

public class SoftwareTaximeter {
	
	private final static String TAG = "SoftwareTaximeter";
	
	/**
	 * Rates are read from settings once, when the object is created, so a later settings change
	 * only affects a new instance.
	 */
	private float startingFeeTariff1 = NetCabSettings.getSoftwareTaximeterFeeStartingTariff1();
	private float perKilometerFeeTariff1 = NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff1();
	/**
	 * The hourly waiting rate divided by 3600 gives a per-second rate: 36 per hour becomes 0.01
	 * per second.
	 */
	private float perWaitingSecondFeeTariff1 = NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff1()/3600;
	
	private float startingFeeTariff2 = NetCabSettings.getSoftwareTaximeterFeeStartingTariff2();
	private float perKilometerFeeTariff2 = NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff2();
	private float perWaitingSecondFeeTariff2 = NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff2()/3600;
	
	private float startingFeeTariff3 = NetCabSettings.getSoftwareTaximeterFeeStartingTariff3();
	private float perKilometerFeeTariff3 = NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff3();
	private float perWaitingSecondFeeTariff3 = NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff3()/3600;
	
	private float perKilometer2Fee = NetCabSettings.getSoftwareTaximeterFeePerKilometer2();
	private float kilometer2Distance = NetCabSettings.getSoftwareTaximeterKilometer2Distance();
	
	private float perSlowSecondFee = NetCabSettings.getSoftwareTaximeterFeeSlowPerHour()/3600;
	
	private float tariff2IncreaseFactor = (NetCabSettings.getSoftwareTaximeterFeeTariff2Increase()+100)/100;
	
	/**
	 * Gates all counting; while false, location updates only move the reference point and
	 * gpsInactive does nothing.
	 */
	private boolean taximeterRunning = false;
	
	/**
	 * Reference point for the next distance measurement, replaced only by a move of more than 10 m
	 * or while the meter is stopped.
	 */
	private Location lastCalculatedLocation = null;
	/**
	 * 0 means no time stamp yet; the first update after startTrip stamps the current time and
	 * counts no waiting for itself.
	 */
	private long lastLocationMillis;
	/**
	 * Metres, shared statically with getDistanceTravelled and the print protocol.
	 */
	private static float distanceTravelled;
	private static float fare;
	private long millisWaiting;
	private int minutesWaiting;
	/**
	 * Defaults to 1 and, being static, carries over between trips unless setTariff changes it.
	 */
	private static int tariff=1;
	/**
	 * While true, calculateFare returns the stored fare and recalculateFare returns at once;
	 * endTrip and setTariffManual clear it.
	 */
	private static boolean useFixedFare = false;
	/**
	 * Zone and out-of-zone metres, filled instead of distanceTravelled only for company 808.
	 */
	private static float zandraDistanceInZone;
	private static float zandraDistanceOutOfZone;
	private static boolean inZandraZone;
	private static boolean chargeForComeBack;
	private static float airportExtraFee;

	private Logger logger = null;
	
	
	/**
	 * Writes one debug line with the event text plus every rate, counter and the meter state. Any
	 * exception from the logger, including one from a null logger, is caught here so that logging
	 * cannot stop the meter.
	 */
	private void privateLog(String text)
	{
		String logText;
		logText = "SoftwareTaximeter; " + text;
		logText += "; startingFeeTariff1 " + startingFeeTariff1 + "; perKilometerFeeTariff1: " + perKilometerFeeTariff1 + "; perWaitingSecondFeeTariff1: " + perWaitingSecondFeeTariff1;
		logText += "; startingFeeTariff2: " + startingFeeTariff2 + "; perKilometerFeeTariff2: " + perKilometerFeeTariff2 + "; perWaitingSecondFeeTariff2: " + perWaitingSecondFeeTariff2;
		logText += "; startingFeeTariff3: " + startingFeeTariff3 + "; perKilometerFeeTariff3: " + perKilometerFeeTariff3 + "; perWaitingSecondFeeTariff3: " + perWaitingSecondFeeTariff3;
		logText += "; taximeterRunning: " + taximeterRunning;
		if (lastCalculatedLocation != null)
			logText += "; lastCalculatedLocation: " + lastCalculatedLocation.getLatitude() + "|" + lastCalculatedLocation.getLongitude();
		logText += "; lastLocationMillis: " + lastLocationMillis + "; distanceTravelled: " + distanceTravelled + "; millisWaiting: " + millisWaiting + "; fare: " + fare + "; tariff: " + tariff;
		logText += "; meter state: " + TaxiMeterInterface.getMeterStatus().name();
		try
		{
			logger.debug(logText);
		}
		catch(Exception cnpE)
		{
			
		}
	}
	
	/**
	 * Stores the logger used by later privateLog calls; the initialization entry is written before
	 * this assignment.
	 */
	public SoftwareTaximeter(Logger log) {
		privateLog("initialization");
		logger = log;
	}

	/**
	 * Picks the tariff first so that the opening fare uses it, then zeroes every counter and the
	 * come-back and airport state. lastCalculatedLocation is kept, so the first running update
	 * measures from the last point seen before the trip.
	 */
	public void startTrip()
	{
		privateLog("startTrip");
		setTariff();
		distanceTravelled = 0;
		zandraDistanceInZone = 0;
		zandraDistanceOutOfZone = 0;
		chargeForComeBack = false;
		airportExtraFee = 0;
		millisWaiting = 0;
		minutesWaiting = 0;
		lastLocationMillis = 0;
		taximeterRunning = true;
		fare = calculateFare();
	}
	
	/**
	 * Only clears the running flag; counters and fare keep their values so that resumeTrip can
	 * continue the same trip.
	 */
	public void stopTrip()
	{
		privateLog("stopTrip");
		taximeterRunning = false;
	}
	
	/**
	 * Stamping the current time keeps the paused interval from being counted as waiting on the
	 * next update.
	 */
	public void resumeTrip()
	{
		privateLog("resumeTrip");
		Long currentMillis;
		currentMillis = System.currentTimeMillis();
		lastLocationMillis = currentMillis;
		taximeterRunning = true;
	}
	
	/**
	 * Sends a record to the server, then returns a second one built the same way, and leaves
	 * fixed-fare mode so that the next trip is metered.
	 */
	public TripRecord endTrip()
	{
		TripRecord trip;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Calendar calendar = GregorianCalendar.getInstance(); 
        privateLog("endTrip");
		addLog("endTrip, sendTripRecordToServer");
		// The fifth argument is the fare to two decimals, the ninth the current time, the eleventh
		// the distance truncated to whole metres (1234.9 m gives 1234), the twelfth the tariff and
		// the last the target id of the first job, or null with no jobs.
		trip=new TripRecord(
				null,
				null,
				null,
				null,
				String.format(Locale.ENGLISH, "%.2f",fare),
				null,
				null,
				null,
				dateFormat.format(calendar.getTime()),
				null,
				Integer.toString((int)distanceTravelled),
				Integer.toString(tariff),
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				Model.getMyJobsCount()>0?Model.getMyJobsAtPosition(0).getIdTarget():null
			);
		
		TaxiMeterInterface.sendTripRecordToServer(trip);
		trip = new TripRecord(
				null,
				null,
				null,
				null,
				String.format(Locale.UK, "%.2f", fare),
				null,
				null,
				null,
				dateFormat.format(calendar.getTime()),
				null,
				Integer.toString((int)distanceTravelled),
				Integer.toString(tariff),
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				Model.getMyJobsCount()>0?Model.getMyJobsAtPosition(0).getIdTarget():null
			);
		useFixedFare = false;
		return trip;
	}
	
	private void addLog(String text)
	{
		TaxiMeterInterface.log("SoftwareTaximeter; " + text);
	}
	
	/**
	 * Snapshot of the running trip that sends nothing; unlike endTrip it rounds the fare to whole
	 * units, so 12.6 gives 13.
	 */
	public TripRecord getNewTrip()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Calendar calendar = GregorianCalendar.getInstance(); 
        privateLog("getNewTrip");
        TripRecord trip;
		trip=new TripRecord(
				null,
				null,
				null,
				null,
				String.format(Locale.UK, "%.0f", fare),
				null,
				null,
				null,
				dateFormat.format(calendar.getTime()),
				null,
				Integer.toString((int)distanceTravelled),
				Integer.toString(tariff),
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				Model.getMyJobsCount()>0?Model.getMyJobsAtPosition(0).getIdTarget():null
			);
		
		
		return trip;
				
	}
	
	/**
	 * Uses English grouping and a decimal point, so 1234.5 gives 1,234.5; the default number
	 * instance shows at most three fraction digits.
	 */
	public static String engFormat(double number)
	{
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
		return formatter.format(number);
	}
	
	/**
	 * Without a fix, the whole interval since the last stamp counts as waiting: ticks at 5000 and
	 * then 8000 ms add 3000 ms. Distance does not change.
	 */
	public void gpsInactive(long currentMillis)
	{
		privateLog("gpsInactive");
		if(taximeterRunning)
		{
			if(lastLocationMillis==0)
				lastLocationMillis = currentMillis;
			millisWaiting+=(currentMillis-lastLocationMillis);
			// Total whole minutes of waiting: 75 minutes of waiting gives 75. Only company 855
			// reads this.
			minutesWaiting=(int)(millisWaiting/1000/60);
			Log.d(TAG,"No GPS fix");
			// Moving the stamp makes the next tick count only the new interval.
			lastLocationMillis = currentMillis;
			fare = calculateFare();
		}
		
	}

	/**
	 * Decides which of the two zone counters locationChanged fills for company 808.
	 */
	public static void setInZone(boolean isInZone)
	{
		inZandraZone = isInZone;
	}

	public static boolean inZandraZone()
	{
		return inZandraZone;
	}
	
	public static void setChargeForComeBack(boolean charge)
	{
		chargeForComeBack = charge;
	}
	
	public static boolean getChargeForComeBack()
	{
		return chargeForComeBack;
	}
	
	/**
	 * A flat 500 added by both zone-fare formulas, also on top of their minimum fare; startTrip
	 * resets it to 0.
	 */
	public static void setAirportExtraFee()
	{
		airportExtraFee = 500f;
	}
	
	/**
	 * Static copy of the company 808 formula that writes straight into fare, whatever the company
	 * id. Each started kilometre in the zone costs 200 and each started kilometre outside costs
	 * 60, and the outside part is doubled when chargeForComeBack is set. Example: 2300 m in the
	 * zone and 1200 m outside give 3*200 + 2*60 = 720, but 3.5 km is under 5, so fare becomes 1000
	 * plus the airport fee.
	 */
	public static void recalculateFare()
	{
		if(useFixedFare) return;
		
	    float fixedZoneFee = 200;
	    float fixedZoneStartingFee = 0;
	    float driverFeePerKmOutmang = 60;
	    float driverFeeExtra = 0;
	    
	    float kmPartIn = (float)Math.ceil(zandraDistanceInZone / 1000);
	    float kmPartOut = (float)Math.ceil(zandraDistanceOutOfZone / 1000);
	    
	    float totalFixedFee = fixedZoneStartingFee;
	    // fixedZoneStartingFee is the local constant 0, so the per-kilometre 200 is always used.
	    if (totalFixedFee == 0.0) totalFixedFee = fixedZoneFee;
	    totalFixedFee = kmPartIn * totalFixedFee;
	    float driverFee = kmPartOut * (driverFeePerKmOutmang + driverFeeExtra);

	    float totalFare;
	    
	    if (chargeForComeBack)
	    {
	    	totalFare = totalFixedFee + (driverFee * 2) + airportExtraFee;
	    } else
	    {
	        totalFare = totalFixedFee + (driverFee) + airportExtraFee;
	    }
	    
	    fare = totalFare;

	    // The minimum replaces the computed fare rather than adding to it, and it checks the
	    // unrounded kilometres.
	    if (((zandraDistanceInZone/1000+zandraDistanceOutOfZone/1000)<5) || (fare < 1000)) 
	    {
	    	fare = airportExtraFee + 1000;
	    }
	}
	
	/**
	 * A move of more than 10 m counts as distance and resets the stamp. A smaller move counts as
	 * waiting once more than 2 s have passed since the stamp. Example: with the stamp at 10000 ms,
	 * an update 4 m away at 13000 ms adds 3000 ms of waiting, while one 15 m away adds 15 m and no
	 * waiting.
	 */
	public void locationChanged(Location l, long currentMillis)
	{
		float distanceMoved;
		if(taximeterRunning)
		{
			if(lastLocationMillis==0)
				lastLocationMillis = currentMillis;
			if (lastCalculatedLocation!=null)
				distanceMoved = l.distanceTo(lastCalculatedLocation);
			else
			{
				// With no reference yet, a running trip counts zero distance and takes this point
				// as the reference.
				distanceMoved=0;
				lastCalculatedLocation = l;
			}
			long locationTimeDiff = (currentMillis - lastLocationMillis);
			
			Log.d(TAG,"Location update: "+String.valueOf(distanceMoved) + "("+String.valueOf(locationTimeDiff)+")"
					+"/s:"+String.valueOf(l.getSpeed()*3.6f)
					+",a:"+String.valueOf(l.getAccuracy())
					+",b:"+String.valueOf(l.getBearing())
					);
			
			if((distanceMoved)>10)
			{
				// Company 808 fills the zone counters instead, so distanceTravelled stays at the 0
				// set by startTrip.
				if (NetCabSettings.getCompanyId() == 808)
				{
					if (inZandraZone)
						zandraDistanceInZone+=distanceMoved;
					else
						zandraDistanceOutOfZone+=distanceMoved;
				}
				else
				{
					distanceTravelled+=distanceMoved;
				}
				// Only a counted move advances the reference, so short hops are measured from the
				// old point until one of them crosses 10 m.
				lastCalculatedLocation = l;
				Log.d(TAG,"Moving");
				lastLocationMillis = currentMillis;
			}
			 
			else if( (currentMillis - lastLocationMillis) > 2000)
			{
				millisWaiting+=(currentMillis-lastLocationMillis);				
				minutesWaiting=(int)(millisWaiting/1000/60);
				Log.d(TAG,"Waiting");
				lastLocationMillis = currentMillis;
			}
			// Publishes the metre total to the print protocol on every running update, moving or
			// not.
			ITaksiIPrintProtocol.softwareDistance = distanceTravelled;
			fare = calculateFare();
		}
		else
		{
			lastCalculatedLocation = l;
		}
	}
	
	/**
	 * Returns the fare for the current counters using the formula of the company id in settings;
	 * in fixed-fare mode it returns the stored fare unchanged. Per-kilometre rates use
	 * metres/1000, and waiting usually uses whole seconds (millisWaiting/1000 is long division)
	 * times the per-second rate. A case with no branch for the current tariff returns 0.
	 */
	private float calculateFare()
	{
		float totalFare=0;
		if (useFixedFare) return fare;
		switch(NetCabSettings.getCompanyId())
		{
		// The starting fee covers the first 5 km; 7500 m adds 2.5 times the per-km rate.
		case 640:
			totalFare=startingFeeTariff1;
			
			if(distanceTravelled>=5000)
				totalFare+=((distanceTravelled-5000)/1000)*perKilometerFeeTariff1;
			break;
		// Tariff 1 raises the starting fee by half. Both tariffs add 2 when the first job has
		// dispatch type 0 or a manual pickup, or when the activity's streetPickup flag is set, and
		// both charge waiting in whole minutes.
		case 855:
			if(tariff==1)
			{
				totalFare=startingFeeTariff1*1.5f;
				if(Model.getMyJobsAtPosition(0)!=null && (Model.getMyJobsAtPosition(0).getDispatchType()==0 || Model.getMyJobsAtPosition(0).getManualPickup()==true || AndroidTaxiActivity.streetPickup==true) )
				{
					totalFare+=2;
				}
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff1;
				totalFare += ((minutesWaiting*60)*perWaitingSecondFeeTariff1);
			}
			else if(tariff==2)
			{
				totalFare=startingFeeTariff2;
				if(Model.getMyJobsAtPosition(0)!=null && (Model.getMyJobsAtPosition(0).getDispatchType()==0 || Model.getMyJobsAtPosition(0).getManualPickup()==true || AndroidTaxiActivity.streetPickup==true) )
				{
					totalFare+=2;
				}
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff2;
				totalFare += ((minutesWaiting*60)*perWaitingSecondFeeTariff2);
			}
			break;
		case 200:
			if(tariff==1)
			{				
				totalFare=startingFeeTariff1;				
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff1;
				totalFare += ((millisWaiting/1000)*perWaitingSecondFeeTariff1);					
			}
			else if(tariff==2)
			{				
				totalFare=startingFeeTariff2;				
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff2;
				totalFare += ((millisWaiting/1000)*perWaitingSecondFeeTariff2);					
			}
			break;
		// Distance is cut to whole 100 m, so 1234 m gives 1200. Up to kilometer2Distance the
		// tariff 1 rate applies and beyond it perKilometer2Fee: with a 2000 m limit, 3456 m
		// charges 2 km at the first rate and 1.4 km at the second. Waiting always uses tariff 1,
		// and tariff 2 multiplies the whole sum.
		case 220:			
			float fareKilometerRounded;
			
			fareKilometerRounded = distanceTravelled;
			fareKilometerRounded = fareKilometerRounded - fareKilometerRounded % 100;
			
			totalFare=startingFeeTariff1;
			if(fareKilometerRounded>kilometer2Distance)
			{
				totalFare+=(kilometer2Distance/1000)*perKilometerFeeTariff1;
				fareKilometerRounded-=kilometer2Distance;
				totalFare+=(fareKilometerRounded/1000)*perKilometer2Fee;
			}
			else
				totalFare+=(fareKilometerRounded/1000)*perKilometerFeeTariff1;
			totalFare += ((millisWaiting/1000)*perWaitingSecondFeeTariff1);
			
			if(tariff==2)
				totalFare*=tariff2IncreaseFactor;
			break;
		// Each of the three tariffs charges 0.8 of its own per-km rate.
		case 740:
			if(tariff==1)
			{				
				totalFare=startingFeeTariff1;
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff1*0.8;
				totalFare += ((millisWaiting/1000)*perWaitingSecondFeeTariff1);
			}
			else if(tariff==2)
			{				
				totalFare=startingFeeTariff2;				
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff2*0.8;
				totalFare += ((millisWaiting/1000)*perWaitingSecondFeeTariff2);					
			}
			else if(tariff==3)
			{
				totalFare=startingFeeTariff3;				
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff3*0.8;
				totalFare += ((millisWaiting/1000)*perWaitingSecondFeeTariff3);
			}
			break;
		// Same zone formula as recalculateFare, returned here instead of stored.
		case 808:
			float fixedZoneFee = 200;
		    float fixedZoneStartingFee = 0;
		    float driverFeePerKmOutmang = 60;
		    float driverFeeExtra = 0;
		    
		    float kmPartIn = (float)Math.ceil(zandraDistanceInZone / 1000);
		    float kmPartOut = (float)Math.ceil(zandraDistanceOutOfZone / 1000);
		    
		    float totalFixedFee = fixedZoneStartingFee;
		    if (totalFixedFee == 0.0) totalFixedFee = fixedZoneFee;
		    totalFixedFee = kmPartIn * totalFixedFee;
		    float driverFee = kmPartOut * (driverFeePerKmOutmang + driverFeeExtra);

		    float total_fare;
		    
		    if (chargeForComeBack)
		        total_fare = totalFixedFee + (driverFee * 2) + airportExtraFee;
		    else
		        total_fare = totalFixedFee + (driverFee) + airportExtraFee;
		    
		    totalFare = total_fare;

		    if (((zandraDistanceInZone/1000+zandraDistanceOutOfZone/1000)<5) || (totalFare < 1000)) 
		        totalFare = airportExtraFee + 1000;
			break;
		case 842:
			// first 3 km are included in the starting fee
			totalFare=startingFeeTariff1;
			
			if(distanceTravelled>=3000)
				totalFare+=((distanceTravelled-3000)/1000)*perKilometerFeeTariff1;
			break;
		// Rates come from Model.getTariff, and its id overwrites the static tariff. A nonzero flat
		// price replaces the metered sum. Any exception is logged and ends this case.
		case 801:
			Tariff currentTariff;
			try
			{
				currentTariff = Model.getTariff();
				SoftwareTaximeter.tariff = currentTariff.getIdTariff();
				double startFee = currentTariff.getStartFee();
				double kmPrice = currentTariff.getPriceKm();
				double waitHour = currentTariff.getWaitTimeHour();
				double flatPrice = currentTariff.getFlatPrice();
				waitHour /= 3600;
				if(flatPrice!=0)
				{
					totalFare=(float)flatPrice;
					Log.d("CancunTariff",String.format(Locale.UK, "flatPrice: %.2f",flatPrice));
				}
				else
				{
					float fareStart=0,fareKm=0,fareWait=0;
					fareStart = (float)startFee;
					fareKm = (float)(((double)(distanceTravelled/1000))*kmPrice);
					fareWait = (float)(((double)(millisWaiting/1000))*waitHour);
					totalFare=fareStart+fareKm+fareWait;
					Log.d("CancunTariff",String.format(Locale.UK, "startFee: %.2f, kmPrice: %.2f, waitHour: %.2f",startFee,kmPrice,waitHour));
					Log.d("CancunTariff",String.format(Locale.UK, "fare is [%.2f] s:%.2f + km: %.2f + w: %.2f",totalFare,startFee,fareKm,fareWait));
				}
			}
			catch(Exception npE)
			{
				Log.d("SoftwareTaximeter", "Tariff not available");
			}
			break;
		// For tariffs 1 and 2 the first 1.4 km are included in the starting fee; the breaks inside
		// those branches mean only they leave the switch.
		case 830:
			if(tariff==1)
			{
				totalFare=startingFeeTariff1;
				if(distanceTravelled>=1400)
					totalFare+=((distanceTravelled-1400)/1000)*perKilometerFeeTariff1;
				break;
			}
			else if(tariff==2)
			{
				totalFare=startingFeeTariff2;
				if(distanceTravelled>=1400)
					totalFare+=((distanceTravelled-1400)/1000)*perKilometerFeeTariff2;
				break;
			}
			else if(tariff==3)
			{
				long secondsWaiting = millisWaiting/1000;
			}
			// any other tariff falls through to the calculation of company 865
		case 865:
			// Both branches charge 1.5 plus 0.6 per km beyond 1.5 km: 4000 m gives 1.5 + 2.5*0.6 =
			// 3.0.
			if(Model.getMyJobsAtPosition(0)!=null && Model.getMyJobsAtPosition(0).getIdClient()!=0)
			{
				totalFare = 1.5f;
				if(distanceTravelled >= 1500)
					totalFare += ((distanceTravelled-1500)/1000)*0.6f;
			}
			else
			{
				totalFare = 1.5f;
				if(distanceTravelled >= 1500)
					totalFare += ((distanceTravelled-1500)/1000)*0.6f;
			}
			break;
		case 872:
			// only jobs with a known client are charged
			if(Model.getMyJobsAtPosition(0)!=null && Model.getMyJobsAtPosition(0).getIdClient()!=0)
			{
				// 5000 m gives 1.0 + 5*0.6 = 4.0; without a client the result stays 0.
				totalFare = 1.0f + (distanceTravelled/1000)*0.6f;
			}
			break;			
		// Only tariffs 1 and 2 are priced: waiting 600 s at 36 per hour adds 6 to the start and
		// distance parts.
		default:
			if(tariff==1)
			{				
				totalFare=startingFeeTariff1;
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff1;
				totalFare += ((millisWaiting/1000)*perWaitingSecondFeeTariff1);
			}
			else if(tariff==2)
			{				
				totalFare=startingFeeTariff2;				
				totalFare+=(distanceTravelled/1000)*perKilometerFeeTariff2;
				totalFare += ((millisWaiting/1000)*perWaitingSecondFeeTariff2);
			}
		}
				
		Log.d(TAG, "Calculated fare: "+String.valueOf(totalFare));

		return totalFare;
	}
	
	/**
	 * Converts metres to kilometres, so 2500 gives 2.5.
	 */
	public static float getDistanceTravelled()
	{
		return distanceTravelled/(float)1000;
	}
	
	public static float GetFare()
	{
		return fare;
	}
	
	public static int GetTariff()
	{
		return tariff;
	}
	
	/**
	 * Always leaves fixed-fare mode, but changes the tariff only when manual change is enabled; in
	 * that mode setTariff returns early, so startTrip keeps this choice.
	 */
	public static void setTariffManual(int tariffArg)
	{
		useFixedFare=false;
		if(NetCabSettings.getSoftwareTaximeterChangeTariffManual())
			tariff = tariffArg;
	}
	
	public static boolean usingFixedFare()
	{
		return useFixedFare;
	}
	
	/**
	 * Needs both manual change and fixed fare enabled in settings; otherwise the call has no
	 * effect.
	 */
	public static void setFixedFare(float fareArg)
	{
		if(NetCabSettings.getSoftwareTaximeterChangeTariffManual())
		{
			if(NetCabSettings.getSoftwareTaximeterEnableFixedFare())
			{
				useFixedFare=true;
				fare = fareArg;
			}
		}
	}
	
	/**
	 * Picks the tariff from the current hour and weekday unless manual change is enabled. End
	 * hours are made inclusive by stepping back one hour with (end+23)%24: an end of 6 becomes 5,
	 * and an end of 0 becomes 23.
	 */
	private static void setTariff()
	{
		
		int tariff2Start, tariff2End, tariff3Start, tariff3End, currentHour;
		
		if(NetCabSettings.getSoftwareTaximeterChangeTariffManual())
			return;
		
		GregorianCalendar gCalendar = (GregorianCalendar) GregorianCalendar.getInstance();		
		
		if(NetCabSettings.getCompanyId() == 740)
		{
		tariff2Start = (int) NetCabSettings.getSoftwareTaximeterFeeTariff2StartHour();
		tariff2End = (((int) NetCabSettings.getSoftwareTaximeterFeeTariff2EndHour())+23)%24;
		tariff3Start = (int) NetCabSettings.getSoftwareTaximeterFeeTariff3StartHour();
		tariff3End = (((int) NetCabSettings.getSoftwareTaximeterFeeTariff3EndHour())+23)%24;
		
		// A tariff 2 window that passes midnight, such as 22 to 5 after adjustment, matches hours
		// at or after 22 or at or before 5; the tariff 3 window is compared without wrapping.
		currentHour = gCalendar.get(gCalendar.HOUR_OF_DAY);
		
		// Weekdays are compared as Calendar DAY_OF_WEEK numbers, where Sunday is 1. A listed day
		// gives tariff 2, or 3 within the tariff 3 hours when the three-tariff system is on.
		if(NetCabSettings.getSoftwareTaximeterFeeTariff2WholeDayList().contains(String.valueOf(gCalendar.get(gCalendar.DAY_OF_WEEK))))
		{
			if(NetCabSettings.getUseThreeTariffSystem())	//use 3 tariff system
				if(currentHour>= tariff3Start && currentHour <= tariff3End)
					tariff=3;
				else
					tariff=2;
			else
				tariff=2;
		}
		else
			if(tariff2Start<=tariff2End ? (currentHour>=tariff2Start && currentHour<=tariff2End) : (currentHour>=tariff2Start || currentHour<=tariff2End))
				tariff=2;
			else
				if(NetCabSettings.getUseThreeTariffSystem())	//use 3 tariff system
					if(currentHour>= tariff3Start && currentHour <= tariff3End)
						tariff=3;
					else
						tariff=1;
				else
					tariff=1;
		}
		else
		{
		tariff2Start = (int) NetCabSettings.getSoftwareTaximeterFeeTariff2StartHour();
		tariff2End = (int) NetCabSettings.getSoftwareTaximeterFeeTariff2EndHour();
		
		// A negative start or end hour turns off the automatic choice and keeps the previous
		// tariff.
		if(tariff2Start<0 || tariff2End<0)
			return;
		
		currentHour = gCalendar.get(gCalendar.HOUR_OF_DAY);				
		
		// A window from 22 with end 6 becomes 22..5, then 22..29 once 24 is added; an hour of 3 is
		// below 22, so it becomes 27 and falls inside.
		tariff2End+=23;
		tariff2End%=24;
		
		if(tariff2Start>tariff2End)
			tariff2End+=24;
		
		if(tariff2Start>currentHour)
			currentHour+=24;
		
		// A listed weekday gives tariff 2 whatever the hour.
		if(NetCabSettings.getSoftwareTaximeterFeeTariff2WholeDayList().contains(String.valueOf(gCalendar.get(gCalendar.DAY_OF_WEEK))))
		{
			tariff = 2;
		}
		else
			if(currentHour>=tariff2Start && currentHour<=tariff2End)
				tariff=2;
			else
				tariff=1;
		}
	}

}
