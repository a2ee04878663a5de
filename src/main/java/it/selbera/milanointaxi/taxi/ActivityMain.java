/*
 * Runs the driver's session screen. A login comes either from saved credentials through the
 * inherited onLoginAttempt or from ActivityLogin, and then onSessionStart starts three loops that
 * share mLoginData: the location loop sends the GPS position, the map loop refreshes the zone
 * markers, and the ride loop polls for new rides and message counts. Each loop re-arms its own
 * Timer after an attempt. When a ride arrives, FragmentRide covers the map and takes over the
 * toolbar until onFragmentRideFinish hands control back and restarts the location send and the
 * ride poll. Menu entries fetch their data one task at a time through mTaskMenu. onSessionStop,
 * run on logout and on destroy, cancels every timer and task and clears mLoginData, which the menu
 * and permission callbacks check first.
 */
package it.selbera.milanointaxi.taxi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import it.selbera.milanointaxi.taxi.api.LocationRequest;
import it.selbera.milanointaxi.taxi.api.LocationResult;
import it.selbera.milanointaxi.taxi.api.LogoutRequest;
import it.selbera.milanointaxi.taxi.api.LogoutResult;
import it.selbera.milanointaxi.taxi.api.MapRequest;
import it.selbera.milanointaxi.taxi.api.MapResult;
import it.selbera.milanointaxi.taxi.api.MessagesRequest;
import it.selbera.milanointaxi.taxi.api.MessagesResult;
import it.selbera.milanointaxi.taxi.api.Ride;
import it.selbera.milanointaxi.taxi.api.RideNewRequest;
import it.selbera.milanointaxi.taxi.api.RideNewResult;
import it.selbera.milanointaxi.taxi.api.RidesRequest;
import it.selbera.milanointaxi.taxi.api.RidesResult;
import it.selbera.milanointaxi.taxi.api.ShiftExsRequest;
import it.selbera.milanointaxi.taxi.api.ShiftExsResult;
import it.selbera.milanointaxi.taxi.api.ShiftsRequest;
import it.selbera.milanointaxi.taxi.api.ShiftsResult;
import it.selbera.milanointaxi.taxi.api.ZoneRequest;
import it.selbera.milanointaxi.taxi.api.ZoneResult;
import it.selbera.milanointaxi.taxi.api.ZonesRequest;
import it.selbera.milanointaxi.taxi.api.ZonesResult;

/**
 * Launcher. It logs in, by itself with the saved credentials or else through ActivityLogin, then
 * shows the zones map, sends the location, waits for new rides and opens the menu's screens.
 */
public class ActivityMain extends ActivityMilanoInTaxiLogin implements FragmentRide.FragmentRideListener {

    /**
     * Entries in display order. Each string resource id is both the label and the key that
     * onMenu(int) switches on, so a new entry needs a matching case there or choosing it does
     * nothing.
     */
    private static final int[] MENU = {
            R.string.activity_main_menu_zone,
            R.string.activity_main_menu_zones,
            R.string.activity_main_menu_shifts,
            R.string.activity_main_menu_shiftex,
            R.string.activity_main_menu_messages,
            R.string.activity_main_menu_rides,
            R.string.activity_main_menu_plate,
            R.string.activity_main_menu_modifypassword,
            R.string.activity_main_menu_help,
            R.string.activity_main_menu_logout};

    /**
     * Null outside a session: onLoginSucceeded sets it and onSessionStop clears it. Every loop and
     * listener reads driver ids, refresh times and the shift from here.
     */
    private LoginData mLoginData;
    /**
     * State description from the last successful location send, shown as the toolbar subtitle;
     * onSessionStart resets it to null.
     */
    private String mState;
    /**
     * Message counts from the last successful ride poll, sent back in the next RideNewRequest;
     * both start at 0 in each session.
     */
    private int mNewCDMIMessages;
    private int mNewDriverMessages;
    /**
     * Built once in onCreate and handed to every notification call and to ActivityMessages.
     */
    private Intent mNotificationIntent;

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private View mMapView;
    private ActivityMainMap mMainMap;
    /**
     * Non-null only while a ride is shown; the location request flag and the toolbar refreshes
     * both test it.
     */
    private FragmentRide mFragmentRide;
    /**
     * A ride that came while the fragment state was saved, held until onStart can show it.
     */
    private Ride mRidePending;
    private LocationManager mLocationManager;

    /**
     * Kept so each new attempt, and onSessionStop, can cancel the task still running before.
     */
    private TaskLocation mTaskLocation;
    private TaskMap mTaskMap;
    private TaskRideNew mTaskRideNew;
    /**
     * The running menu fetch, or null when the last entry opened a screen directly.
     */
    private AsyncTask<?, ?, ?> mTaskMenu;
    /**
     * Each attempt or its listener re-arms the matching timer, so the loops keep going until
     * onSessionStop cancels them.
     */
    private Timer mLocationTimer;
    private Timer mMapTimer;
    private Timer mRideNewTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        setTitle(R.string.activity_title);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_main_progressbar);
        mMapView = findViewById(R.id.activity_main_map);

        mMainMap = ActivityMainMap.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_map, mMainMap).commit();

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The notifications bring the running task to the front, as the launcher icon does.
        mNotificationIntent = new Intent(this, ActivityBringToFront.class).putExtra("intent", new Intent(this, ActivityMain.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // The timers exist before any login, because onSessionStop, reached from onDestroy even
        // without a session, cancels all three.
        mLocationTimer = new Timer(new Timer.TimerListener() {
            @Override
            public void onElapsed() {
                onLocationAttempt();
            }
        });
        mMapTimer = new Timer(new Timer.TimerListener() {
            @Override
            public void onElapsed() {
                onMapAttempt();
            }
        });
        mRideNewTimer = new Timer(new Timer.TimerListener() {
            @Override
            public void onElapsed() {
                onRideNewAttempt();
            }
        });

        // A silent login with the saved credentials reports back through onLoginSucceeded or one
        // of the failure callbacks below, each of which falls back to the login form.
        if (getSettings().hasLogin())
            onLoginAttempt(getSettings().getEmail(), getSettings().getPassword(), false, false);
        else
            onLogin();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A ride that came while the launcher was stopped shows now that it is in front again.
        if (mRidePending != null) {
            onRideShow(mRidePending);
            mRidePending = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Ending the session first stops location updates, timers and tasks from calling into a
        // destroyed screen, and it clears the notifications.
        onSessionStop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One always-visible action whose id, Menu.FIRST, is what onOptionsItemSelected checks.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.activity_main_menu).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Ignored while logged out, since onMenu reads the driver's name and id from mLoginData.
        if (item.getItemId() == Menu.FIRST && mLoginData != null) {
            onMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_LOGIN_CODE:
                // Giving up the login screen closes the app.
                if (resultCode == Activity.RESULT_OK)
                    onLoginSucceeded((LoginData) data.getParcelableExtra("extra"));
                else
                    finish();
                break;
            // A failed or abandoned verification returns to the login form instead of closing the
            // app.
            case ACTIVITY_VERIFICATION_CODE:
                if (resultCode == Activity.RESULT_OK)
                    onLoginSucceeded((LoginData) data.getParcelableExtra("extra"));
                else
                    onLogin();
                break;
            case ACTIVITY_SHIFTS_CODE:
                // ActivityShifts always hands back the current shift, whatever its result code.
                ShiftData shift = data.getParcelableExtra("extra");
                // Only the shift fields are copied into the session. While a ride is shown, the
                // toolbar is left to the ride fragment.
                mLoginData.ShiftName = shift.ShiftName;
                mLoginData.ShiftForced = shift.ShiftForced;
                if (mFragmentRide == null)
                    onRefreshToolbar();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Login

    private void onLogin() {
        // Sets the "main" extra and waits for the result under ACTIVITY_LOGIN_CODE, which
        // onActivityResult handles.
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.putExtra("main", true);
        startActivityForResult(intent, ACTIVITY_LOGIN_CODE);
    }

    @Override
    protected void onLoginSucceeded(LoginData data) {
        // The credentials that worked are saved, so the next launch logs in without the form.
        getSettings().setLoginData(data.Email, data.Password);
        mLoginData = data;
        onSessionStart();
    }

    @Override
    protected void onLoginFailed() {
        onLogin();
    }

    @Override
    protected void onLoginBadUser() {
        onLogin();
    }

    @Override
    protected void onApplicationUpdate() {
        // The store opens over the login screen, where the driver logs in again when back.
        onLogin();
        super.onApplicationUpdate();
    }

    @Override
    protected void onVerificationRequired() {
        // Passes ActivityVerify the credentials and code of the login that asked for it, held by
        // the superclass in mLoginRequest and mLoginResponse; the result returns under
        // ACTIVITY_VERIFICATION_CODE.
        Intent intent = new Intent(this, ActivityVerify.class);
        intent.putExtra("email", mLoginRequest.Email);
        intent.putExtra("password", mLoginRequest.Password);
        intent.putExtra("code", mLoginResponse.VerificationCode);
        intent.putExtra("main", true);
        startActivityForResult(intent, ACTIVITY_VERIFICATION_CODE);
    }

    // Session

    private void onSessionStart() {
        // Clears what an earlier session left, then runs each loop once straight away instead of
        // waiting for a timer. onRefreshToolbar needs mLoginData, which the caller has already
        // set.
        mState = null;
        mNewCDMIMessages = 0;
        mNewDriverMessages = 0;
        onRefreshToolbar();
        onLocationStart();
        onLocationAttempt();
        onMapAttempt();
        onRideNewAttempt();
    }

    private void onSessionStop() {
        // Every source of callbacks is stopped first, so none of them runs after mLoginData
        // becomes null at the end.
        mLocationManager.removeUpdates(mLocationListener);
        mLocationTimer.Cancel();
        mMapTimer.Cancel();
        mRideNewTimer.Cancel();
        onTaskCancel(mTaskLocation);
        onTaskCancel(mTaskMap);
        onTaskCancel(mTaskRideNew);
        onTaskCancel(mTaskMenu);
        NotificationMilanoInTaxi.getInstance().MainCancel();
        NotificationMilanoInTaxi.getInstance().RidesCancel();
        mLoginData = null;
    }

    /**
     * A task is null when its loop never started, as when the screen closes before any login.
     */
    private static void onTaskCancel(AsyncTask<?, ?, ?> task) {
        if (task != null)
            task.cancel(true);
    }

    /**
     * With no shift the title is just the taxi. With one, Taxi and ShiftName are formatted in that
     * order into activity_main_title; for example, Taxi "123" and ShiftName null give "123".
     */
    private String getTitleText() {
        return mLoginData.ShiftName == null ? mLoginData.Taxi : String.format(getString(R.string.activity_main_title), mLoginData.Taxi, mLoginData.ShiftName);
    }

    private void onRefreshToolbar() {
        getSupportActionBar().setTitle(getTitleText());
        getSupportActionBar().setSubtitle(mState);
    }

    // Location

    private void onLocationStart() {
        // Without fine location permission it asks for it instead, and onRequestPermissionsResult
        // calls this again once it is granted. The location loop keeps sending the stored position
        // meanwhile.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            // The minimum time arrives in seconds.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mLoginData.TaxiLocationRefreshMinTime * 1000L, mLoginData.TaxiLocationRefreshMinDistance, mLocationListener);
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // mLoginData is checked because the answer may come after a logout. Only the first result
        // is read, since only one permission is asked for.
        if (mLoginData != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onLocationStart();
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix is adjusted and stored app-wide first, so the map and the send that follows
            // read the same stored value.
            ApplicationMilanoInTaxi.setLocation(ApplicationMilanoInTaxi.adjustLocation(location));
            mMainMap.onTaxiLocationChange(ApplicationMilanoInTaxi.getLocation(), mLoginData.DriverMapGestureTimeout);
            // Each fix is sent straight away rather than waiting for the timer.
            onLocationAttempt();
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Sends the last known position, on each fix and at least every TaxiLocationRefreshMaxTime
     * seconds.
     */
    private void onLocationAttempt() {
        // Cancels a send still running so the newest position goes out. The last request argument
        // is true only while no ride fragment is shown. For example, a TaxiLocationRefreshMaxTime
        // of 60 schedules the timer for 60000 ms.
        LatLng location = ApplicationMilanoInTaxi.getLocation();
        onTaskCancel(mTaskLocation);
        mTaskLocation = new TaskLocation(this, mTaskLocationListener).run(new LocationRequest(mLoginData.DriverId, location.latitude, location.longitude, mFragmentRide == null));
        mLocationTimer.Schedule(mLoginData.TaxiLocationRefreshMaxTime * 1000L);
    }

    private final TaskLocation.TaskLocationListener mTaskLocationListener = new TaskLocation.TaskLocationListener() {
        @Override
        public void onDone(LocationResult result) {
            // A failed send leaves the state and toolbar unchanged; the timer set in
            // onLocationAttempt brings the next try.
            if (result.success) {
                mState = result.response.StateDescription;
                // State 0 is vacant, as in ZoneDriver.
                NotificationMilanoInTaxi.getInstance().onChangeState(mNotificationIntent, getTitleText(), mState,
                        result.response.State != null && result.response.State == 0);
                if (mFragmentRide == null)
                    onRefreshToolbar();
            }
        }
    };

    // Map

    private void onMapAttempt() {
        // The next fetch is scheduled from the listener, once this one ends.
        onTaskCancel(mTaskMap);
        mTaskMap = new TaskMap(this, mTaskMapListener).run(new MapRequest(mLoginData.DriverId, true));
    }

    private final TaskMap.TaskMapListener mTaskMapListener = new TaskMap.TaskMapListener() {
        @Override
        public void onDone(MapResult result) {
            // Markers change only on success, but the timer is re-armed either way. For example, a
            // DriverMapRefreshTimeout of 30 fetches again 30000 ms after each result.
            if (result.success)
                mMainMap.onZoneMarkerChange(result.response.MapZone, (float) mLoginData.DriverMapCountMinZoom);
            mMapTimer.Schedule(mLoginData.DriverMapRefreshTimeout * 1000L);
        }
    };

    // New rides

    private void onRideNewAttempt() {
        // RideNewTimeout goes to the task along with the request. The message counts sent are
        // those of the last answer, 0 at session start.
        onTaskCancel(mTaskRideNew);
        mTaskRideNew = new TaskRideNew(this, mLoginData.RideNewTimeout, mTaskRideNewListener)
                .run(new RideNewRequest(mLoginData.DriverId, mLoginData.SessionId, mNewCDMIMessages, mNewDriverMessages));
    }

    private final TaskRideNew.TaskRideNewListener mTaskRideNewListener = new TaskRideNew.TaskRideNewListener() {
        @Override
        public void onDone(RideNewResult result) {
            if (result.success) {
                mNewCDMIMessages = result.response.NewCDMIMessages;
                mNewDriverMessages = result.response.NewDriverMessages;
                NotificationMilanoInTaxi.getInstance().onChangeMessages(mNotificationIntent, mNewCDMIMessages, mNewDriverMessages);
                // A ride returns before the timer is re-armed, so polling stops until
                // onFragmentRideFinish starts it again. With no ride, or on failure, the poll
                // repeats after API_RETRY_INTERVAL seconds.
                if (result.response.Ride != null) {
                    onRide(result.response.Ride);
                    return;
                }
            }
            mRideNewTimer.Schedule(ApplicationMilanoInTaxi.API_RETRY_INTERVAL * 1000L);
        }
    };

    // Ride

    private void onRide(Ride ride) {
        // The notification goes out first, so the driver is told even when the screen is stopped.
        NotificationMilanoInTaxi.getInstance().onNewRide(mNotificationIntent, ride.getFullAddress());
        // A stopped launcher cannot build the ride screen; onStart shows it.
        if (getSupportFragmentManager().isStateSaved())
            mRidePending = ride;
        else
            onRideShow(ride);
    }

    private void onRideShow(Ride ride) {
        // Hides the map so the ride fills the screen. commitAllowingStateLoss avoids the exception
        // that commit throws if the state is saved by then.
        mFragmentRide = FragmentRide.newInstance(new ExtraActivityRide(mLoginData, ride));
        mMapView.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_ride, mFragmentRide).commitAllowingStateLoss();
    }

    private void onRideStop() {
        // Also works with no ride shown, as the logout path calls it. It restores the map, toolbar
        // and progress bar that the fragment may have changed.
        if (mFragmentRide != null)
            getSupportFragmentManager().beginTransaction().remove(mFragmentRide).commitAllowingStateLoss();
        mFragmentRide = null;
        NotificationMilanoInTaxi.getInstance().RidesCancel();
        mMapView.setVisibility(View.VISIBLE);
        mToolbar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onFragmentRideSetTitle(String title, String subtitle, boolean waiting) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public void onFragmentRideProgressBarIndeterminateVisibility(boolean visible) {
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFragmentRideSetToolbarVisibility(int visibility) {
        mToolbar.setVisibility(visibility);
    }

    @Override
    public void onFragmentRideFinish() {
        // onRideStop runs first and clears mFragmentRide, so the refreshed toolbar shows the
        // session title and the location send flags that no ride is shown.
        onRideStop();
        onRefreshToolbar();
        // The taxi is available again.
        onLocationAttempt();
        onRideNewAttempt();
    }

    // Menu

    private void onMenu() {
        // Each item carries its label and the resource id that identifies the entry.
        MainMenuItem[] items = new MainMenuItem[MENU.length];
        for (int i = 0; i < MENU.length; i++)
            items[i] = new MainMenuItem(new MainMenuEntry(getString(MENU[i]), MENU[i]));
        // The dialog is titled with the menu name and the driver's full name; a choice goes to
        // onMenu(int).
        new DialogMenu<MainMenuItem>(this, getString(R.string.activity_main_menu), mLoginData.DriverFirstName + " " + mLoginData.DriverLastName,
                items, new DialogMenu.OnDialogMenuSetListener<MainMenuItem>() {
            @Override
            public void onSet(MainMenuItem value) {
                onMenu(value.Entry.Id);
            }
        }).show();
    }

    /**
     * The entries that need the server's data fetch it first, with the progress dialog, and open
     * their screen when it comes. A failure offers to retry the same entry.
     */
    private void onMenu(int entry) {
        // Cancels an earlier fetch, so only the latest entry's result opens a screen.
        onTaskCancel(mTaskMenu);
        mTaskMenu = null;
        int driverId = mLoginData.DriverId;
        switch (entry) {
            case R.string.activity_main_menu_zone:
                mTaskMenu = new TaskZone(this, mTaskZoneListener).run(new ZoneRequest(driverId));
                break;
            case R.string.activity_main_menu_zones:
                mTaskMenu = new TaskZones(this, mTaskZonesListener).run(new ZonesRequest(driverId, false));
                break;
            case R.string.activity_main_menu_shifts:
                mTaskMenu = new TaskShifts(this, mTaskShiftsListener).run(new ShiftsRequest(driverId));
                break;
            case R.string.activity_main_menu_shiftex:
                mTaskMenu = new TaskShiftExs(this, mTaskShiftExsListener).run(new ShiftExsRequest(driverId));
                break;
            case R.string.activity_main_menu_messages:
                mTaskMenu = new TaskMessages(this, mTaskMessagesListener).run(new MessagesRequest(driverId));
                break;
            case R.string.activity_main_menu_rides:
                mTaskMenu = new TaskRides(this, mTaskRidesListener).run(new RidesRequest(driverId));
                break;
            case R.string.activity_main_menu_plate:
                onActivity(ActivityPlate.class, new ExtraActivityPlate(driverId), ACTIVITY_PLATE_CODE);
                break;
            case R.string.activity_main_menu_modifypassword:
                startActivityForResult(new Intent(this, ActivityModifyPassword.class).putExtra("driverid", driverId), ACTIVITY_MODIFYPASSWORD_CODE);
                break;
            case R.string.activity_main_menu_help:
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationMilanoInTaxi.HELP_URL)), ACTIVITY_HELP_CODE);
                break;
            case R.string.activity_main_menu_logout:
                mTaskMenu = new TaskLogout(this, mTaskLogoutListener).run(new LogoutRequest(driverId, mLoginData.SessionId));
                break;
        }
        // The progress dialog shows only when a fetch started; each listener stops it before
        // anything else.
        if (mTaskMenu != null)
            startProgress();
    }

    /**
     * Each screen opened this way receives its data in the "extra" parcel.
     */
    private void onActivity(Class<?> activity, Parcelable extra, int requestCode) {
        startActivityForResult(new Intent(this, activity).putExtra("extra", extra), requestCode);
    }

    private void onMenuFailure(int entry, int message, int retry, int cancel, String error) {
        // The message resource is formatted with the error text as its one argument. The entry is
        // kept so retry can run it again.
        showDialogFragmentSafe(FailureDialogFragment.newInstance(entry, String.format(getString(message), error), retry, cancel), "main_failure");
    }

    private final TaskZone.TaskZoneListener mTaskZoneListener = new TaskZone.TaskZoneListener() {
        @Override
        public void onDone(ZoneResult result) {
            stopProgress();
            // A successful answer with no ZoneId gets ActivityZone's own dialog instead of the
            // zone screen.
            if (!result.success)
                onMenuFailure(R.string.activity_main_menu_zone, R.string.task_zone_failure_message, R.string.task_zone_failure_retry, R.string.task_zone_failure_cancel, result.error);
            else if (result.response.ZoneId == null)
                showDialogFragmentSafe(ActivityZone.NullZoneDialogFragment.newInstance(), "zone_nullzone");
            else
                onActivity(ActivityZone.class, new ExtraActivityZone(result.response, mLoginData.DriverId), ACTIVITY_ZONE_CODE);
        }
    };

    private final TaskZones.TaskZonesListener mTaskZonesListener = new TaskZones.TaskZonesListener() {
        @Override
        public void onDone(ZonesResult result) {
            stopProgress();
            if (result.success)
                onActivity(ActivityZones.class, new ExtraActivityZones(result.response, mLoginData.DriverId), ACTIVITY_ZONES_CODE);
            else
                onMenuFailure(R.string.activity_main_menu_zones, R.string.task_zones_failure_message, R.string.task_zones_failure_retry, R.string.task_zones_failure_cancel, result.error);
        }
    };

    private final TaskShifts.TaskShiftsListener mTaskShiftsListener = new TaskShifts.TaskShiftsListener() {
        @Override
        public void onDone(ShiftsResult result) {
            stopProgress();
            if (result.success)
                onActivity(ActivityShifts.class, new ExtraActivityShifts(result.response, mLoginData.DriverId), ACTIVITY_SHIFTS_CODE);
            else
                onMenuFailure(R.string.activity_main_menu_shifts, R.string.task_shifts_failure_message, R.string.task_shifts_failure_retry, R.string.task_shifts_failure_cancel, result.error);
        }
    };

    private final TaskShiftExs.TaskShiftExsListener mTaskShiftExsListener = new TaskShiftExs.TaskShiftExsListener() {
        @Override
        public void onDone(ShiftExsResult result) {
            stopProgress();
            // servermessage is tested before success, so the server's text takes the place of the
            // generic failure. Any ShiftExType other than "Integrative", null included, opens the
            // ordinary request screen.
            if (result.servermessage)
                // The server's message is shown as it comes, with no retry.
                showDialogFragmentSafe(FailureDialogFragment.newInstance(R.string.activity_main_menu_shiftex, result.error, 0, R.string.task_shiftexs_failure_dismiss), "main_failure");
            else if (!result.success)
                onMenuFailure(R.string.activity_main_menu_shiftex, R.string.task_shiftexs_failure_message, R.string.task_shiftexs_failure_retry, R.string.task_shiftexs_failure_cancel, result.error);
            else if ("Integrative".equals(result.response.ShiftExType))
                onActivity(ActivityShiftExRequestIntegrative.class, new ExtraActivityShiftExRequest(result.response, mLoginData.DriverId, mLoginData.Email), ACTIVITY_SHIFTEXREQUEST_INTEGRATIVE_CODE);
            else
                onActivity(ActivityShiftExRequestOrdinary.class, new ExtraActivityShiftExRequest(result.response, mLoginData.DriverId, mLoginData.Email), ACTIVITY_SHIFTEXREQUEST_ORDINARY_CODE);
        }
    };

    private final TaskMessages.TaskMessagesListener mTaskMessagesListener = new TaskMessages.TaskMessagesListener() {
        @Override
        public void onDone(MessagesResult result) {
            stopProgress();
            if (result.success)
                onActivity(ActivityMessages.class, new ExtraActivityMessages(result.response, mLoginData.DriverId, mNotificationIntent), ACTIVITY_MESSAGES_CODE);
            else
                onMenuFailure(R.string.activity_main_menu_messages, R.string.task_messages_failure_message, R.string.task_messages_failure_retry, R.string.task_messages_failure_cancel, result.error);
        }
    };

    private final TaskRides.TaskRidesListener mTaskRidesListener = new TaskRides.TaskRidesListener() {
        @Override
        public void onDone(RidesResult result) {
            stopProgress();
            if (result.success)
                onActivity(ActivityRides.class, new ExtraActivityRides(result.response, mLoginData.DriverId), ACTIVITY_RIDE_CODE);
            else
                onMenuFailure(R.string.activity_main_menu_rides, R.string.task_rides_failure_message, R.string.task_rides_failure_retry, R.string.task_rides_failure_cancel, result.error);
        }
    };

    private final TaskLogout.TaskLogoutListener mTaskLogoutListener = new TaskLogout.TaskLogoutListener() {
        @Override
        public void onDone(LogoutResult result) {
            stopProgress();
            // Clears the ride, then the session, then the saved credentials, so the next launch
            // shows the form instead of logging in by itself. A failure keeps the session running.
            if (result.success) {
                onRideStop();
                onSessionStop();
                getSettings().setLoginData(null, null);
                onLogin();
            } else
                onMenuFailure(R.string.activity_main_menu_logout, R.string.task_logout_failure_message, R.string.task_logout_failure_retry, R.string.task_logout_failure_cancel, result.error);
        }
    };

    /**
     * Pairs a label with the string id that onMenu(int) switches on.
     */
    private static class MainMenuEntry extends MenuEntry {
        private final int Id;

        MainMenuEntry(String text, int id) {
            super(text);
            Id = id;
        }
    }

    private static class MainMenuItem extends MenuItem<MainMenuEntry> {
        MainMenuItem(MainMenuEntry entry) {
            super(entry, true);
        }
    }

    /**
     * Failure of a menu entry's fetch. Retry runs the same entry again; without a retry text only
     * the other button is shown.
     */
    public static class FailureDialogFragment extends DialogFragment {
        /**
         * The arguments go in the bundle so the dialog can be rebuilt after recreation. Because it
         * is not cancelable, only its buttons close it.
         */
        public static FailureDialogFragment newInstance(int entry, String message, int retry, int cancel) {
            FailureDialogFragment f = new FailureDialogFragment();
            Bundle args = new Bundle();
            args.putInt("entry", entry);
            args.putString("message", message);
            args.putInt("retry", retry);
            args.putInt("cancel", cancel);
            f.setArguments(args);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Retry calls back into the activity the dialog is attached to when it is built.
            final ActivityMain activity = (ActivityMain) getActivity();
            final Bundle args = getArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(args.getString("message"))
                    .setNegativeButton(args.getInt("cancel"), null);
            if (args.getInt("retry") != 0)
                builder.setPositiveButton(args.getInt("retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onMenu(args.getInt("entry"));
                    }
                });
            return builder.create();
        }
    }
}
