/*
 * Holds the driver app's shared state in static fields and turns the server's text messages into
 * changes to that state. messageReceived splits each incoming batch on '*' and checks every
 * fragment for tags such as $Y, $LI, $BS or $J. It then hands the fragment to the job, auction,
 * driver-alarm, stand, dispatching or fiscal setters, which report back through three listener
 * interfaces. messageReceived drops all input until the activity listener is set, and it calls the
 * service listener without a null check, so both must be registered before messages arrive. Open
 * auctions expire through a one-second Handler loop, and a separate Timer counts elapsed
 * milliseconds.
 */
package android.taxi.model;

import android.app.Service;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.taxi.Target;
import android.taxi.db.entity.TariffData;
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.IssuerDetails;
import android.taxi.fiscal.Product;
import android.taxi.fiscal.TaxRate;
import android.taxi.protocol.DriverCommunicationProtocol;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.taxilibrary.Stand;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Model {

    /**
     * Type codes for startDispatchingRoutine; when ACTION_SOS_OFF is passed there, the listener
     * receives an empty target id.
     */
    public static final int ACTION_SOS_ON           = 0;
    public static final int ACTION_SOS_OFF          = 1;
    public static final int DISPATCHING_HANDLE_CALL = 0;
    public static final int DISPATCHING_MANUAL_JOB  = 1;
    public static final int DISPATCHING_EDIT_JOB    = 2;
    /**
     * Job time-event codes read by hasJobTimeEventHappened and set by setJobsTimeEvent;
     * JOB_OVERDUE has no flag in either method, so it always reads false and setting it has no
     * effect.
     */
    public static final int JOB_GREEN               = 0;
    public static final int JOB_RED                 = 1;
    public static final int JOB_OVERDUE             = 2;
    /**
     * Voice channel bit flags, each a distinct power of two so several can be held at once in
     * voicePriority; canSpeak ranks them GSM first, then SOS, then SIP, then IMR.
     */
    public static final int VOICE_PRIORITY_GSM      = 1;
    public static final int VOICE_PRIORITY_SOS      = 2;
    public static final int VOICE_PRIORITY_SIP      = 4;
    public static final int VOICE_PRIORITY_IMR      = 8;
    /**
     * Set from the zone info response and then reduced to one entry per zone name before the
     * service is told.
     */
    public static List<ZoneStatus> ZoneInfoList;
    public static int LastDriverRequestedState = 0;
    public static LastOrdersArrayAdapter            lastOrdersArray;
    public static String[]                          predefinedSms;
    /**
     * Open auctions, at most one per id; addAuction fills the list and auctionRunnable drops
     * entries after 15000 ms.
     */
    public static List<Auction>                     auctions                   = new ArrayList<>();
    public static ArrayList<Integer>                _allDispatchTimes          = null;
    public static int[]                             auctionTime                = {0, 1, 2, 3, 4, 5, 7, 10, 15, 20, 60};
    public static boolean                           IMRSOSActive               = false;
    private static FuelType[]                       fuelTypes                  = {};
    /**
     * Mute flag for IMR
     */
    public static boolean                           imrMuted                   = false;
    /**
     * Mute flag for SIP
     */
    public static boolean                           sipMuted                   = false;
    public static String                            fiscalUnlockPassword       = "";
    public static boolean                           invoiceDialogOpenedWithPassword = false;
    public static ArrayList<String>                 UnreadMessages = new ArrayList<String>();
    /**
     * Callback targets set by the three initialize methods; _listenerMCC is checked for null at
     * most call sites, while _listenerService is called unchecked inside messageReceived.
     */
    private static ModelInterface                   _listener;
    private static ModelMobileCallCenterInterface   _listenerMCC;
    private static ModelInterfaceService            _listenerService;
    /**
     * Starts as Slave; only setMaster and the dispatching routines change it.
     */
    private static UnitState                        unitState        = UnitState.Slave;
    private static final Logger _log = LoggerFactory.getLogger(Model.class);
    private static DriverState dState = DriverState.Unavailable;
    private static DriverRequestedState dRequestedState = DriverRequestedState.Active;
    private static UpdateState                      uState     = UpdateState.Current;
    private static ConnectionState                  connectionState = ConnectionState.Disconnected;
    private static String              unitId           = "";
    private static String              masterId         = "";
    private static boolean             panicMode        = false;
    /**
     * IMEI of the phone / tablet which is connected to this car
     */
    public static String              imei             = "";

    public static String              unitIdFiscalLogin = "";
    public static String              iPayGatewayCode = "";

    private static int                 systemActiveUnits                   = -1;
    private static List<String>        zoneNames                 = new ArrayList<String>();
    public static boolean                           releaseAnnouncedZone	= false;
    private static List<Target>        scheduledJobs             = new ArrayList<Target>();
    private static List<Target>                     myJobs                     = new ArrayList<Target>();
    public static List<Driver>          drivers          = new ArrayList<Driver>();
    /**
     * A Handler built with no arguments binds to the Looper of the thread that first loads Model,
     * and the expiry loop runs there.
     */
    private static Handler auctionHandler = new Handler();
    private static final long AUCTION_CHECK_TIME = 1000;
    /**
     * Runs once a second while auctions are open. Each run removes at most one auction older than
     * 15000 ms and then reschedules itself. When nothing has expired, it reschedules only if
     * auctions remain, so the loop stops once the list is empty. With multiple customers per
     * vehicle enabled, a run does nothing and does not reschedule.
     */
    private static Runnable auctionRunnable = new Runnable() {
        @Override
        public void run() {
            if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                _log.debug("Auction life check.");
                for (Auction auction : auctions) {
                    // Age is counted from getTimeStarted, so an auction started 16000 ms ago is
                    // removed on this run, and one started 14000 ms ago waits for a later run.
                    long now = new java.util.Date(System.currentTimeMillis()).getTime();
                    if (now - auction.getTimeStarted() > 15000) {
                        // Returning right after the removal keeps the loop from walking a list
                        // that has just changed; any other expired auction is handled one second
                        // later.
                        removeAuction(auction.getId());

                        auctionHandler.removeCallbacks(auctionRunnable);
                        auctionHandler.postDelayed(auctionRunnable, AUCTION_CHECK_TIME);
                        return;
                    }
                }
                // Clearing pending posts before posting again keeps a single scheduled run at a
                // time.
                auctionHandler.removeCallbacks(auctionRunnable);
                if (auctions.size() > 0) {
                    auctionHandler.postDelayed(auctionRunnable, AUCTION_CHECK_TIME);
                }
            }
        }
    };
    /**
     * Elapsed-time counter driven by startTimerAsc: time grows by 1000 each second and is set back
     * to 0 by stopTimer.
     */
    private static Timer              timerAsc = null;
    private static long               time     = 0;
    /**
     * -1 means no job receipt time is stored; the setter and getter below fill it only from that
     * value.
     */
    private static long targetReceivedAt      = -1L;
    /**
     * A one-message slot: setMessage fills the text and raises the flag, and getMessage hands the
     * text out once and clears both.
     */
    private static boolean messagePending = false;
    private static String              message;
    private static boolean greenJobPending = false;
    private static boolean redJobPending = false;
    /**
     * Starts with only the IMR bit set, so at first only IMR may speak.
     */
    private static int voicePriority = VOICE_PRIORITY_IMR;
    private static Tariff             tarif    = null;
    private static FiscalRegister     fiscalRegister = null;
    private static IssuerDetails      issuerDetails = null;
    private static ArrayList<Product> productList = null;
    private static ArrayList<TaxRate> taxRateList = null;
    private static long               fiscalLocalServerTimeDiffMillis = 0;

    private static Target target;

    /**
     * Registers the activity as the ModelInterface listener; a class that does not implement it
     * fails here with a ClassCastException that names the activity, instead of failing at the
     * first callback.
     */
    public static void initialize(AppCompatActivity appCompatActivity)
    {
        try {
            _listener =  (ModelInterface)appCompatActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(appCompatActivity.toString()
                    + " must implement ModelInterface");
        }
    }


    public static void initializeMobileCallCenter(Fragment fragment)
    {
        try {
            _listenerMCC =  (ModelMobileCallCenterInterface)fragment;
        } catch (ClassCastException e) {
            // The rethrown exception carries the text of the original cast error followed by the
            // required interface name.
            throw new ClassCastException(e.toString()
                    + " must implement ModelMobileCallCenterInterface");
        }
    }

    public static void initializeServiceConn(Service service)
    {
        try {
            _listenerService =  (ModelInterfaceService)service;
        } catch (ClassCastException e) {
            throw new ClassCastException(e.toString()
                    + " must implement ModelInterfaceService");
        }
    }

    /**
     * Stays -1 until a $J system state message reports the active unit count.
     */
    public static int getSystemActiveUnits()
    {
        return systemActiveUnits;
    }


    /**
     * Rebuilds the list from '||'-separated entries, keeping only the part before the first '&&'
     * and dropping repeated names while keeping first-seen order. For "A&&1||B&&2||A&&3" the list
     * becomes A, B.
     */
    public static void setZoneNames(String zoneInfo)
    {
        boolean alreadyInList = false;
        zoneNames.clear();
        String[] zones = zoneInfo.split("\\|\\|");
        for (String zoneName : zones)
        {
            // split zone entry, the first element is the zone name
            String[] elm = zoneName.split("&&");

            // if zone is already in list skip adding
            alreadyInList = false;

            for (String currentZone : zoneNames)
            {
                if (currentZone.equals(elm[0])) {
                        alreadyInList = true;
                        break;
                }
            }
            if (!alreadyInList)  zoneNames.add(elm[0]);

        }
    }


    public static List<String> getZoneNames() {
        return zoneNames;
    }



    /**
     * Update scheduledJobs: flush and refresh from server response
     *
     * @param  update
     *     A list with new jobs
     *
     * @return void
	 */
	private static void updateScheduledJobs(List<Target> update)
	{
		//flush and refresh from server response
		Target scheduledJob, updateJob;
		int    i, ii;

        // Each new job takes the played-alarm count of the old job with the same id, or 0 when
        // there is none, so an alarm already played is not counted again after a refresh; the old
        // list is then replaced whole.
        for (i=0; i<update.size(); i++)
        {
            updateJob = update.get(i);
            updateJob.setPlayedAlarms(0);
            for (ii=0; ii<scheduledJobs.size(); ii++)
            {
                scheduledJob = scheduledJobs.get(ii);
                if(scheduledJob.getIdTarget().equals(updateJob.getIdTarget()))
                {
                    updateJob.setPlayedAlarms(scheduledJob.getPlayedAlarms());
                    break;
                }
            }
        }

		scheduledJobs = update;
	}


	/**
	 * Provide the list of scheduled jobs. Thread safe.
     *
     * @return
     *     the scheduled jobs list
	 */
	public synchronized static List<Target> getScheduledJobs()
	{
		return scheduledJobs;
	}


    /**
     * Get a specific scheduled job.
     * In case of a null list returns null.
     *
     * @param  location
     *     Where to get the job from scheduledJobs
     *
     * @return
     *     The job found or null
     */
    public synchronized static Target getScheduledJobsAtPosition(int location)
    {
        try
        {
            return scheduledJobs.get(location);
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }


    /**
     * The count of the scheduled jobs.
     *
     * @return
     *     The count
     */
    public static int getScheduledJobsCount()
    {
        synchronized (scheduledJobs)
        {
            return (scheduledJobs != null) ? scheduledJobs.size() : 0;
        }
    }


    /**
     * Adds an job to the list with own jobs
     *
     * @param      job
     *     Job to add
     *
     * @return
     *     void
     */
    public static void addMyJob(Target job, int myJobIndex)
    {
        // A non-negative index overwrites that slot directly and returns before the listener is
        // told; insertJobs uses this to fill its placeholder slots without a notification per job.
        if(myJobIndex != -1)
        {
            myJobs.set(myJobIndex, job);

            return;
        }

        // Otherwise a job with the same id is replaced in place and keeps its played-alarm count,
        // and only an unknown id is appended; both cases notify the activity listener, so it must
        // be registered.
        boolean addJob = true;

        if (myJobs.size() > 0) {
            for (int i = 0; i < myJobs.size(); i++)
            {
                Target listJob = myJobs.get(i);

                if (listJob.getIdTarget().equals(job.getIdTarget())) {
                    job.setPlayedAlarms(listJob.getPlayedAlarms());

                    myJobs.set(i, job);

                    addJob = false;

                    break;
                }
            }
        }

        if(addJob)
        {
            myJobs.add(job);
        }

        _listener.onJobListUpdated();
    }


    /**
     * Tries to delete an job from the list with own jobs
     *
     * @param      idTarget
     *     idTarget of job to delete
     *
     * @return
     *     void
     */
    private static void deleteMyJob(String idTarget)
    {
        // With two or more jobs, only the job with the matching id is removed, and an unknown id
        // changes nothing. With one job or none, the list is replaced by an empty one whatever id
        // is given, and the receipt time is reset.
        if (myJobs.size() > 1)
        {
            for (int i=0; i<myJobs.size(); i++)
            {
                Target myJob = myJobs.get(i);

                if (myJob.getIdTarget().equals(idTarget))
                {
                    myJobs.remove(i);

                    if (myJobs.size() < 1)
                    {
                        resetTargetReceivedAtTime();
                    }

                    return;
                }
            }
        }
        else
        {
            myJobs = new ArrayList<Target>();
            resetTargetReceivedAtTime();
        }
    }


    /**
     * Get a specific own job.
     * In case of error (bad position, empty list) return null.
     *
     * @param  location
     *     Where to get the job from myJobs
     *
     * @return
     *     The job found or null
     */
    public static Target getMyJobsAtPosition(int location)
    {
        Target targetFound = null;

        if (getMyJobsCount() == 0) return targetFound;

        // An out-of-range position returns null instead of throwing, because both lookup errors
        // are caught and ignored.
        try
        {
            targetFound = myJobs.get(location);
        }
        catch (NullPointerException e)
        {
        }
        catch (IndexOutOfBoundsException e)
        {
        }

        return targetFound;
    }


    /**
     * Checks if job with idTarget exists in the myJobs list.
     *
     * @param  idTarget
     *     The idTarget to check in the list
     *
     * @return
     *     The job if exists, null otherwise
     */
    public static Target myJobWithIdExists(String idTarget)
    {
        Target targetFound = null;

        // Returns the first job with that id, or null when there is none; the job object itself
        // comes back, so callers can use it directly.
        if(getMyJobsCount() == 0) return targetFound;

        for (Target job : myJobs)
        {

            if (job.getIdTarget().equals(idTarget))
            {
                targetFound = job;
                break;
            }

        }

        return targetFound;
    }


    /**
     * The count of the jobs.
     *
     * @return
     *     The count
     */
    public static int getMyJobsCount()
    {
        // Counts a null list as 0, so callers need no null check.
        return (myJobs != null) ? myJobs.size() : 0;
    }


    /**
     * Provide the list of all jobs.
     * @return
     *     the myJobs list
     */
    public static List<Target> getMyJobs()
    {
        return myJobs;
    }


    /**
     * Update driverList: flush and refresh from server response
     *
     * @param  list
     *     The driver list string received from the server
     *
     * @return void
     */
    public static synchronized void updateDriverList(String list)
    {
        // Entries are separated by '||', and each must have at least six '&&' fields: 0 is the
        // unit id, 3 is availability, where only "1" means available, 4 is a number, and 1, 2 and
        // 5 are passed as text. A '-' in field 0 or 4 becomes -1. For example, "7&&a&&b&&1&&-&&c"
        // gives unit 7, available, with -1 in the second number.
        String[] split = null;
        String[] elem = null;
        List<Driver> update = new ArrayList<Driver>();
        split = list.split("\\|\\|");

        for (String anEle: split)
        {
            elem = anEle.split("&&");

            boolean availability = false;
            if (elem[3].equals("1")) {
                availability = true;
            }

            Driver newDriver = new Driver(
                    elem[1],
                    elem[2],
                    elem[0].equals("-") ? -1 : Integer.parseInt(elem[0]), 
                    availability,
                    elem[5],
                    elem[4].equals("-") ? -1 : Integer.parseInt(elem[4]));
                update.add(newDriver);
        }

        // Alarm flags survive the refresh by matching unit ids against the old list before that
        // list is replaced; a driver missing from the old list keeps the alarm value that Driver
        // starts with.
        for (Driver updateDriver : update)
        {
            for (Driver driverInMemory : drivers)
            {
                if(driverInMemory.getUnitId() == updateDriver.getUnitId())
                {
                    updateDriver.setAlarm(driverInMemory.getAlarm());
                }
            }
        }

        drivers = update;
    }

    /**
     * Marks each known driver whose unit id is in the '||'-separated list as alarmed and clears
     * all others; ids with no matching driver are ignored. A non-number throws
     * NumberFormatException back to the $BP handler.
     */
    private static void addDriverAlarm(String list)
    {
        String[] split = null;

        split = list.split("\\|\\|");

        // Every id is parsed before any alarm changes, so a bad list leaves the alarms as they are.
        for (String anEle: split)
        {
            Integer.parseInt(anEle);
        }

        // Clearing first makes the incoming list a full replacement of the alarms instead of an
        // addition to them.
        clearDriverAlarm();

        for (String anEle: split)
        {
            for (Driver currentDriver : drivers)
            {
                if (currentDriver.getUnitId() == Integer.parseInt(anEle)) {
                    currentDriver.setAlarm(true);
                    break;
                }
            }
        }
    }


    private static void clearDriverAlarm()
    {
        for (Driver currentDriver : drivers)
        {
            if (currentDriver.getAlarm()) currentDriver.setAlarm(false);
        }
    }


    /**
     * Ignores an auction whose id is already listed. Adding the first auction starts the expiry
     * loop, because auctionRunnable stops itself when the list empties. The activity listener
     * hears of each auction that is actually added.
     */
    private static void addAuction(Auction auction) {
        //check if auction is already added to the list
        for(Auction a: auctions) {
            _log.debug("addAuction auction list contains " + a.getId());
            if(a.getId() == auction.getId()) {
                return;
            }
        }
        _log.info("Added auction " + auction.getId());
        auctions.add(auction);
        if(auctions.size() == 1) {
            auctionHandler.removeCallbacks(auctionRunnable);
            auctionHandler.postDelayed(auctionRunnable, AUCTION_CHECK_TIME);
        }
        _listener.newAuctionPending();
    }


    /**
     * Removes the auction with that id, tells the listener, and stops the expiry loop when none
     * remain. Returning right after remove ends the for-each before it touches the changed list;
     * an unknown id only logs.
     */
    public static void removeAuction(long auction_id) {
        _log.info("Removing auction with id" + auction_id);
        try {
            for(Auction a: auctions) {
                if(a.getId() == auction_id) {
                    _log.info("Removed auction " + a.getId());
                    auctions.remove(a);
                    _listener.auctionRemoved(auction_id);
                    if(auctions.size() == 0) {
                        auctionHandler.removeCallbacks(auctionRunnable);
                    }
                    return;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            _log.error("removeAuction exception", e);
        }
    }


    /**
     * Linear search by id that returns null when the auction is absent or the search throws.
     */
    public static Auction getAuction(long auction_id) {
        _log.info("Getting auction with id" + auction_id);
        try {
            for(Auction a: auctions) {
                if(a.getId() == auction_id) {
                    _log.info("Got auction " + a.getId());
                    return a;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            _log.error("getAuction exception", e);
        }
        return null;
    }

    /**
     * handles auction message from mobile call center. Supports message variants with different numbers of fields.
     *
     * @param auctionData
     */
    private static void handleAuctionMessage(String[] auctionData)
    {
        // Fields 0 to 8 are always used, and field 8 is parsed as the long id. Each extra field up
        // to 14 adds one constructor argument, with 10 and 11 parsed as ints. Fewer than 9 fields,
        // or a non-numeric value in a parsed field, throws to the $LI handler, which logs and
        // drops the auction. More than 14 fields take the last branch, which reads up to field 14
        // and ignores the rest.
        if (auctionData.length == 9)
        {
            // Optional values that are missing are filled with null, -1 or an empty string,
            // depending on their position.
            addAuction(new Auction(auctionData[0], auctionData[5], auctionData[6], auctionData[7], auctionData[2], auctionData[1],
                                    Long.parseLong(auctionData[8]), null, -1, -1, ""));
        }
        else if (auctionData.length == 10)
        {
            addAuction(new Auction(auctionData[0], auctionData[5], auctionData[6], auctionData[7], auctionData[2], auctionData[1], 
                                    Long.parseLong(auctionData[8]), auctionData[9], -1, -1, ""));
        }
        else if (auctionData.length == 11)
        {
            addAuction(new Auction(auctionData[0], auctionData[5], auctionData[6], auctionData[7], auctionData[2], auctionData[1], 
                                    Long.parseLong(auctionData[8]), auctionData[9], Integer.parseInt(auctionData[10]), -1, ""));
        }
        else if (auctionData.length == 12)
        {
            addAuction(new Auction(auctionData[0], auctionData[5], auctionData[6], auctionData[7], auctionData[2], auctionData[1], 
                                    Long.parseLong(auctionData[8]), auctionData[9], Integer.parseInt(auctionData[10]), Integer.parseInt(auctionData[11]), "")); 
        }
        else if (auctionData.length == 13)
        {
            addAuction(new Auction(auctionData[0], auctionData[5], auctionData[6], auctionData[7], auctionData[2], auctionData[1], 
                                    Long.parseLong(auctionData[8]), auctionData[9], Integer.parseInt(auctionData[10]), Integer.parseInt(auctionData[11]), auctionData[12])); 
        }
        else if (auctionData.length == 14)
        {
            addAuction(new Auction(auctionData[0], auctionData[5], auctionData[6], auctionData[7], auctionData[2], auctionData[1], 
                                    Long.parseLong(auctionData[8]), auctionData[9], Integer.parseInt(auctionData[10]), Integer.parseInt(auctionData[11]), auctionData[12], auctionData[13])); 
        }
        else
        {
            addAuction(new Auction(auctionData[0], auctionData[5], auctionData[6], auctionData[7], auctionData[2], auctionData[1], 
                                    Long.parseLong(auctionData[8]), auctionData[9], Integer.parseInt(auctionData[10]), Integer.parseInt(auctionData[11]), auctionData[12], auctionData[13], auctionData[14])); 
        }
    }


    public static void setAllDispatchTimes(ArrayList<Integer> allDispatchTimes) {
        _allDispatchTimes = allDispatchTimes;
    }


    /**
     * Does nothing while a timer already runs, so repeated calls never stack counters; the task
     * adds 1000 to time every second on the Timer's own thread, starting at once.
     */
    public static void startTimerAsc()
    {
        if (timerAsc == null)
        {
            timerAsc = new Timer();
            timerAsc.schedule(new TimerTask() {
                @Override
                public void run() {
                    time += 1000;
                }
            }, 0, 1000);
        }
    }


    /**
     * Cancels the timer and sets time to 0, so a later startTimerAsc counts from 0 again.
     */
    public static void stopTimer()
    {
        if(timerAsc != null)
        {
            timerAsc.cancel();
            timerAsc = null;
            time = 0;
        }
    }


    public static long getTime() {
        return time;
    }


    /**
     * Stores only the first receipt time: later calls keep it until resetTargetReceivedAtTime puts
     * -1 back.
     */
    public static void setTargetReceivedAtTime()
    {
        if(targetReceivedAt < 0)
        {
            targetReceivedAt = System.currentTimeMillis();

        }
    }


    /**
     * When no time is stored, the current time is stored and returned, so reading the value can
     * also start the clock.
     */
    public static long getTargetReceivedAtTime()
    {
        if(targetReceivedAt == -1)
        {
            targetReceivedAt = System.currentTimeMillis();
        }
        return targetReceivedAt;

    }


    public static void resetTargetReceivedAtTime()
    {
        targetReceivedAt = -1;
    }


    public static boolean getMessagePending()
    {
        return messagePending;

    }


    /**
     * Returns the pending text once, then clears both the text and the flag; a second call returns
     * null.
     */
    public static String getMessage()
    {
        Log.d("Model", "getMessage()");

        messagePending = false;
        String message_ = message;
        message = null;
        return message_;

    }


    /**
     * @param msg
     */
    public static void setMessage(String msg)
    {
        Log.d("Model", "setMessage(" + msg + ")");

        message = msg;
        messagePending = true;

    }


    //------------------------------------------------------
    // Driver State
    //------------------------------------------------------
    public static DriverState getDriverState(){
        return dState;
    }


    /**
     * @param state
     */
    public static void setDriverState(DriverState state)
    {
        // Only a real change notifies the service listener, which must already be registered. A
        // change to Unavailable also asks the call-center listener, when present, to refresh
        // scheduled jobs.
        if (dState != state)
        {
            dState = state;

            _listenerService.onDriverStateChanged();

            if (state == DriverState.Unavailable)
            {
                if (_listenerMCC != null)
                {
                    _listenerMCC.onScheduledJobs();
                }
            }
        }
    }


    //------------------------------------------------------
    // Driver Requested State
    //------------------------------------------------------
    public static DriverRequestedState getDriverRequestedState()
    {
        return dRequestedState;
    }


    /**
     * @param reqState
     */
    public static void setDriverRequestedState(DriverRequestedState reqState) {
        if (dRequestedState != reqState) {
            dRequestedState = reqState;
        }
    }


    public static Target getTarget() 
    {
		return target;
	}


    /**
     * @param   t
     */
    public static void setTarget(Target t)
    {
        target = t;
    }


    //------------------------------------------------------
    // Volume
    //------------------------------------------------------
    private static int volume;

    public static int getVolume()
    {
        return volume;
    }


    /**
     * @param vol
     */
    public static void setVolume(int vol)
    {
        volume = vol;
    }


    /**
     * Parses the messages received from the server, separated by '*'
     */
    public static void messageReceived(String msgArray)
    {
        // While no activity listener is registered, input is dropped rather than queued.
        if (_listener == null)
        {
            _log.debug("Model messageReceived: _listener was null, not processing the message");
            return;
        }
        // Splitting on '*' removes the terminators, so each fragment gets one back below:
        // "$ZI42*$V17*" gives "$ZI42*" and "$V17*". Every block after this is a separate if, so a
        // fragment that contains several tags runs more than one handler.
        String msg[] = msgArray.split("\\*");

        for(String message: msg)
        {
            message = message + "*";

            if (message.contains("$Z") && message.contains("*"))
            {
                if (message.contains("$ZI") && message.contains("*"))
                {
					// $ZI: the unit id lies between the three-character tag and the closing '*',
					// so "$ZI42*" gives "42"; the service is told the id and that the login was
					// recovered, and the id also becomes the fiscal login id.
					unitId = message.substring(3, message.length() - 1);
					_listenerService.onUnitId(unitId);
					_listenerService.onDriverRecover();

                    setUnitIdFiscalLogin(unitId);

                    // Refresh the fiscal register and request the SMS list on a background thread
                    new Thread() {
                        public void run() {
                            try
                            {
                                // On this path the refresh waits one second first; an interrupt
                                // only cuts the wait short.
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            _listenerService.onRefreshFiscalRegister();

                            if(NetCabSettings.getEnableSmsToCallCenter()) {
                                _listenerService.sendRequestSMSList();
                            }

                        }
                    }.start();

                }
                else if (message.contains("$ZUL") || (message.contains("$ZD") && message.contains("*")))
                {
                    //nothing
                }
                else
                {
                    // Any other $Z fragment is a fresh login: the id starts after the
                    // two-character tag, so "$Z42*" gives "42", and here the refresh runs with no
                    // delay.
                    unitId = message.substring(2, message.length() - 1);
					_listenerService.onUnitId(unitId);
					_listenerService.onDriverLogin();

                    setUnitIdFiscalLogin(unitId);

                    // Refresh the fiscal register and request the SMS list on a background thread
                    new Thread() {
                        public void run() {
                            _listenerService.onRefreshFiscalRegister();
                            if(NetCabSettings.getEnableSmsToCallCenter()) {
                                _listenerService.sendRequestSMSList();
                            }
                        }
                    }.start();
                }
            }

            if (message.contains("$X") && message.contains("*"))
            {
				// $X logs the driver out and forgets the unit id and the vehicle data.
				_listenerService.onDriverLogout();

				unitId = "";
                vehicleData = null;
			}

            if (message.contains("$SO") && message.contains("*"))
            {
			    // The character right after "$SO" turns panic on ('1') or off ('2'); any other
			    // character is ignored.
			    int pos = message.indexOf("$SO")+3;
                char flag = message.charAt(pos);
				switch (flag)
				{
				case '1':
					_listener.onPanicOn();
					break;
				case '2':
					_listener.onPanicOff();
					break;

				}
			}

            if (message.contains("$V") && message.contains("*") && message.length() > 3)
            {
                // $V removes the job whose id lies between the tag and the first '*'; see
                // deleteMyJob for the case of one job or none.
                deleteMyJob(message.substring(2, message.indexOf("*")));
            }

            // $Y carries a new job offer and needs more than 20 characters. It is refused while
            // the payment app is open, or while the driver has blocked all new rides. Otherwise
            // the driver state becomes TargetPending, the text after the tag, with #NL turned into
            // line breaks, becomes the current target and is added to the job list, and then the
            // listener is told.
            if (message.contains("$Y") && message.contains("*") && message.length() > 20)
            {
            	if (NetCabService.mPosAppIsOpened)
				{
					_listener.denyTargetIfPaymentIsInProcess();
				}
				else
				{
            		if (NetCabSettings.newRidesCanBeBlockedInDrivingFragment() && NetCabService.isRefuseAllNewRidesActive())
					{
						//if user enabled refuse all new rides from driving fragment button
						// he will not get any new target even if they are normally accepted (logged in etc)
						_listener.refuseTargetOnTargetRefusalEnabled();
					}
					else
					{
                setDriverState(DriverState.TargetPending);
                String jobText = message.substring(2, message.indexOf("*"));
                jobText = jobText.replace("#NL", "\n");
                target = new Target(jobText);
                addMyJob(target, -1);

				_listener.onNewJobReceived();
					}
            }
			}

            if (message.contains("$RC") && message.contains("*"))
            {
				// $RC adds or replaces a job built from the text after the first seven characters,
				// without changing the driver state or announcing a new job.
				String jobText = message.substring(7, message.indexOf("*"));
				jobText = jobText.replace("#NL", "\n");
                target = new Target(jobText);
                addMyJob(target, -1);
			}

            // The stand list arrives as JSON after a '$'. Every '$' and '*' in the text is
            // stripped before parsing, and each array entry is read into a Stand with Gson. Any
            // failure keeps the old stands and sets StandsRequested to false.
            if (message.startsWith( "$" ) && message.contains("StandList") && message.endsWith("*"))
            {
                try
                {
                    ArrayList<Stand> mStands = new ArrayList<Stand>();

                    JSONObject standJson = new JSONObject(message.replace("$","").replace("*", ""));

                    JSONArray standArray = standJson.getJSONArray("StandList");

                    Stand mStand;
                    Gson gson = new Gson();

                    for(int i=0; i < standArray.length(); i++)
                    {
                        mStand = gson.fromJson(standArray.optString(i), Stand.class);

                        mStands.add(mStand);
                    }

                    setStands(mStands);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    StandsRequested = false;
                }
            }

            if (message.contains("$SR") && message.contains("*"))
			{
				_listenerService.onShiftReportConfirmed();
			}
			
            if (message.contains("$LI") && message.contains("*"))
            {
                Log.d("Model", "$LI received");
                _log.debug("$LI received in Model");

                try {
                    // $LI: an auction with fields separated by '||'; field 8 is the id, and fields
                    // 3 and 4 are divided by 1,000,000 below to give degrees, so 45815000 becomes
                    // 45.815.
                    String msg_auction = message.substring(3, message.length() - 1);
                    msg_auction = msg_auction.replace("#NL", "\n");
                    String[] splitAuction = msg_auction.split("\\|\\|");

                    // With the distance filter on, the auction is kept when the limit is above 0
                    // and the known position lies within it, or when the limit is exactly 0. A
                    // positive limit with no known position drops the auction.
                    if (NetCabSettings.getAuctionDistanceSettingsEnabled()) {

                        _log.debug("Received new auction with id: " + splitAuction[8]);

                        Location auctionLoc = new Location("auctionLocation");
                        Double targetLatitude = Double.valueOf(splitAuction[3]) / 1000000;
                        Double targetLongitude = Double.valueOf(splitAuction[4]);

                        auctionLoc.setLatitude(targetLatitude);
                        auctionLoc.setLongitude(targetLongitude / 1000000);

                        Location currentLocation = NetCabService.getCurrentLocation();
                        if (NetCabService.getMaximumAuctionDistanceLimit() > 0 && currentLocation != null) {
                            float distanceInMeters = auctionLoc.distanceTo(currentLocation);
                            _log.debug("Handling new auction, selected maximum distance is: " + NetCabService.getMaximumAuctionDistanceLimit() + " and distance to my location is: " + distanceInMeters);
                            if (distanceInMeters <= NetCabService.getMaximumAuctionDistanceLimit()) {
                                handleAuctionMessage(splitAuction);
                            }
                        } else if (NetCabService.getMaximumAuctionDistanceLimit() == 0) {
                            _log.debug("Handling new auction, accepting all auctions is enabled");
                            handleAuctionMessage(splitAuction);
                        }

                    } else {
                        handleAuctionMessage(splitAuction);
                    }
                }
                catch(Exception e)
                {
                    // A parsing failure drops only this auction; later fragments in the batch are
                    // still handled.
                    _log.debug("Failed handling new auction", e);
                }
            }
			
            if (message.contains("$LA") && message.contains("*"))
			{
				// $LA: a job won through an auction is added to the job list, and its acceptance
				// time is saved when it has an id.
				String jobText = message.substring(3, message.indexOf("*"));
				jobText = jobText.replace("#NL", "\n");
                target = new Target(jobText);
                addMyJob(target, -1);
				
					if(target.getIdTarget() != null)
						_listener.saveTargetAcceptedTime(target.getIdTarget());		
			}
			
            if (message.contains("$LE") && message.contains("*"))
			{
				//getting id and removing auction
				Log.d("Model", "$LE " + message);
				try
				{
					// $LE: the text between the tag and the final '*' is the auction id; a
					// non-number is logged and skipped.
					String id = message.substring(3, message.length() - 1);
					long auction_id = Long.parseLong(id);
					Log.d("Model", "Parsed id " + auction_id);
					removeAuction(auction_id);
				}
				catch (Exception e)
				{
					Log.d("Model", "parse error");
				}
			}

            if (message.contains("$BS") && message.contains("*"))
            {
                // getting mobile call center jobs
                try
                {
                    // $BS: a full list of call-center jobs with entries separated by '||' and
                    // fields by '&&', eight fields each. Empty entries are skipped. A bad entry
                    // throws before updateScheduledJobs runs, so the old list stays and the
                    // listener is not called.
                    synchronized(scheduledJobs) {
                        Target target;

                        String msg_mcc = message.substring(3, message.length() - 1);
                        msg_mcc = msg_mcc.replace("#NL", "\n");

                        String[] splitMCC = msg_mcc.split("\\|\\|");

                        List<Target> update = new ArrayList<Target>();

                        for (String s : splitMCC) {
                            if ((s.length() > 0)) {
                                String[] elm = s.split("\\&\\&");
                                //split -> idTarget, phoneNumber, address, unitId, preorder, dispatcher, remark, status
                                target = new Target();

                                target.setIdTarget(elm[0]);
                                target.setPhoneNumber(elm[1]);
                                target.setAddress(elm[2]);
                                target.setUnitId(elm[3]);
                                target.setPreorder(elm[4]);
                                target.setDispatcher(elm[5]);
                                target.setRemark(elm[6]);
                                target.setStatus(Integer.parseInt(elm[7]));

                                update.add(target);
                            }
                        }
                        updateScheduledJobs(update);
                    }
                    // If no call-center listener is registered, the exception raised here is
                    // swallowed by the catch below, after the list has already been replaced.
                    _listenerMCC.onScheduledJobs();
                }
                catch(Exception e)
                {
                    /* Do nothing */
                }
            }
			
            // $BM: the fourth character is the master flag passed to setMaster, and it is read
            // only when mobile dispatch is enabled.
            if (message.startsWith("$BM") && message.length() > 3 && NetCabSettings.getMobileDispatch())
            {
                // master
            	setMaster(message.charAt(3));
            }
			
            // A $BP fragment that lists ids sets the driver alarms, notifies the listener, and
            // turns on IMR SOS and panic mode. A bad list is logged, and the rest of this fragment
            // is skipped. A bare "$BP*" clears all alarms and reports them handled only if an IMR
            // SOS was active.
            if (message.contains("$BP") && message.contains("*"))
            {
                // driver list
                if (message.length() > 4)
                {
                    try {
                        addDriverAlarm(message.substring(3, message.length() -1 ).replace("#NL", "\n"));
                    } catch (NumberFormatException e) {
                        _log.warn("Bad alarm list: " + message);
                        continue;
                    }

                    _listener.onAlarmReceived();

                    IMRSOSActive = true;
                    panicTrigger(true);
                }
                else
                {
                    clearDriverAlarm();

                    if (IMRSOSActive)
                    {
                        _listener.onAlarmHandled();
                        IMRSOSActive = false;
                    }
                }
            }
			
            if (message.startsWith("$BF") && message.length() > 3)
            {
                // master id
                if (!message.contains("-")) {
                    // $BF: the text after the tag is the master id; any '-' in the fragment means
                    // no master, which is passed on as null.
                    setMasterId(message.subSequence(3, message.length() - 1).toString());
                } else {
                    setMasterId(null);
                }
            }

            if (message.contains("$J") && message.length() > 3)
            {
                // Parse JSON
                String jsonString = message.substring(message.indexOf("$J") + 2, message.length() - 1);
                // $J wraps a protocol message in JSON between the tag and the final '*'; its type
                // picks one branch below, and most branches pass the parsed object to the service
                // listener.
                DriverCommunicationProtocolMessage m = DriverCommunicationProtocol.parseJson(jsonString);
                Log.d("DCPMModelParser", m.messageType);
                if (m.messageType == DriverCommunicationProtocolMessage.DCPM_STATE)
                {
                    DriverCommunicationProtocolMessage.DCPMState state = (DriverCommunicationProtocolMessage.DCPMState)m;
                    // Driver-at-location marks only the first job, and only once; writing it back
                    // by index skips the job-list notification.
                    if (state.driverAtLocation && getMyJobsCount() > 0)
                    {
                        // Driver at location
                        target = getMyJobsAtPosition(0);

                        if (!target.getDriverAtLocation())
                        {
                            target.setDriverAtLocation(true);
                            addMyJob(target,0);
                        }
                    }
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_SYSTEM_STATE)
                {
                    DriverCommunicationProtocolMessage.DCPMSystemState state = (DriverCommunicationProtocolMessage.DCPMSystemState)m;
                    systemActiveUnits = state.activeUnits;
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_FUEL_TYPE_LIST)
                {
                    DriverCommunicationProtocolMessage.DCPMFuelTypeList list = (DriverCommunicationProtocolMessage.DCPMFuelTypeList)m;
                    setFuelTypes(list.fuelTypes);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_INVOICING_ISSUER_DETAILS)
                {
                    DriverCommunicationProtocolMessage.DCPMInvoicingIssuerDetails details = (DriverCommunicationProtocolMessage.DCPMInvoicingIssuerDetails)m;
                    setIssuerDetails(new IssuerDetails(details));
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_JOB_LIST)
                {
                    DriverCommunicationProtocolMessage.DCPMJobList list = (DriverCommunicationProtocolMessage.DCPMJobList)m;
                    insertJobs(list.jobs);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_PREDEFINED_SMS_LIST)
                {
                    DriverCommunicationProtocolMessage.DCPMPredefinedSmsList l = ((DriverCommunicationProtocolMessage.DCPMPredefinedSmsList)m);
                    setPredefinedSms(l.sms);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_LOG_REQUEST)
                {
                    sendLog();
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_FISCAL_LOGIN)
                {
                    DriverCommunicationProtocolMessage.DCPMFiscalLogin l = ((DriverCommunicationProtocolMessage.DCPMFiscalLogin)m);
                    // A fiscal login message replaces the fiscal login id and refreshes the
                    // register, without the SMS list request or the delay used on the $ZI path.
                    setUnitIdFiscalLogin(l.unitIdFiscalLogin);

                    // Refresh the fiscal register on a background thread
                    new Thread() {
                        public void run() {
                            _listenerService.onRefreshFiscalRegister();
                        }
                    }.start();
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_SEND_SMS_ON_DEMAND)
                {
                    DriverCommunicationProtocolMessage.DCPMSendSMSOnDemandList l = ((DriverCommunicationProtocolMessage.DCPMSendSMSOnDemandList)m);
                    // Each requested SMS is sent through the service with its own message id.
                    for(DriverCommunicationProtocolMessage.DCPMSMSOnDemand sms: l.list)
                    {
                        _listenerService.sendSMSMessage(sms.phoneNumber, sms.textMessage, sms.idMessage);
                    }
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_DRIVER_MAP_DATA_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse r = ((DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse)m);
                    _listenerService.onSendRedrawDriverMapData(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_DRIVER_CLIENT_SMS_LIST_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse r = ((DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse)m);
                    _listenerService.onDriverClientSMSListResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_STAND_LOGGED_UNITS_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse r = ((DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse)m);
                    _listenerService.onStandLoggedUnitsResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_STREET_PICKUP_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMStreetPickupResponse r = ((DriverCommunicationProtocolMessage.DCPMStreetPickupResponse)m);
                    _listenerService.onStreetPickupResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_PAUSE_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMPauseResponse r = ((DriverCommunicationProtocolMessage.DCPMPauseResponse)m);
                    _listenerService.onPauseResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_LOGOUT_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMLogoutResponse r = ((DriverCommunicationProtocolMessage.DCPMLogoutResponse)m);
                    _listenerService.onLogoutResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse r = ((DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse)m);
                    _listenerService.onStreetPickupMultipleCustomersResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_END_RIDE_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse r = ((DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse)m);
                    _listenerService.onMultipleCustomersEndRideResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse r = ((DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse)m);
                    _listenerService.onMultipleCustomersNoCustomerResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_START_RIDE_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse r = ((DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse)m);
                    _listenerService.onMultipleCustomersStartRideResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationResponse r = ((DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationResponse)m);
                    _listenerService.onMultipleCustomersChangeDestinationResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_ZONE_INFO_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMZoneInfoResponse r = ((DriverCommunicationProtocolMessage.DCPMZoneInfoResponse)m);
                    // Repeated zone names are removed, keeping the first. j steps back after each
                    // removal because the next entry shifts into its slot: for names A, B, A, A,
                    // both later A entries go and A, B remain.
                    ZoneInfoList = r.ZoneList;
                    //remove duplicates from list
                    try
                    {
                        for (int i = 0; i < ZoneInfoList.size(); i++) {
                            for (int j = i + 1; j < ZoneInfoList.size(); j++) {
                                if(ZoneInfoList.get(i).getName().equals(ZoneInfoList.get(j).getName())) {
                                    ZoneInfoList.remove(j);
                                    j--;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    _listenerService.onZoneInfoResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_DESTINATION_TARIFF_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse r = ((DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse)m);
                    // The tariff is already stored when the service is notified, so getTariff
                    // returns the new value during that callback.
                    setTariff(r.tariff);
                    _listenerService.onDestinationTariffResponse(r);
                }
                else if (m.messageType == DriverCommunicationProtocolMessage.DCPM_INTERVENTION_RESPONSE) {
                    // no action
                } else if (m.messageType.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_IPAY_GATEWAY)) {
                    DriverCommunicationProtocolMessage.DCPMIPayGateway response = ((DriverCommunicationProtocolMessage.DCPMIPayGateway)m);
                    setIPayGatewayCode(response.iPayGatewayCode);
                } else if (m.messageType.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_FIXED_PRICE_ROUTE_PAYMENT_SELECTED_RESPONSE)) {
                    deleteMyJob(null);
                } else if (m.messageType.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_LOGIN_RESPONSE_VEHICLE_DATA)) {
                    DriverCommunicationProtocolMessage.DCPMLoginResponseVehicleData response = (DriverCommunicationProtocolMessage.DCPMLoginResponseVehicleData)m;
                    setVehicleData(response.response);
                } else if (m.messageType.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_TARIFF_DATA_RESPONSE)) {
                    DriverCommunicationProtocolMessage.DCPMTariffDataResponse response = (DriverCommunicationProtocolMessage.DCPMTariffDataResponse)m;
                    _listenerService.onTariffDataResponse(response.response);
                }
            }
		}
	}

    public static void setUnitIdFiscalLogin(String _unitIdFiscalLogin) {
        unitIdFiscalLogin = _unitIdFiscalLogin;
    }
    public static String getUnitIdFiscalLogin() {
        return unitIdFiscalLogin;
    }


    /**
     * Switches the unit into dispatching state and notifies the listener.
     *
     * @param targetId
     * @param prepareSince
     * @param type
     */
    public static void startDispatchingRoutine(String targetId, Date prepareSince, int type)
    {

        // Saves the current state so stopDispatching can restore it.
        preDispatchingUnitState = unitState;
        unitState = UnitState.Dispatching;

        if (type == ACTION_SOS_OFF) {
            targetId = "";
        }

        unitState = UnitState.Dispatching;
        _listener.unitDispatching(targetId, prepareSince, type);
    }

    private static UnitState                        preDispatchingUnitState;

    public static void stopDispatching()
    {

        // Restores the saved state, or Slave when the saved state was itself Dispatching, as
        // happens after two starts in a row, and then tells the listener.
        if (preDispatchingUnitState != UnitState.Dispatching) {
            unitState = preDispatchingUnitState;
        } else {
            unitState = UnitState.Slave;
        }

        _listener.unitStoppedDispatching();
    }

    public static UnitState getUnitState()
    {
        return unitState;
    }

    public static void setMaster(char flag)
    {
        // ok, so this is a dispatching unit,
        // should stop dispatching first then.
        if (unitState == UnitState.Dispatching && flag != 'F')
        {
            return;
        }

        // '0' drops to Slave, '1' promotes only a Slave to Master, and 'F' forces Slave even while
        // dispatching. '0' and '1' notify the call-center listener only on a change, 'F' notifies
        // it every time, and other flags are ignored.
        switch (flag)
        {
            case '0': // no master
                if (unitState != UnitState.Slave) {
                    unitState = UnitState.Slave;
                    if (_listenerMCC != null) {
                        _listenerMCC.onScheduledJobs();
                    }
                }
                break;
            case '1': // master
                if (unitState == UnitState.Slave) {
                    unitState = UnitState.Master;
                    if (_listenerMCC != null) {
                        _listenerMCC.onScheduledJobs();
                    }
                }
                break;
            case 'F':
                unitState = UnitState.Slave;
                if (_listenerMCC != null) {
                    _listenerMCC.onScheduledJobs();
                }
                break;

        }
    }


    public static String getUnitId()
    {
        return unitId;
    }


    /**
     * @param id
     */
    public static void setUnitId(String id)
    {
        // Unlike the login path in messageReceived, the service listener is optional here.
        unitId = id;
        if (_listenerService != null) {
            _listenerService.onUnitId(id);
        }
    }


    public static String getMasterId()
    {
        return masterId;
    }


    /**
     * @param id
     */
    public static void setMasterId(String id)
    {
        // A new id refreshes the UI, and a null id also tells the listener that no master is
        // present.
        if (masterId != id)
        {
            masterId = id;
            _listener.updateUI();

            if (masterId == null)
            {
                _listener.noMasterPresent();
            }
        }
    }


    public static void panicTrigger(boolean mode)
    {
        panicMode = mode;
    }


    public static boolean getPanicState()
    {
        return panicMode;
    }


    /**
     * checks if a event (job went green or red) has happened
     * @param jobType
     */
    public static boolean hasJobTimeEventHappened(int jobType)
    {
        // Reads a flag without clearing it; setJobsTimeEvent resets it. Any type other than green
        // or red reads false.
        boolean result;

        switch (jobType)
        {
            case JOB_GREEN:
                result = greenJobPending;
                break;
            case JOB_RED:
                result = redJobPending;
                break;
            default:
                result = false;
        }

        return result;
    }


    /**
     * set flags, green and red state of a job
     * @param  jobType
     */
    public static void setJobsTimeEvent(int jobType, boolean isPending)
    {
        switch(jobType) {
            case JOB_GREEN:
                greenJobPending = isPending;
                break;

            case JOB_RED:
                redJobPending = isPending;
                break;
        }
    }


    /**
     * sets or clears a voice priority flag and checks whether that flag may speak
     */
    public static synchronized boolean hasVoicePriority(int flag, boolean priority) {
        // Setting ORs the flag in; clearing flips it off only when it is set, so clearing an
        // absent flag leaves the mask alone. Example: from IMR alone (8), setting SIP gives 12,
        // canSpeak(SIP) is true, and canSpeak(IMR) stays false until SIP is cleared.
        if (priority) voicePriority |= flag;
        else if ((voicePriority & flag) > 0) voicePriority = voicePriority ^ flag;

        Log.d("SIPStack", "voicePriority: " + voicePriority);

        return canSpeak(flag);
    }


    /**
     * A channel may speak only when its own bit is set and no higher-ranked bit is: GSM outranks
     * SOS, SOS outranks SIP, and SIP outranks IMR. An unknown flag returns false.
     */
    public static boolean canSpeak(int flag) {
        switch(flag) {
            case VOICE_PRIORITY_GSM:
                if ((voicePriority & VOICE_PRIORITY_GSM) > 0) return true;
                break;

            case VOICE_PRIORITY_SOS:
                if (((voicePriority & VOICE_PRIORITY_GSM) == 0) && ((voicePriority & VOICE_PRIORITY_SOS) > 0)) return true;
                break;

            case VOICE_PRIORITY_SIP:
                if (((voicePriority & VOICE_PRIORITY_GSM) == 0) && ((voicePriority & VOICE_PRIORITY_SOS) == 0) && ((voicePriority & VOICE_PRIORITY_SIP) > 0)) return true;
                break;

            case VOICE_PRIORITY_IMR:
                if (((voicePriority & VOICE_PRIORITY_GSM) == 0) && ((voicePriority & VOICE_PRIORITY_SOS) == 0) && ((voicePriority & VOICE_PRIORITY_SIP) == 0) && ((voicePriority & VOICE_PRIORITY_IMR) > 0)) return true;
                break;
        }

        return false;
    }


    /**
     * True when any bit of flag is set, regardless of the ranking in canSpeak.
     */
    public static boolean isVoiceFlag(int flag) {
        return ((voicePriority & flag) > 0);
    }


    /**
     * converts integer to DriverRequestedState
     *
     * @param state
     * @return
     */
    public static DriverRequestedState driverRequestedStateFromInt(int state)
    {
        // 0 and any unlisted value map to Active; 1 to 4 all map to OnPause.
        switch(state)
        {
            case 0:
                return DriverRequestedState.Active;

            case 1:
                return DriverRequestedState.OnPause;

            case 2:
                return DriverRequestedState.OnPause;

            case 3:
                return DriverRequestedState.OnPause;

            case 4:
                return DriverRequestedState.OnPause;

        }

        return DriverRequestedState.Active;
    }

    public static void setFuelTypes(FuelType[] fuelTypes)
    {
        Model.fuelTypes = fuelTypes;

        // The fuel type view is refreshed only once an activity listener exists.
        if (_listener != null)
            _listener.onFuelTypesRefresh();
    }

    public static FuelType[] getFuelTypes()
    {
        return fuelTypes;
    }

    public static void setTariff(Tariff tariff)
    {
        Model.tarif = tariff;
    }

    public static void resetTariff()
    {
        tarif = null;
    }

    public static Tariff getTariff()
    {
        return tarif;
    }

    public static void setIssuerDetails(IssuerDetails issuerDetails)
    {
        Model.issuerDetails = issuerDetails;
    }

    public static IssuerDetails getIssuerDetails()
    {
        return issuerDetails;
    }

    public static void setFiscalRegister(FiscalRegister fiscalRegister)
    {
        Model.fiscalRegister = fiscalRegister;
    }

    public static FiscalRegister getFiscalRegister()
    {
        return fiscalRegister;
    }

    public static void setProductList(ArrayList<Product> productList)
    {
        Model.productList = productList;
    }

    public static ArrayList<Product> getProductList()
    {
        return productList;
    }

    /**
     * Stores server time minus device time in milliseconds, reading the server value as yyyy-MM-dd
     * HH:mm:ss in the device's default time zone. If the server reads 90 seconds ahead of the
     * device, the result is 90000. An unparsable value leaves the previous difference in place.
     */
    public static void setFiscalLocalServerTimeDiffMillis(String serverTimeDate)
    {
        Calendar now = Calendar.getInstance();
        long timeDiff = now.getTimeInMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

        try
        {
            now.setTime(sdf.parse(serverTimeDate));
            Model.fiscalLocalServerTimeDiffMillis = (now.getTimeInMillis() - timeDiff);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    public static long getFiscalLocalServerTimeDiffMillis()
    {
        return Model.fiscalLocalServerTimeDiffMillis;
    }

    /**
     * Replaces the job list with one Target per protocol job, and an empty array leaves an empty
     * list. The list is first filled with blank placeholders so that addMyJob can write each built
     * job into its own index without a notification. The result is then ordered by dispatch time,
     * earliest first.
     */
    public static void insertJobs(DriverCommunicationProtocolMessage.DCPMJob[] jobs)
    {
        Model.myJobs = new ArrayList<Target>();
        Target t = null;

        if (jobs.length == 0) return;

        for (int i = 0; i<jobs.length; i++)
        {
            t = new Target();
            Model.myJobs.add(t);
        }

        for (int i = 0; i<jobs.length; i++)
        {
            t = new Target();
            t.setIdTarget(String.valueOf(jobs[i].id_target));
            t.setAddress(jobs[i].address);
            t.setLatitude(jobs[i].lat);
            t.setLongitude(jobs[i].lon);
            t.setRemark(jobs[i].remark);
            t.setDestination(jobs[i].destination);
            t.setStatus(jobs[i].status);
            t.setOrderCompany(jobs[i].company);
            t.setComapnyOrderNote(jobs[i].company_order_note);
            t.setIsPreorder(jobs[i].preorder);
            t.setPreorder(jobs[i].preorder_time);
            t.setTimeToTarget(jobs[i].time_of_arrival);
            t.setDispatchType(jobs[i].dispatch_type);
            t.setZone(jobs[i].zone);
            t.setStand(jobs[i].stand);
            t.setClient(jobs[i].client);
            t.setDelayedPayment(jobs[i].delayed_payment);
            t.setDriverPickupMin(jobs[i].driver_pickup_min);
            t.setPassenger(jobs[i].passenger);
            t.setTypeOfPayment(jobs[i].payment_type);
            t.setPreferedTariff(jobs[i].tariff);
            t.setCategory(jobs[i].target_types);
            t.setTripRemark(jobs[i].trip_remark);
            t.setDispatchAt(jobs[i].dispatch_at);
            t.setNoCustomerRequest(jobs[i].no_customer_request);
            t.setUnitNotifyPending(jobs[i].unit_notify_pending);
            t.setVoucherPrice(jobs[i].coupon_price);
            t.setTargetCancelTime(jobs[i].target_cancel_time);
            t.setDestinationLatitude(jobs[i].destination_lat);
            t.setDestinationLongitude(jobs[i].destination_lon);
            // A payment type id of 0 leaves the Target's own default in place.
            if(jobs[i].id_payment_type != 0) t.setTypeOfPaymentNumber(jobs[i].id_payment_type);
            t.setIdTariff(jobs[i].id_tariff);
            t.setDriverAnnouncedPickupMin(jobs[i].driver_announced_pickup_min);
            t.setSecondsToTarget(jobs[i].seconds_to_target);
            // Every job in the batch is stamped with the time it was inserted here.
            t.setMillisTargetReceived(System.currentTimeMillis());
            t.setSignatureInvoice(jobs[i].signature_invoice);
            t.setDefaultTaxRate(jobs[i].default_tax_rate);
            t.setDispatchTypeTargetAcceptTimes(jobs[i].dispatch_type_target_accept_times);
            t.setVehicleCustomerNum(jobs[i].targetVehicleCustomerNum);
            t.setTargetVehicleKidsNum(jobs[i].targetVehicleKidsNum);
            t.setPhoneNumber(jobs[i].phoneNumber);
            t.setEstimatedPrice(jobs[i].estimatedPrice);
            t.setIdClient(jobs[i].id_client);
            t.setCustomerEmail(jobs[i].customer_email);
            t.setVoucher(jobs[i].voucher);
            t.setCompanyData(jobs[i].companyData);
            t.setDriverAtLocationTime(jobs[i].driverAtLocationTime);
            t.setStreetPickup(jobs[i].streetPickup);
            Model.addMyJob(t, i);
        }

        // Dispatch times are parsed as yyyy-MM-dd HH:mm:ss for the comparison; if either fails to
        // parse, the comparator returns -1.
        Collections.sort(Model.myJobs, (o1, o2) -> {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                return simpleDateFormat.parse(o1.getDispatchAt()).compareTo(simpleDateFormat.parse(o2.getDispatchAt()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return -1;
        });

    }


    /**
     * @param   smsList
     */
    public static void setPredefinedSms(String[] smsList)
    {
       predefinedSms = smsList;
    }


    /**
     * Zips the log folders and hands them to the listener
     */
    public static void sendLog()
    {
        // On API levels above 28, the listener receives null and no zip is made. Otherwise each
        // log folder is zipped to its own path followed by "Zip.zip". The listener gets the
        // backend zip first and the frontend zip second, with an empty string for any zip that
        // does not exist afterwards.
        if (Build.VERSION.SDK_INT > 28)
        {
            _listener.onSendLogToDropBox(null);
        }
        else
        {
            String loggingfolder = NetCabSettings.getLoggingfolder();
            String loggingFolderFrontend = NetCabSettings.getLoggingfolderFrontend();
            String zipFile = NetCabSettings.getLoggingfolder() + "Zip.zip";
            String zipFileFrontend = NetCabSettings.getLoggingfolderFrontend() + "Zip.zip";

            // Zip the directory
            Model.zipFolder(loggingfolder, zipFile);
            // Zip the directory
            Model.zipFolder(loggingFolderFrontend, zipFileFrontend);

            File backendLog = new File(zipFile);
            File frontendLog = new File(zipFileFrontend);
            String files[] = { !backendLog.exists() ? "" : zipFile, !frontendLog.exists() ? "" : zipFileFrontend };

            _listener.onSendLogToDropBox(files);
        }
    }


    /**
     * Zip files from a folder
     * @param inputFolderPath
     * @param outZipPath
     */
    private static void zipFolder(String inputFolderPath, String outZipPath)
    {

        // Adds each direct child of the folder as one entry named by its file name alone, copying
        // it through a 1024-byte buffer. A folder that cannot be listed yields a zip with no
        // entries. An IOException is logged and ends the zipping, leaving whatever was already
        // written.
        try (FileOutputStream fileOutput = new FileOutputStream(outZipPath);
             ZipOutputStream zipOutput = new ZipOutputStream(fileOutput))
        {
            File srcFile = new File(inputFolderPath);
            File[] files = srcFile.listFiles();
            Log.d("", "Zip directory: " + srcFile.getName());
            if(files != null) {
                for (int i = 0; i < files.length; i++) {
                    Log.d("", "Adding file: " + files[i].getName());
                    byte[] buffer = new byte[1024];
                    try (FileInputStream fileInput = new FileInputStream(files[i])) {
                        zipOutput.putNextEntry(new ZipEntry(files[i].getName()));
                        int length;
                        while ((length = fileInput.read(buffer)) > 0) {
                            zipOutput.write(buffer, 0, length);
                        }
                        zipOutput.closeEntry();
                        fileInput.close();
                    }
                }
            } else {
                _log.debug("Zip files: File array is null, check zipFolder method in Model class");
            }
            zipOutput.close();
        }
        catch (IOException e)
        {
            _log.error("Zipping log folder failed", e);
        }
    }


    /**
     * mute IMR Panic sound
     */
    public static void muteIMR() {
        imrMuted = true;
    }


    /**
     * unmute IMR Panic sound
     */
    public static void unmuteIMR() {
        imrMuted = false;
    }


    /**
     * mute SIP sound
     */
    public static void muteSIP() {
        sipMuted = true;
    }


    /**
     * unmute SIP sound
     */
    public static void unmuteSIP() {
        sipMuted = false;
    }

    /**
     * used to check the expected password when user tries to enter invoice dialog
     * @param password
     */
    public static void setFiscalUnlockPassword(String password)
    {
        fiscalUnlockPassword = password;
    }

    public static void setTaxRateList(ArrayList<TaxRate> list)
    {
        Model.taxRateList = list;
    }

    public static ArrayList<TaxRate> getTaxRateList()
    {
        return Model.taxRateList;
    }

    /**
     * The stand list reference is replaced and read under standLock; getStands returns the stored
     * list object itself.
     */
    private static ArrayList<Stand> mStandList = new ArrayList<Stand>();

    private static final Object standLock = new Object();

    public static boolean StandsRequested = false;

    public static void setStands(ArrayList<Stand> stands)
    {
        synchronized(standLock)
        {
            mStandList = stands;
        }
    }

    public static ArrayList<Stand> getStands()
    {
        synchronized(standLock)
        {
            return mStandList;
        }
    }

    public static String getIPayGatewayCode() {
        return iPayGatewayCode;
    }

    public static void setIPayGatewayCode(String iPayGatewayCode) {
        Model.iPayGatewayCode = iPayGatewayCode;
    }

    /**
     * Set from the login vehicle data response and cleared to null by a $X logout.
     */
    private static VehicleData vehicleData;

    public static void setVehicleData(VehicleData vehicleData)
    {
        Model.vehicleData = vehicleData;
    }

    public static VehicleData getVehicleData()
    {
        return vehicleData;
    }


    /**
     * Implemented by the Service passed to initializeServiceConn; it receives login changes,
     * fiscal and SMS requests, and the protocol responses parsed in messageReceived.
     */
    public interface ModelInterfaceService
    {
        void onDriverLogout();

        void onDriverLogin();

        void onDriverRecover();

        void onDriverStateChanged();

        void onUnitId(String unitId);

        void onShiftReportConfirmed();

        void onSendRedrawDriverMapData(DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse r);

        void onDriverClientSMSListResponse(DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse r);

        void onStandLoggedUnitsResponse(DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse r);

        void onRefreshFiscalRegister();

        void sendSMSMessage(String phone, String message, int idSms);

        void sendRequestSMSList();

        void onZoneInfoResponse(DriverCommunicationProtocolMessage.DCPMZoneInfoResponse r);

        void onLogoutResponse(DriverCommunicationProtocolMessage.DCPMLogoutResponse r);

        void onPauseResponse(DriverCommunicationProtocolMessage.DCPMPauseResponse r);

        void onStreetPickupResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupResponse r);

        void onStreetPickupMultipleCustomersResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse r);

        void onDestinationTariffResponse(DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse r);

        void onInterventionResponse(DriverCommunicationProtocolMessage.DCPMInterventionResponse response);

        void onMultipleCustomersEndRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse r);

        void onMultipleCustomersNoCustomerResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse r);

        void onMultipleCustomersStartRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse r);

        void onMultipleCustomersChangeDestinationResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationResponse r);

        void onTariffDataResponse(List<TariffData> tariffData);
    }


    /**
     * Implemented by the activity passed to initialize; it receives panic, job, auction, alarm,
     * master, fuel type and log events.
     */
    public interface ModelInterface
    {
        void onPanicOn();

        void onPanicOff();

        void onJobListUpdated();

        /**
         * @param   targetId
         * @param   prepareSince
         * @param   type
         */
        void unitDispatching(String targetId, Date prepareSince, int type);

        void unitStoppedDispatching();

        void updateUI();

        void noMasterPresent();

        void saveTargetAcceptedTime(String idTarget);

        void onAlarmReceived();

        void onAlarmHandled();

        void denyTargetIfPaymentIsInProcess();

        void onFuelTypesRefresh();

        void onNewJobReceived();

        void newAuctionPending();

        void auctionRemoved(long auction_id);

        void onSendLogToDropBox(String[] logFilePaths);

        void onSendLogFailed();

        void refuseTargetOnTargetRefusalEnabled();

    }


    /**
     * Implemented by the fragment passed to initializeMobileCallCenter; it is asked to refresh
     * when scheduled jobs arrive, when the master role changes, and when the driver becomes
     * Unavailable.
     */
    public interface ModelMobileCallCenterInterface
    {
        void onScheduledJobs();
    }


    public enum DriverRequestedState
    {
        Active,
        OnPause
    }


    /**
     * Master and Slave come from setMaster; Dispatching lasts from startDispatchingRoutine until
     * stopDispatching.
     */
    public enum UnitState
    {
        Master,
	    Dispatching,
	    Slave
    }


    /**
     * Starts as Unavailable; within this class, only the $Y job offer changes it, to
     * TargetPending.
     */
    public enum DriverState
    {
        Unavailable,
        LoggedOut,
        Available,
        TargetPending,
        DrivingToTarget,
        Driving,
        Waiting
    }


    public enum UpdateState
    {
        Current,
        Downloading,
        Ready
    }


    public enum ConnectionState
    {
        Disconnected,
        Connecting,
        Connected
    }
}
