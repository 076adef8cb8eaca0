/*
 * Computes a taxi fare in software from GPS updates, either for the vehicle as a whole or for each
 * job with a customer on board. startTrip picks a tariff number from the clock or the backend
 * tariff data, clears the counters and prices the trip once. locationChanged then adds distance or
 * waiting time and recomputes the fare; stopTrip and resumeTrip pause and restart counting, and
 * endTrip turns the totals into a TripRecord sent to the server. Distance, fare, tariff number,
 * zone totals and fixed-fare state are static, so every instance and the static getters share
 * them. Per-job figures are stored through the repository and sent on through ISoftwareTaximeter,
 * and a second per-job set is kept in an in-memory map.
 */
package android.taxi.softwaretaximeter;

import android.content.Context;
import android.location.Location;
import android.taxi.AndroidTaxiActivity;
import android.taxi.Target;
import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;
import android.taxi.db.dao.TariffDataDao;
import android.taxi.db.entity.SoftwareTaximeterTargetData;
import android.taxi.db.entity.TariffData;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.model.Model;
import android.taxi.model.SoftwareTaximeterDataForTarget;
import android.taxi.model.Tariff;
import android.taxi.repository.SoftwareTaximeterDataRepository;
import android.taxi.util.NetCabSettings;
import android.taxi.util.TariffHandler;
import android.util.Log;

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public class SoftwareTaximeter {
	private final float startingFeeTariff1 = NetCabSettings.getSoftwareTaximeterFeeStartingTariff1();
	private final float perKilometerFeeTariff1 = NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff1();
	/**
	 * Settings give the waiting fee per hour; dividing by 3600 gives a per-second rate, so 36 per
	 * hour becomes 0.01 per second, which calculateFare multiplies by whole seconds waited.
	 */
	private final float perWaitingSecondFeeTariff1 = NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff1() / 3600f;

	private final float startingFeeTariff2 = NetCabSettings.getSoftwareTaximeterFeeStartingTariff2();
	private final float perKilometerFeeTariff2 = NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff2();
	private final float perWaitingSecondFeeTariff2 = NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff2() / 3600f;

	private final float startingFeeTariff3 = NetCabSettings.getSoftwareTaximeterFeeStartingTariff3();
	private final float perKilometerFeeTariff3 = NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff3();
	private final float perWaitingSecondFeeTariff3 = NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff3() / 3600f;

	private final float perKilometer2Fee = NetCabSettings.getSoftwareTaximeterFeePerKilometer2();
	/**
	 * Distance in meters up to which company 220 charges the first per-kilometer rate; distance
	 * beyond it is charged at perKilometer2Fee.
	 */
	private final float kilometer2Distance = NetCabSettings.getSoftwareTaximeterKilometer2Distance();
	private final float perSlowSecondFee = NetCabSettings.getSoftwareTaximeterFeeSlowPerHour() / 3600f;
	/**
	 * Turns a percentage increase into a multiplier: a setting of 20 gives (20 + 100) / 100 = 1.2,
	 * applied to the whole tariff 2 fare for company 220.
	 */
	private final float tariff2IncreaseFactor = (NetCabSettings.getSoftwareTaximeterFeeTariff2Increase() + 100) / 100f;

	/**
	 * Gates locationChanged and gpsInactive: distance and waiting time accumulate only while this
	 * is true.
	 */
	private boolean taximeterRunning = false;
	/**
	 * Anchor point for distance. It moves on only once the vehicle is more than 10 m from it, so
	 * short hops add up until together they cross that threshold.
	 */
	private Location lastCalculatedLocation = null;
	/**
	 * Time of the last counted update; zero means the next update sets the baseline instead of
	 * adding waiting time.
	 */
	private long lastLocationMillis = 0;
	/**
	 * Meters counted for the current trip; static, so getDistanceTravelled and the trip records
	 * read the same value from any instance.
	 */
	private static float distanceTravelled = 0;

	/**
	 * Company 808 keeps its distance here instead of in distanceTravelled, split by the
	 * inZandraZone flag at the moment of each counted move.
	 */
	private static float zandraDistanceInZone = 0;
	private static float zandraDistanceOutOfZone = 0;

	/**
	 * Waiting time in milliseconds; the fare formulas divide it by 1000 with long division, so
	 * only whole seconds are charged.
	 */
	private long millisWaiting = 0;
	/**
	 * Whole minutes of waiting, used only by the company 855 formulas.
	 */
	private int minutesWaiting = 0;

	/**
	 * Latest fare, overwritten by each calculateFare call unless useFixedFare is set.
	 */
	private static float fare = 0;

	// Tariff number used in the fare calculation
	private static int tariff = 1;

	/**
	 * Tariffs loaded asynchronously from the database. The list is null or empty until the first
	 * load succeeds, and lookups fall back to a built-in default tariff meanwhile.
	 */
	private static List<TariffData> backendTariffs;
	/**
	 * Tariff chosen by setTariffFromBackend for pricing the whole-vehicle totals.
	 */
	private static TariffData currentTariff;

	private static boolean inZandraZone = false;
	/**
	 * When true, company 808 out-of-zone kilometers are charged twice.
	 */
	private static boolean chargeForComeBack = false;
	private static float airportExtraFee = 0;

	/**
	 * Freezes fare at the value given to setFixedFare; cleared by setTariffManual and endTrip.
	 */
	private static boolean useFixedFare = false;


	private static final String TAG = "SoftwareTaximeter";
	private final Context context;
	private SoftwareTaximeterTargetDataDao taximeterTargetDataDao;
	private TariffDataDao tariffDataDao;
	private final SoftwareTaximeterDataRepository taximeterDataRepository;
	/**
	 * In-memory per-job meter data keyed by target id, filled by
	 * calculateFareForMultipleActiveCustomers and cleared per job by endRideForMultipleCustomers.
	 */
	private static final HashMap<Integer, SoftwareTaximeterDataForTarget> activeTaximeterRides = new HashMap<>();

	private ISoftwareTaximeter softwareTaximeterInterface;

	private Logger logger = null;

	/**
	 * Starts an asynchronous load of backend tariffs at once, so the list can be ready before the
	 * first trip needs it. The repository wraps the same target DAO that deleteAllTargetData uses.
	 */
	public SoftwareTaximeter(Logger logger, Context context, SoftwareTaximeterTargetDataDao taximeterTargetDataDao, TariffDataDao tariffDataDao, ISoftwareTaximeter softwareTaximeterInterface) {
		this.logger = logger;
		log("initialization");
		this.context = context;
		this.taximeterTargetDataDao = taximeterTargetDataDao;
		this.taximeterDataRepository = new SoftwareTaximeterDataRepository(taximeterTargetDataDao, logger);
		this.tariffDataDao = tariffDataDao;
		this.softwareTaximeterInterface = softwareTaximeterInterface;
		setActiveBackendTariffs();
	}

	/**
	 * Builds one debug line with every tariff rate and the current meter state. Exceptions thrown
	 * by logger.debug, including those from a null logger, are swallowed.
	 */
	private void log(String message) {
		String outStr = "SoftwareTaximeter; " + message;

		outStr += "; startingFeeTariff1 " + startingFeeTariff1;
		outStr += "; perKilometerFeeTariff1: " + perKilometerFeeTariff1;
		outStr += "; perWaitingSecondFeeTariff1: " + perWaitingSecondFeeTariff1;

		outStr += "; startingFeeTariff2: " + startingFeeTariff2;
		outStr += "; perKilometerFeeTariff2: " + perKilometerFeeTariff2;
		outStr += "; perWaitingSecondFeeTariff2: " + perWaitingSecondFeeTariff2;

		outStr += "; startingFeeTariff3: " + startingFeeTariff3;
		outStr += "; perKilometerFeeTariff3: " + perKilometerFeeTariff3;
		outStr += "; perWaitingSecondFeeTariff3: " + perWaitingSecondFeeTariff3;

		outStr += "; taximeterRunning: " + taximeterRunning;

		if (lastCalculatedLocation != null)
			outStr += "; lastCalculatedLocation: " + lastCalculatedLocation.getLatitude() + "|" + lastCalculatedLocation.getLongitude();

		outStr += "; lastLocationMillis: " + lastLocationMillis;
		outStr += "; distanceTravelled: " + distanceTravelled;
		outStr += "; millisWaiting: " + millisWaiting;
		outStr += "; fare: " + fare;
		outStr += "; tariff: " + tariff;

		outStr += "; meter state: " + TaxiMeterInterface.getMeterStatus().name();

		try {
			logger.debug(outStr);
		} catch (Exception e) {

		}
	}

	/**
	 * The tariff must be chosen before the counters are reset and the fare computed, because
	 * calculateFare reads the static tariff number. The first run, with zero distance and waiting,
	 * gives the base charge, for example the start fee alone on the default path.
	 */
	public void startTrip() {

		log("startTrip");

		setTariff();

		// With backend tariffs enabled, the list is reloaded and currentTariff is picked from the
		// first job's tariff id.
		if (NetCabSettings.softwareTaximeterShouldUseTariffsFromBackend()) {
			setActiveBackendTariffs();
			setTariffFromBackend();
		}

		distanceTravelled = 0;

		zandraDistanceInZone = 0;
		zandraDistanceOutOfZone = 0;

		chargeForComeBack = false;
		airportExtraFee = 0;

		millisWaiting = 0;
		minutesWaiting = 0;
		// Zero makes the first location update set the time baseline, so time before the trip is
		// not counted as waiting. The distance anchor is not reset here and still holds the last
		// position seen while stopped.
		lastLocationMillis = 0;
		taximeterRunning = true;

		fare = calculateFare();
	}

	/**
	 * Only pauses counting; distance, waiting time and fare are kept, and later updates just move
	 * the distance anchor, so distance driven while stopped is never charged.
	 */
	public void stopTrip() {
		log("stopTrip");

		taximeterRunning = false;
	}

	public void resumeTrip() {
		log("resumeTrip");
		// Resetting the time baseline to now keeps the paused interval out of millisWaiting on the
		// next update.
		lastLocationMillis = System.currentTimeMillis();
		taximeterRunning = true;
	}

	/**
	 * Builds the trip record of the finished trip and sends it to the server.
	 */
	public TripRecord endTrip() {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Calendar cal = GregorianCalendar.getInstance();
		log("endTrip");

		addLog("endTrip, sendTripRecordToServer");
		// The fare, with two decimals and a dot, goes into the amount field and again as the last
		// argument. Distance is truncated to whole meters, and the target id comes from the first
		// job when there is one.
		TripRecord trip = new TripRecord(null, null, null, null, String.format(Locale.ENGLISH, "%.2f", fare),
				null, null, null, dateFormat.format(cal.getTime()), null, Integer.toString((int) distanceTravelled),
				Integer.toString(tariff), null, null, null, null, null, null, null, null, null,
				Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null,
				String.format(Locale.UK, "%.2f", fare));

		TaxiMeterInterface.sendTripRecordToServer(trip);
		// Clears the fixed fare so the next trip is metered again.
		useFixedFare = false;

		return trip;

	}


	private void addLog(String theString) {
		TaxiMeterInterface.log("SoftwareTaximeter; " + theString);
	}


	/**
	 * Builds a trip record of the current trip without sending it to the server.
	 */
	public TripRecord getNewTrip() {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Calendar cal = GregorianCalendar.getInstance();
		log("getNewTrip");

		// Unlike endTrip, the amount field is rounded to whole units (12.46 gives "12"), while the
		// last argument keeps two decimals ("12.46").
		TripRecord trip = new TripRecord(null, null, null, null, String.format(Locale.UK, "%.0f", fare),
				null, null, null, dateFormat.format(cal.getTime()), null, Integer.toString((int) distanceTravelled),
				Integer.toString(tariff), null, null, null, null, null, null, null, null, null,
				Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null,
				String.format(Locale.UK, "%.2f", fare));

		return trip;

	}


	/**
	 * Formats with English grouping and the default fraction digits, for example 1234.5 gives
	 * "1,234.5".
	 */
	public static String engFormat(double number) {
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
		String engNumber = df.format(number);

		return engNumber;
	}

	/**
	 * Without a fix no distance can be measured, so the whole interval since the last counted
	 * update is charged as waiting. The first call after a reset only sets the baseline and adds
	 * zero.
	 */
	public void gpsInactive(long millis) {
		log("gpsInactive");

		if (taximeterRunning) {
			if (lastLocationMillis == 0) {
				lastLocationMillis = millis;
			}

			millisWaiting += millis - lastLocationMillis;
			minutesWaiting = (int) ((millisWaiting / 1000) / (60));

			Log.d(TAG, "No GPS fix");

			lastLocationMillis = millis;

			fare = calculateFare();
		}
	}

	public static void setInZone(boolean theInZone) {
		inZandraZone = theInZone;
	}

	public static boolean inZandraZone() {
		return inZandraZone;
	}

	public static void setChargeForComeBack(boolean theCharge) {
		chargeForComeBack = theCharge;
	}

	public static boolean getChargeForComeBack() {
		return chargeForComeBack;
	}

	/**
	 * Fixed extra charge of 500, added on top of the company 808 fare and of its minimum fare;
	 * startTrip resets it to zero.
	 */
	public static void setAirportExtraFee() {
		airportExtraFee = 500;
	}

	/**
	 * Repeats the company 808 branch of calculateFare on the static totals and writes fare
	 * directly, whatever the company id; it does nothing while a fixed fare is set.
	 */
	public static void recalculateFare() {
		if (useFixedFare) {
			return;
		}

		// Calculate in zone - 200/km
		float zandraZoneFee = (float) (Math.ceil(zandraDistanceInZone / 1000) * 200.0);

		// Calculate out of zone - 60/km
		float zandraOutOfZoneFee = (float) (Math.ceil(zandraDistanceOutOfZone / 1000) * 60.0);

		// Math.ceil charges each started kilometer: 2.3 km in zone gives 3 × 200 = 600, and 4.1 km
		// out of zone gives 5 × 60 = 300, or 600 when the come-back charge doubles it.
		if (chargeForComeBack) {
			fare = zandraZoneFee + 2 * zandraOutOfZoneFee + airportExtraFee;
		} else {
			fare = zandraZoneFee + zandraOutOfZoneFee + airportExtraFee;
		}

		// Minimum fare for the whole trip
		if (((zandraDistanceInZone / 1000) + (zandraDistanceOutOfZone / 1000)) < 5.0 || fare < 1000) {
			// Trips under 5 km in total, or priced below 1000, pay 1000 plus the airport fee. With
			// the figures above (6.4 km, 900) the minimum applies and fare becomes 1000, or 1500
			// with the airport fee; with the come-back charge the 1200 stands.
			fare = 1000 + airportExtraFee;
		}
	}

	/**
	 * The per-job backend calculation runs on every update, even while the meter is stopped, and
	 * runs before the whole-vehicle meter below.
	 */
	public void locationChanged(Location location, long measurementTime) {
		if (NetCabSettings.softwareTaximeterShouldUseTariffsFromBackend()) {
			processLocationChanged(location, measurementTime);
		}

		if (taximeterRunning) {
			if (lastLocationMillis == 0) {
				lastLocationMillis = measurementTime;
			}

			float locationDelta = 0;

			// Until any location has been seen the anchor is null; the first update only sets it,
			// so its delta is zero and it can at most count as waiting.
			if (lastCalculatedLocation != null) {
				locationDelta = location.distanceTo(lastCalculatedLocation);
			} else {
				lastCalculatedLocation = location;
			}

			Log.d(TAG, "Location update: " + locationDelta + "(" + (measurementTime - lastLocationMillis) + ")/s:" + location.getSpeed() * 3.6f + ",a:" + location.getAccuracy() + ",b:" + location.getBearing());

			// Only movements over 10 meters count as distance
			if (locationDelta > 10) {

				// Company 808 splits distance by zone and leaves distanceTravelled untouched, so
				// its trip records and softwareDistance keep the 0 set by startTrip.
				if (NetCabSettings.getCompanyId() == 808) {
					if (inZandraZone) {
						zandraDistanceInZone += locationDelta;
					} else {
						zandraDistanceOutOfZone += locationDelta;
					}
				} else {
					distanceTravelled += locationDelta;
				}

				// Moving resets both the anchor and the time baseline, so driving time is never
				// counted as waiting.
				lastCalculatedLocation = location;

				Log.d(TAG, "Moving");

				lastLocationMillis = measurementTime;
			} else if ((measurementTime - lastLocationMillis) > 2 * 1000) {
				// Waiting after 2 seconds

				millisWaiting += measurementTime - lastLocationMillis;
				// Keeps the whole minutes waited: 3,723,000 ms is 62 minutes and gives 62.
				minutesWaiting = (int) ((millisWaiting / 1000) / (60));

				Log.d(TAG, "Waiting");

				// With one update per second at a standstill, nothing is added 1 s or 2 s after
				// the baseline, because neither is over 2000 ms; the third update adds 3000 ms and
				// moves the baseline.
				lastLocationMillis = measurementTime;
			}

			// Expose the travelled distance to the meter protocol
			ITaksiIPrintProtocol.softwareDistance = distanceTravelled;

			// Recomputed after every update, whether or not anything was counted, so a tariff
			// number changed by setTariffManual takes effect on the next update.
			fare = calculateFare();
		} else {
			// While stopped the anchor follows the vehicle, so distance driven during a pause is
			// not charged after resumeTrip.
			lastCalculatedLocation = location;
		}
	}

	/**
	 * For each job with the customer in the vehicle, its stored record is loaded and updated in
	 * the repository callback. The first update only creates a zero record at the current position
	 * and time; later ones add distance or waiting time, reprice with the job's tariff, then save
	 * and send the record.
	 */
	private void processLocationChanged(Location currentLocation, long measurementTime) {
		for (Target currentTarget : Model.getMyJobs()) {

			if (currentTarget != null && currentTarget.getStatus() == Target.TargetStatus.CUSTOMER_IN_VEHICLE.ordinal()) {

				taximeterDataRepository.getDataForTarget(currentTarget.getIdTargetInt(), calculationDataForThisTarget -> {
					if (calculationDataForThisTarget == null) {
						//First time getting location updates for this target. Store location and create the fare data for it
						SoftwareTaximeterTargetData newDataForTarget = new SoftwareTaximeterTargetData(
								currentTarget.getIdTargetInt(),
								0,
								0,
								0,
								currentLocation.getLatitude(),
								currentLocation.getLongitude(),
								measurementTime);
						saveSoftwareTaximeterDataForTarget(newDataForTarget);
					} else {
						// Distance is truncated to whole meters before it is used.
						float metersMovedSinceLastLocationUpdate = 0;

						if (calculationDataForThisTarget.getLastLocation() != null) {
							//At least one GPS update since fare calculation started
							metersMovedSinceLastLocationUpdate = (int) currentLocation.distanceTo(calculationDataForThisTarget.getLastLocation());
						} else {
							//First location update. Can't calculate anything yet, so store currentLocation as the last location
							calculationDataForThisTarget.setLastLocationLatitude(currentLocation.getLatitude());
							calculationDataForThisTarget.setLastLocationLongitude(currentLocation.getLongitude());
						}

						// In speed mode the GPS speed, converted from m/s to km/h by 3.6, decides:
						// 5 m/s is 18 km/h. Above the configured minimum any distance counts, even
						// under 10 m; otherwise the time since the last calculation counts as
						// waiting.
						if (NetCabSettings.useSpeedForCalculatingSoftwareTaximeterWaitingHourFee()) {
							if (currentLocation.hasSpeed()) {
								if (currentLocation.getSpeed() * 3.6f > NetCabSettings.getMinimumSpeedInKmhToTriggerDistanceFeeCalculationInSoftwareTaximeter()) {
									calculationDataForThisTarget.setMetersTraveled(calculationDataForThisTarget.getMetersTraveled() + (int) metersMovedSinceLastLocationUpdate);
									calculationDataForThisTarget.setLastLocationLatitude(currentLocation.getLatitude());
									calculationDataForThisTarget.setLastLocationLongitude(currentLocation.getLongitude());
								} else {
									calculationDataForThisTarget.setWaitingTimeInMilliseconds(calculationDataForThisTarget.getWaitingTimeInMilliseconds() + (measurementTime - calculationDataForThisTarget.getLastCalculationMilliseconds()));
								}
							} else {
								//No speed in the location, fall back to the distance check
								if (metersMovedSinceLastLocationUpdate > 10) {
									calculationDataForThisTarget.setMetersTraveled(calculationDataForThisTarget.getMetersTraveled() + (int) metersMovedSinceLastLocationUpdate);
									calculationDataForThisTarget.setLastLocationLatitude(currentLocation.getLatitude());
									calculationDataForThisTarget.setLastLocationLongitude(currentLocation.getLongitude());
								} else {
									calculationDataForThisTarget.setWaitingTimeInMilliseconds(calculationDataForThisTarget.getWaitingTimeInMilliseconds() + (measurementTime - calculationDataForThisTarget.getLastCalculationMilliseconds()));
								}
							}
						} else {
							//No checking for speed at all.
							if (metersMovedSinceLastLocationUpdate > 10) {
								calculationDataForThisTarget.setMetersTraveled(calculationDataForThisTarget.getMetersTraveled() + (int) metersMovedSinceLastLocationUpdate);
								calculationDataForThisTarget.setLastLocationLatitude(currentLocation.getLatitude());
								calculationDataForThisTarget.setLastLocationLongitude(currentLocation.getLongitude());
							} else {
								calculationDataForThisTarget.setWaitingTimeInMilliseconds(calculationDataForThisTarget.getWaitingTimeInMilliseconds() + (measurementTime - calculationDataForThisTarget.getLastCalculationMilliseconds()));
							}
						}

						calculateFare(currentTarget, calculationDataForThisTarget);

						// This advances on every update, moving or not, so each stationary
						// interval is added to waiting exactly once; the stored last location, by
						// contrast, advances only on counted movement.
						calculationDataForThisTarget.setLastCalculationMilliseconds(measurementTime);
						// Every update writes the record to the repository and sends it to the
						// server.
						saveSoftwareTaximeterDataForTarget(calculationDataForThisTarget);
					}

				});
			}
		}
	}

	/**
	 * Per-job fare from the job's tariff: start fee, plus kilometers times price, plus whole
	 * waiting seconds times the hourly rate / 3600. For example, 2500 m at 2 per km and 90 s at 36
	 * per hour give start fee + 5 + 0.9. The tariff id is stored with the record.
	 */
	private void calculateFare(Target currentTarget, SoftwareTaximeterTargetData dataForTarget) {
		TariffData tariff = getTariffForTarget(currentTarget.getIdTariff());

		dataForTarget.setTariffId(tariff.getIdTariff());

		float totalFare = (float) tariff.getStartFee();
		totalFare += (dataForTarget.getMetersTraveled() / 1000F) * tariff.getPriceKm();
		totalFare += (float) (dataForTarget.getWaitingTimeInMilliseconds() / 1000) * (tariff.getWaitTimeHour() / 3600.0);

		dataForTarget.setTaxiFare(totalFare);
	}

	/**
	 * Each save both writes locally and sends to the server through the interface given to the
	 * constructor.
	 */
	private void saveSoftwareTaximeterDataForTarget(SoftwareTaximeterTargetData data) {
		taximeterDataRepository.insertData(data);
		softwareTaximeterInterface.sendSoftwareTaximeterTargetDataToServer(data);
	}

	/**
	 * Chooses a formula by company id. In the default, 740 and 855 branches, a tariff number that
	 * the branch does not handle gives a fare of 0.
	 */
	private float calculateFare() {
		// A fixed fare is returned unchanged, so location updates do not overwrite it until
		// setTariffManual or the end of the trip clears the flag.
		if (useFixedFare) {
			return fare;
		}

		float totalFare = 0;
		switch (NetCabSettings.getCompanyId()) {
			case 740:
				if (tariff == 1) {
					totalFare = startingFeeTariff1;
					// Company 740 charges 80 % of the per-kilometer rate: 5000 m at 2 per km adds
					// 5 × 2 × 0.8 = 8.
					totalFare += (distanceTravelled / 1000) * perKilometerFeeTariff1 * 0.8;
					totalFare += (millisWaiting / 1000) * perWaitingSecondFeeTariff1;
				} else if (tariff == 2) {
					totalFare = startingFeeTariff2;
					totalFare += (distanceTravelled / 1000) * perKilometerFeeTariff2 * 0.8;
					totalFare += (millisWaiting / 1000) * perWaitingSecondFeeTariff2;
				} else if (tariff == 3) {
					totalFare = startingFeeTariff3;
					totalFare += (distanceTravelled / 1000) * perKilometerFeeTariff3 * 0.8;
					totalFare += (millisWaiting / 1000) * perWaitingSecondFeeTariff3;
				}
				break;
			case 220:
				// Round distance to 100 meter segments
				float segmentDistance = distanceTravelled - (distanceTravelled % 100);

				float segmentTotalFare = startingFeeTariff1;

				// Two-step rate: with kilometer2Distance at 5000 and 7200 m driven, 5 km go at the
				// first rate and 2.2 km at perKilometer2Fee.
				if (segmentDistance > kilometer2Distance) {
					segmentTotalFare += (kilometer2Distance / 1000) * perKilometerFeeTariff1;
					segmentTotalFare += ((segmentDistance - kilometer2Distance) / 1000) * perKilometer2Fee;
				} else {
					segmentTotalFare += (segmentDistance / 1000) * perKilometerFeeTariff1;
				}

				totalFare = segmentTotalFare + (millisWaiting / 1000) * perWaitingSecondFeeTariff1;

				// The tariff 2 factor scales the whole fare, waiting included; tariff 3 gets no
				// increase.
				if (tariff == 2) {
					totalFare = totalFare * tariff2IncreaseFactor;
				}

				break;
			case 830:
				// The start fee covers the first 1400 m and no waiting is charged, so 3400 m adds
				// 2 km at the per-kilometer rate.
				if (tariff == 1) {
					totalFare = startingFeeTariff1;

					if (distanceTravelled >= 1400) {
						totalFare += ((distanceTravelled - 1400) / 1000) * perKilometerFeeTariff1;
					}

					break;
				} else if (tariff == 2) {
					totalFare = startingFeeTariff2;

					if (distanceTravelled >= 1400) {
						totalFare += ((distanceTravelled - 1400) / 1000) * perKilometerFeeTariff2;
					}

					break;
				} else if (tariff == 3) {
					long slowTariffTime = millisWaiting / 1000;
				}
				// Any other tariff continues with the calculation below
			case 865:
				// A flat 1.5 covers the first 1500 m, then 0.6 per km applies: 2500 m gives 1.5 +
				// 0.6 = 2.1. No waiting is charged.
				if (Model.getMyJobsAtPosition(0) != null && Model.getMyJobsAtPosition(0).getIdClient() != 0) {
					if (distanceTravelled >= 1500) {
						totalFare += ((distanceTravelled - 1500) / 1000) * 0.6f + 1.5f;
					} else {
						totalFare += 1.5f;
					}
				} else {
					if (distanceTravelled >= 1500) {
						totalFare += ((distanceTravelled - 1500) / 1000) * 0.6f + 1.5f;
					} else {
						totalFare += 1.5f;
					}
				}

				break;
			case 640:
				// The start fee covers the first 5000 m; 7000 m adds 2 km at the per-kilometer
				// rate.
				totalFare = startingFeeTariff1;

				if (distanceTravelled >= 5000) {
					totalFare += ((distanceTravelled - 5000) / 1000) * perKilometerFeeTariff1;
				}

				break;
			case 855:
				if (tariff == 1) {
					// Tariff 1 uses 1.5 times the start fee, plus 2.0 when the first job has
					// dispatch type 0, is a manual pickup, or the street-pickup flag is set.
					if (Model.getMyJobsAtPosition(0) != null && (Model.getMyJobsAtPosition(0).getDispatchType() == 0 || Model.getMyJobsAtPosition(0).getManualPickup() || AndroidTaxiActivity.streetPickup)) {
						totalFare = startingFeeTariff1 * 1.5f + 2.0f;
					} else {
						totalFare = startingFeeTariff1 * 1.5f;
					}

					totalFare += (distanceTravelled / 1000) * perKilometerFeeTariff1;

					// Only whole minutes are charged: 150 s of waiting is 2 minutes, billed as 120
					// s.
					long slowTime = minutesWaiting * 60;
					totalFare += slowTime * perWaitingSecondFeeTariff1;
				} else if (tariff == 2) {
					// Tariff 2 uses the plain start fee with the same 2.0 surcharge rule.
					if (Model.getMyJobsAtPosition(0) != null && (Model.getMyJobsAtPosition(0).getDispatchType() == 0 || Model.getMyJobsAtPosition(0).getManualPickup() || AndroidTaxiActivity.streetPickup)) {
						totalFare = startingFeeTariff2 + 2.0f;
					} else {
						totalFare = startingFeeTariff2;
					}

					totalFare += (distanceTravelled / 1000) * perKilometerFeeTariff2;

					long slowTime = minutesWaiting * 60;
					totalFare += slowTime * perWaitingSecondFeeTariff2;
				}
				break;
			// Same figures as recalculateFare, but the result is returned instead of being written
			// to fare.
			case 808:
				// Calculate in zone - 200/km
				float zandraZoneFee = (float) (Math.ceil(zandraDistanceInZone / 1000) * 200.0);

				// Calculate out of zone - 60/km
				float zandraOutOfZoneFee = (float) (Math.ceil(zandraDistanceOutOfZone / 1000) * 60.0);

				if (chargeForComeBack) {
					totalFare = zandraZoneFee + 2 * zandraOutOfZoneFee + airportExtraFee;
				} else {
					totalFare = zandraZoneFee + zandraOutOfZoneFee + airportExtraFee;
				}

				// Minimum fare for the whole trip
				if (((zandraDistanceInZone / 1000) + (zandraDistanceOutOfZone / 1000)) < 5.0 || totalFare < 1000) {
					totalFare = 1000 + airportExtraFee;
				}

				break;
			case 842:
				// The start fee covers the first 3000 m.
				totalFare = startingFeeTariff1;

				if (distanceTravelled >= 3000) {
					totalFare += ((distanceTravelled - 3000) / 1000) * perKilometerFeeTariff1;
				}
				break;
			case 844:
				// A flat 2.0 covers the first 1500 m, then 0.75 per km applies: 3500 m gives 2 +
				// 1.5 = 3.5.
				if (distanceTravelled >= 1500) {
					totalFare += ((distanceTravelled - 1500) / 1000) * 0.75f + 2.0f;
				} else {
					totalFare += 2;
				}

				break;
			case 872:
				// Distance is priced as for company 844, plus waiting at the tariff 1 per-second
				// rate.
				float extraFare = 2;
				if (distanceTravelled >= 1500) {
					extraFare = extraFare + ((distanceTravelled - 1500) / 1000) * 0.75f;
				}

				totalFare = extraFare + (millisWaiting / 1000) * perWaitingSecondFeeTariff1;
				break;
			case 801:
				//Cancun Tariff
				try {
					// Takes its rates from the model's tariff and also overwrites the static
					// tariff number with that tariff's id, which the trip records then show.
					Tariff tariff = Model.getTariff();

					SoftwareTaximeter.tariff = tariff.getIdTariff();

					double startFee = tariff.getStartFee();
					double kmPrice = tariff.getPriceKm();
					double waitHour = tariff.getWaitTimeHour() / 3600.0;

					double flatPrice = tariff.getFlatPrice();
					// A nonzero flat price replaces the metered fare entirely.
					if (flatPrice != 0) {
						totalFare = (float) flatPrice;

						Log.d("CancunTariff", String.format(Locale.UK, "flatPrice: %.2f", flatPrice));
					} else {
						float s = (float) startFee;
						float km = (float) ((distanceTravelled / 1000) * kmPrice);
						float w = (float) (millisWaiting / 1000 * waitHour);

						totalFare = s + km + w;

						Log.d("CancunTariff", String.format(Locale.UK, "startFee: %.2f, kmPrice: %.2f, waitHour: %.2f", startFee, kmPrice, waitHour));
						Log.d("CancunTariff", String.format(Locale.UK, "fare is [%.2f] s:%.2f + km: %.2f + w: %.2f", totalFare, startFee, km, w));
					}
				} catch (Exception e) {
					// Any exception while reading the tariff is caught here, and the method
					// returns whatever totalFare held, 0 if the failure came before it was set.
					Log.d("SoftwareTaximeter", "Tariff not available");
				}

				break;
			default:
				// Tariffs 1 and 2 are priced as start fee plus distance plus whole waiting
				// seconds: 2 km at 1.5 per km and 120 s at 36 per hour add 3 + 1.2.
				if (tariff == 1) {
					totalFare = startingFeeTariff1;
					totalFare += (distanceTravelled / 1000) * perKilometerFeeTariff1;
					totalFare += (millisWaiting / 1000) * perWaitingSecondFeeTariff1;
				} else if (tariff == 2) {
					totalFare = startingFeeTariff2;
					totalFare += (distanceTravelled / 1000) * perKilometerFeeTariff2;
					totalFare += (millisWaiting / 1000) * perWaitingSecondFeeTariff2;
				}
				break;
		}

		Log.d(TAG, "Calculated fare: " + String.valueOf(totalFare));

		return totalFare;
	}

	/**
	 * Prices the whole-vehicle totals with currentTariff, loading it first if unset. Failures are
	 * logged, and the method returns what was summed so far, 0 if the start fee was not read.
	 */
	private float calculateFareWithBackendTariff() {
		float totalFare = 0;
		try {
			if (currentTariff == null) {
				setTariffFromBackend();
			}

			totalFare = (float) currentTariff.getStartFee();

			totalFare += (distanceTravelled / 1000) * currentTariff.getPriceKm();
			totalFare += (float) (millisWaiting / 1000) * (currentTariff.getWaitTimeHour() / 3600.0);
		} catch (Exception e) {
			logger.debug("Failed calculating taxi fare with tariff from backend system!!!", e);
		}
		return totalFare;
	}

	/**
	 * For each job with the customer in the vehicle, a job seen for the first time only gets an
	 * entry holding its tariff, start time and start position; later calls measure from that
	 * entry.
	 */
	private void calculateFareForMultipleActiveCustomers(Location newLocation, long measurementTime) {
		if (Model.getMyJobsCount() > 0) {
			for (int i = 0; i <= Model.getMyJobsCount() - 1; i++) {
				if (Model.getMyJobsAtPosition(i) != null && Model.getMyJobsAtPosition(i).getStatus() == Target.TargetStatus.CUSTOMER_IN_VEHICLE.ordinal()) {
					if (activeTaximeterRides.containsKey(Model.getMyJobsAtPosition(i).getIdTargetInt())) {
						processFareCalculationForTarget(Model.getMyJobsAtPosition(i), newLocation, measurementTime);
					} else {
						SoftwareTaximeterDataForTarget newDataForTarget = new SoftwareTaximeterDataForTarget(getTariffForTarget(Model.getMyJobsAtPosition(i).getIdTariff()),
								measurementTime,
								0,
								0,
								newLocation,
								0);
						activeTaximeterRides.put(Model.getMyJobsAtPosition(i).getIdTargetInt(), newDataForTarget);
					}
				}
			}


		}
	}

	/**
	 * Applies the locationChanged rules per job: moves over 10 m add distance and move the anchor,
	 * otherwise more than 2 s since the anchor time counts as waiting. The fare is then rebuilt
	 * from the accumulated kilometers and whole waiting seconds.
	 */
	private void processFareCalculationForTarget(Target currentTarget, Location newLocation, long measurementTime) {
		float newDistanceMoved = 0;
		SoftwareTaximeterDataForTarget calculationDataForThisTarget = activeTaximeterRides.get(currentTarget.getIdTargetInt());
		if (calculationDataForThisTarget != null) {
			newDistanceMoved = newLocation.distanceTo(calculationDataForThisTarget.lastLocation);

			if (newDistanceMoved > 10) {
				calculationDataForThisTarget.distanceTraveledInMeters += newDistanceMoved;
				// Kilometers are kept alongside meters because the fare formula below uses them
				// directly.
				calculationDataForThisTarget.distanceTraveledInKilometers += (newDistanceMoved / 1000f);
				calculationDataForThisTarget.lastLocation = newLocation;
				calculationDataForThisTarget.lastLocationTimeMilliseconds = measurementTime;
			} else if ((measurementTime - calculationDataForThisTarget.lastLocationTimeMilliseconds) > 2 * 1000) {//Waiting after 2 seconds

				calculationDataForThisTarget.millisecondsWaiting += measurementTime - calculationDataForThisTarget.lastLocationTimeMilliseconds;
				calculationDataForThisTarget.lastLocationTimeMilliseconds = measurementTime;
			}

			// A missing tariff is looked up lazily, falling back to the built-in default when the
			// list has no match.
			if (calculationDataForThisTarget.tariff == null) {
				calculationDataForThisTarget.tariff = getTariffForTarget(currentTarget.getIdTariff());
			}

			float dataFare = (float) calculationDataForThisTarget.tariff.getStartFee();
			dataFare += calculationDataForThisTarget.distanceTraveledInKilometers * calculationDataForThisTarget.tariff.getPriceKm();
			dataFare += (float) (calculationDataForThisTarget.millisecondsWaiting / 1000) * (calculationDataForThisTarget.tariff.getWaitTimeHour() / 3600.0);

			calculationDataForThisTarget.fare = dataFare;
		}

	}

	/**
	 * Returns kilometers; the field holds meters.
	 */
	public static float getDistanceTravelled() {
		return distanceTravelled / 1000;
	}

	public static float GetFare() {
		return fare;
	}

	public static int GetTariff() {
		return tariff;
	}

	/**
	 * Always drops a fixed fare, but changes the tariff number only when manual tariff changes are
	 * enabled.
	 */
	public static void setTariffManual(int theTariff) {
		useFixedFare = false;

		if (NetCabSettings.getSoftwareTaximeterChangeTariffManual()) {
			tariff = theTariff;
		}
	}

	public static boolean usingFixedFare() {
		return useFixedFare;
	}

	/**
	 * Needs both manual tariff changes and fixed fares enabled; otherwise the call is ignored and
	 * metering continues.
	 */
	public static void setFixedFare(float theFare) {
		if (NetCabSettings.getSoftwareTaximeterChangeTariffManual() && NetCabSettings.getSoftwareTaximeterEnableFixedFare()) {
			useFixedFare = true;
			fare = theFare;
		}
	}

	/**
	 * Chooses tariff 1, 2 or 3 from the current hour and day. In manual mode the previous number
	 * is kept. Days in the whole-day list are matched against Calendar.DAY_OF_WEEK as a string,
	 * where 1 is Sunday.
	 */
	private static void setTariff() {
		if (NetCabSettings.getSoftwareTaximeterChangeTariffManual()) {
			// No calculation of time. Tariff is changed manually
			return;
		}

		GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();

		if (NetCabSettings.getCompanyId() == 740) {

			// A start of 22 with an end of 6 makes tariffTwoEnd 5, so hours 22 to 5 inclusive,
			// that is 22:00 to 05:59, get tariff 2; an end of 0 becomes 23.
			int tariffTwoStart = (int) NetCabSettings.getSoftwareTaximeterFeeTariff2StartHour();
			// The end hours are made exclusive the same way. A tariff 2 window that crosses
			// midnight (start after end) matches from its start to midnight and from midnight to its
			// end; the tariff 3 range gets no midnight shift.
			int tariffTwoEnd = ((int) NetCabSettings.getSoftwareTaximeterFeeTariff2EndHour() + 23) % 24;
			int tariffThreeStart = (int) NetCabSettings.getSoftwareTaximeterFeeTariff3StartHour();
			int tariffThreeEnd = ((int) NetCabSettings.getSoftwareTaximeterFeeTariff3EndHour() + 23) % 24;

			int currentHour = cal.get(Calendar.HOUR_OF_DAY);

			// On whole-day days, tariff 3 still takes precedence inside its hours when the
			// three-tariff system is on.
			if (NetCabSettings.getSoftwareTaximeterFeeTariff2WholeDayList().contains(String.valueOf(cal.get(Calendar.DAY_OF_WEEK)))) {

				// Is Tariff 3 enabled at the company
				if (NetCabSettings.getUseThreeTariffSystem()) {

					if (currentHour >= tariffThreeStart && currentHour <= tariffThreeEnd) {
						tariff = 3;
					} else {
						tariff = 2;
					}
				} else {
					tariff = 2;
				}
			} else if (tariffTwoStart <= tariffTwoEnd ? (currentHour >= tariffTwoStart && currentHour <= tariffTwoEnd) : (currentHour >= tariffTwoStart || currentHour <= tariffTwoEnd)) {
				tariff = 2;
			} else if (NetCabSettings.getUseThreeTariffSystem() && currentHour >= tariffThreeStart && currentHour <= tariffThreeEnd) {
				tariff = 3;
			} else {
				tariff = 1;
			}

		} else {

			int tariffTwoStart = (int) NetCabSettings.getSoftwareTaximeterFeeTariff2StartHour();
			int tariffTwoEnd = (int) NetCabSettings.getSoftwareTaximeterFeeTariff2EndHour();

			// Night tariff has not been set
			if (tariffTwoStart < 0 || tariffTwoEnd < 0) {
				// Returning here leaves the previous tariff number in place.
				return;
			}

			// The end becomes exclusive, and both the end and the current hour are shifted by 24
			// so a window crossing midnight compares linearly: 22 to 6 becomes 22 to 29, 03:00
			// becomes 27 and matches, and 12:00 becomes 36 and does not.
			tariffTwoEnd = ((tariffTwoEnd + 23) % 24);

			int currentHour = cal.get(Calendar.HOUR_OF_DAY);

			if (tariffTwoStart > tariffTwoEnd) {
				tariffTwoEnd += 24;
			}

			if (tariffTwoStart > currentHour) {
				currentHour += 24;
			}

			if (NetCabSettings.getSoftwareTaximeterFeeTariff2WholeDayList().contains(String.valueOf(cal.get(Calendar.DAY_OF_WEEK)))) {
				tariff = 2;
			} else if ((currentHour >= tariffTwoStart) && (currentHour <= tariffTwoEnd)) {
				tariff = 2;
			} else {
				tariff = 1;
			}
		}
	}

	/**
	 * Picks currentTariff in order: the first job's tariff if the list has it, else the list's
	 * default, else a built-in default. A reload is requested when the list is empty, but it runs
	 * on the io scheduler, so the check below can still find the list empty and use the built-in
	 * default.
	 */
	private void setTariffFromBackend() {

		if (backendTariffs == null || backendTariffs.size() == 0) {
			setActiveBackendTariffs();
		}

		if (backendTariffs == null || backendTariffs.size() <= 0) {
			currentTariff = new TariffData(0, "Default", 1, 1, 1, true);
			return;
		}

		if (Model.getMyJobsAtPosition(0) != null) {
			Target currentTarget = Model.getMyJobsAtPosition(0);

			TariffData tariffFromTarget = TariffHandler.GetTariffByIdFromList(backendTariffs, currentTarget.getIdTariff());
			if (tariffFromTarget != null) {
				currentTariff = tariffFromTarget;
				return;
			}
		}

		currentTariff = TariffHandler.GetDefaultTariffFromList(backendTariffs);
		if (currentTariff == null) {
			currentTariff = new TariffData(0, "Default", 1, 1, 1, true);
		}

	}

	/**
	 * Same lookup for one tariff id, without the list-default step; a new built-in default object
	 * is returned when there is no match.
	 */
	private TariffData getTariffForTarget(int idTariff) {
		if (backendTariffs == null || backendTariffs.size() == 0) {
			setActiveBackendTariffs();
		}

		if (backendTariffs != null && backendTariffs.size() > 0) {
			TariffData tariffFromTarget = TariffHandler.GetTariffByIdFromList(backendTariffs, idTariff);
			if (tariffFromTarget != null) {
				return tariffFromTarget;
			}
		}

		return new TariffData(0, "Default", 1, 1, 1, true);
	}

	/**
	 * Replaces the static list when the query succeeds; on error the old list stays and the
	 * failure is logged. Nothing waits for the result.
	 */
	private void setActiveBackendTariffs() {
		if (tariffDataDao != null) {
			tariffDataDao.getAllTariffs().subscribeOn(Schedulers.io()).subscribe(new SingleObserver<List<TariffData>>() {
				@Override
				public void onSubscribe(Disposable d) {
				}


				@Override
				public void onSuccess(List<TariffData> tariffDataList) {
					backendTariffs = tariffDataList;
				}

				@Override
				public void onError(Throwable e) {
					logger.error("Failed retrieving Tariff data from database", e);
				}
			});
		}
	}

	/**
	 * Returns null when the job has no entry yet.
	 */
	public static SoftwareTaximeterDataForTarget getTaximeterDataForTarget(int idTarget) {
		return activeTaximeterRides.get(idTarget);
	}

	/**
	 * Drops a job's in-memory data; removing an absent id changes nothing.
	 */
	public static void endRideForMultipleCustomers(int idTarget) {
		if (!activeTaximeterRides.isEmpty()) {
			activeTaximeterRides.remove(idTarget);
		}
	}

	/**
	 * Clears every stored per-job record asynchronously. The outcome is only logged, and the
	 * in-memory map is left as it is.
	 */
	public void deleteAllTargetData() {
		if (taximeterTargetDataDao != null) {
			taximeterTargetDataDao.deleteAll().subscribeOn(Schedulers.io()).subscribe(new CompletableObserver() {
				@Override
				public void onSubscribe(Disposable d) {

				}

				@Override
				public void onComplete() {
					logger.debug("Deleted all taximeter data from database");
				}

				@Override
				public void onError(Throwable e) {
					logger.error("Failed deleting taximeter data from database", e);
				}
			});
		}
	}
}
