/*
 * Runs the driver's screen for one taxi ride. It starts from the ride passed in the fragment
 * arguments, then keeps the buttons, title, map, ringtone and two timeout timers in step with the
 * latest Progress the server returns. Every Progress goes through onProgress. While the ride is
 * active, onProgress starts another RideProgressRequest, so each answer triggers the next poll;
 * once the ride is no longer active, the screen finishes, sometimes after a message dialog. GPS
 * fixes move the taxi marker and, in the states before pickup, start route requests whose result
 * fills the distance, duration and title. Each driver action is sent through its own Task object,
 * and every failure opens a non-cancelable dialog that offers retry or finish.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import it.selbera.milanointaxi.taxi.api.DirectionsData;
import it.selbera.milanointaxi.taxi.api.DirectionsRequest;
import it.selbera.milanointaxi.taxi.api.DirectionsResult;
import it.selbera.milanointaxi.taxi.api.Progress;
import it.selbera.milanointaxi.taxi.api.RideAcceptRequest;
import it.selbera.milanointaxi.taxi.api.RideAcceptResponse;
import it.selbera.milanointaxi.taxi.api.RideAcceptResult;
import it.selbera.milanointaxi.taxi.api.RideAcceptTimeoutRequest;
import it.selbera.milanointaxi.taxi.api.RideAcceptTimeoutResponse;
import it.selbera.milanointaxi.taxi.api.RideAcceptTimeoutResult;
import it.selbera.milanointaxi.taxi.api.RideBeginRequest;
import it.selbera.milanointaxi.taxi.api.RideBeginResponse;
import it.selbera.milanointaxi.taxi.api.RideBeginResult;
import it.selbera.milanointaxi.taxi.api.RideCancelRequest;
import it.selbera.milanointaxi.taxi.api.RideCancelResponse;
import it.selbera.milanointaxi.taxi.api.RideCancelResult;
import it.selbera.milanointaxi.taxi.api.RideEndRequest;
import it.selbera.milanointaxi.taxi.api.RideEndResponse;
import it.selbera.milanointaxi.taxi.api.RideEndResult;
import it.selbera.milanointaxi.taxi.api.RideGatheringRequest;
import it.selbera.milanointaxi.taxi.api.RideGatheringResponse;
import it.selbera.milanointaxi.taxi.api.RideGatheringResult;
import it.selbera.milanointaxi.taxi.api.RideNotFoundRequest;
import it.selbera.milanointaxi.taxi.api.RideNotFoundResponse;
import it.selbera.milanointaxi.taxi.api.RideNotFoundResult;
import it.selbera.milanointaxi.taxi.api.RideProgressRequest;
import it.selbera.milanointaxi.taxi.api.RideProgressResponse;
import it.selbera.milanointaxi.taxi.api.RideProgressResult;
import it.selbera.milanointaxi.taxi.api.RideRejectRequest;
import it.selbera.milanointaxi.taxi.api.RideRejectResponse;
import it.selbera.milanointaxi.taxi.api.RideRejectResult;
import it.selbera.milanointaxi.taxi.api.RideTimeoutRequest;
import it.selbera.milanointaxi.taxi.api.RideTimeoutResponse;
import it.selbera.milanointaxi.taxi.api.RideTimeoutResult;

import java.util.Locale;

/**
 * The hosting activity is cast to FragmentRideListener wherever the title, toolbar, progress
 * indicator or finish must be reported, so it has to implement that interface; each such call
 * skips when getActivity returns null.
 */
public class FragmentRide extends FragmentMilanoInTaxi {

    /**
     * Argument key under which newInstance stores the ExtraActivityRide and onCreate reads it
     * back.
     */
    public static final String EXTRA = "extra";

    /**
     * Puts the extra in the arguments Bundle rather than a field because the framework keeps
     * arguments when it recreates the fragment, so onCreate can always read them again.
     */
    public static final FragmentRide newInstance (ExtraActivityRide extra) {
        FragmentRide f = new FragmentRide();
        Bundle args = new Bundle(1);
        args.putParcelable(EXTRA, extra);
        f.setArguments(args);
        return f;
    }

    /**
     * Holds the driver id, session id, initial ride, timeouts, gathering destination and address;
     * it is read-only for the whole fragment.
     */
    private ExtraActivityRide mExtra;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is assumed non-null, so the fragment must be created through newInstance;
        // the extra must be set before onViewCreated, because onInit reads it.
        mExtra = getArguments().getParcelable(EXTRA);
    }

    /**
     * Public no-argument constructor that the framework needs to re-create the fragment; all data
     * comes from the arguments instead.
     */
    public FragmentRide () {
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_ride, container, false);
        return view;
    }

    private ProgressBar mProgressBar;
    private FragmentRideMap mFragmentRideMap;
    private View mDialog;
    private Button mAccept;
    private Button mReject;
    private View mDurationDialog;
    private TextView mDurationDialogTitle;
    private Button mBegin;
    private TextView mDurationDuration;
    /**
     * Text colors taken from the layout before any change, so onSetDuration can bring back the
     * default look when the driver has not chosen a duration.
     */
    ColorStateList mDurationDurationDefaultColor;
    private View mDurationMinus;
    /**
     * Each click listener only forwards to the matching public onX method, which keeps the button
     * wiring separate from the ride logic.
     */
    private View.OnClickListener mRejectOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onReject();
        }
    };
    private View.OnClickListener mAcceptOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onAccept();
        }
    };
    private View.OnClickListener mDurationMinusOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onDurationMinus();
        }
    };
    private View mDurationPlus;

    private View.OnClickListener mDurationPlusOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onDurationPlus();
        }
    };
    private Button mCancel;
    private Button mGathering;
    private Button mNotFound;
    private TextView mDurationDurationMnutes;
    private Button mEnd;

    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onCancel();
        }
    };

    private View.OnClickListener mGatheringOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onGathering();
        }
    };

    private View.OnClickListener mNotFoundOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onNotFound();
        }
    };

    private View.OnClickListener mBeginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onBegin();
        }
    };
    private View.OnClickListener mEndOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            onEnd();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view lookup, timer and service has to be ready before onInit at the end of this
        // method, because onInit goes through onSetDuration, onProgress and onLocationStart, which
        // use all of them.
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = (ProgressBar)findViewById(R.id.fragment_ride_progressbar);

        // A new map fragment is created each time the view is created and placed into the map
        // container with replace, so any map fragment already there is swapped out.
        mFragmentRideMap = FragmentRideMap.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_ride_map, mFragmentRideMap).commit();

        mDialog = findViewById(R.id.fragment_ride_dialog);
        // Hidden until onRefresh decides, from the ride state, whether the action area is shown.
        mDialog.setVisibility(View.GONE);

        mAccept = (Button) findViewById(R.id.fragment_ride_accept);
        mAccept.setOnClickListener(mAcceptOnClickListener);

        mReject = (Button) findViewById(R.id.fragment_ride_reject);
        mReject.setOnClickListener(mRejectOnClickListener);

        mDurationDialog = findViewById(R.id.fragment_ride_duration_dialog);
        mDurationDialog.setVisibility(View.GONE);

        mDurationDialogTitle = (TextView) findViewById(R.id.fragment_ride_duration_dialog_title);

        mDurationMinus = findViewById(R.id.fragment_ride_duration_dialog_minus);
        mDurationMinus.setOnClickListener(mDurationMinusOnClickListener);

        mDurationPlus = findViewById(R.id.fragment_ride_duration_dialog_plus);
        mDurationPlus.setOnClickListener(mDurationPlusOnClickListener);

        mDurationDuration = (TextView) findViewById(R.id.fragment_ride_duration_dialog_duration);
        // Captured here, before onSetDuration first changes the color.
        mDurationDurationDefaultColor = mDurationDuration.getTextColors();

        mDurationDurationMnutes = (TextView) findViewById(R.id.fragment_ride_duration_dialog_duration_minutes);

        mReject = (Button) findViewById(R.id.fragment_ride_reject);
        mReject.setOnClickListener(mRejectOnClickListener);

        mCancel = (Button) findViewById(R.id.fragment_ride_cancel);
        mCancel.setOnClickListener(mCancelOnClickListener);

        mGathering = (Button) findViewById(R.id.fragment_ride_gathering);
        mGathering.setOnClickListener(mGatheringOnClickListener);

        mNotFound = (Button) findViewById(R.id.fragment_ride_notfound);
        mNotFound.setOnClickListener(mNotFoundOnClickListener);

        mBegin = (Button) findViewById(R.id.fragment_ride_begin);
        mBegin.setOnClickListener(mBeginOnClickListener);

        mEnd = (Button) findViewById(R.id.fragment_ride_end);
        mEnd.setOnClickListener(mEndOnClickListener);

        // Both timers must exist before onInit, since onProgress calls onRefreshTimeout and
        // onRefreshAcceptTimeout straight away.
        mTimeoutTimer = new Timer(mTimeoutTimerListener);
        mAcceptTimeoutTimer = new Timer(mAcceptTimeoutTimerListener);

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // The ringtone comes from the app settings; RingtoneManager.getRingtone can return null,
        // which is why onPlayRingtone and onStopRingtone check for null.
        mRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), ApplicationMilanoInTaxi.getSettings().getRingtone());

        onInit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Resets the route and task state, shows a default driver duration, prepares the notification
     * ringtone, starts GPS and then feeds the ride carried in the extra as the first Progress, so
     * the screen has a state before any server answer arrives.
     */
    private void onInit () {
        mDirectionsData = null;
        // 300 seconds shows as 5 minutes; set=false keeps the default color and skips onSetTitle,
        // which would read mProgress before it has been assigned.
        onSetDuration(300, false); // seconds
        mTaskDirections = null;
        mTaskRideProgress = null;

        onInitNotificationRingtone();

        onLocationStart();

        // mProgress is still null here, so onProgress computes mStateChanged as false and plays no
        // notification for the first state.
        onProgress(new Progress(mExtra.Ride));
    }

    private int getDriverId () {
        return mExtra.DriverId;
    }

    private int getSessionId () {
        return mExtra.SessionId;
    }

    private int getRideId () {
        return mExtra.Ride.Id;
    }

    /**
     * Only one progress request is kept; a new attempt cancels the previous one first.
     */
    private TaskRideProgress mTaskRideProgress;

    private void onRideProgress () {
        onRideProgressAttempt();
    }

    private void onRideProgressAttempt () {
        // The request carries the current mProgress, so the server receives the state the screen
        // is showing now.
        RideProgressRequest request = new RideProgressRequest(getDriverId(), getSessionId(), getRideId(), mProgress);

        onRideProgressCancel();

        // RideProgressTimeout from the extra is passed to the task together with the listener that
        // routes the result back to onRideProgressDone.
        mTaskRideProgress = new TaskRideProgress(getActivity(), mExtra.RideProgressTimeout, mTaskRideProgressListener);
        mTaskRideProgress.run(request);
    }

    protected TaskRideProgress.TaskRideProgressListener mTaskRideProgressListener = new TaskRideProgress.TaskRideProgressListener () {
        @Override
        public void onDone(RideProgressResult result) {
            onRideProgressDone(result);
        }
    };

    public void onRideProgressDone(RideProgressResult result) {
        // Three outcomes: success feeds the new Progress into onProgress. A failed response whose
        // Result.Code is -101 or -102 ends the screen at once through onFailure, with no retry
        // offered. Any other failure, including one with no response, shows the retry dialog.
        if (result.success)
            onRideProgressSuccess(result.response);
        else if (!result.success && result.response != null && (result.response.Result.Code == -101 || result.response.Result.Code == -102)) {
            onFailure();
        } else
            onRideProgressFailure(result.error);
    }

    private void onRideProgressFailure (String text) {
        // The error text is put into the localized message through String.format; the tag
        // identifies the dialog for showDialogFragmentSafe.
        showDialogFragmentSafe(RideProgressFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_rideprogress_failure_message), text)), "rideprogress_failure");
    }

    /**
     * Cancelling is guarded by a null check and any exception is swallowed, so this can be called
     * at any time, including from onDestroy before a task was ever created.
     */
    private void onRideProgressCancel () {
        if (mTaskRideProgress != null)
            try {
                mTaskRideProgress.cancel(true);
            } catch (Exception exception) {
            }
    }

    /**
     * Passing the Progress to onProgress closes the polling loop: while the ride stays active,
     * onProgress immediately starts the next onRideProgress.
     */
    public void onRideProgressSuccess(RideProgressResponse response) {
        onProgress(response.Progress);
    }

    private LocationManager mLocationManager;
    /**
     * Gate checked in onLocationChanged, so a fix delivered after onLocationStop is ignored.
     */
    private boolean mLocationActive = false;
    /**
     * Last adjusted GPS fix; it stays null until the first fix, and getTaxiLocation falls back to
     * the application location until then.
     */
    private Location mLocation = null;

    private void onLocationStart () {
        mLocationActive = true;
        try {
            // Zero minimum time and distance ask for every GPS update. The
            // IllegalArgumentException, which LocationManager throws for an unknown provider, is
            // only printed, so the screen keeps working with the fallback location.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
    }

    private void onLocationStop () {
        mLocationActive = false;
        // Clearing the flag first means an update already on its way is dropped even if it arrives
        // during removal.
        mLocationManager.removeUpdates(mLocationListener);
    }

    private final LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged (Location location) {
            // Every raw fix goes through ApplicationMilanoInTaxi.adjustLocation before this
            // fragment uses it.
            FragmentRide.this.onLocationChanged(ApplicationMilanoInTaxi.adjustLocation(location));
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private void onLocationChanged (Location location) {
        if (mLocationActive) {
            mLocation = location;
            onLocationUpdate();
        }
    }

    /**
     * Returns the latest GPS fix as a LatLng, or the application-wide location when no fix has
     * arrived yet, so requests always carry some coordinates.
     */
    private LatLng getTaxiLocation () {
        if (mLocation == null)
            return ApplicationMilanoInTaxi.getLocation();

        return new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
    }

    /**
     * The route target is the destination held by the extra and does not change during the ride.
     */
    private LatLng getGatheringLocation () {
        return mExtra.getDestination();
    }

    private void onLocationUpdate () {
        // goal is true only in the ClienteABordo state; the map receives it with every taxi
        // position change.
        boolean goal = mProgress.State == RideState.ClienteABordo.Id;
        mFragmentRideMap.onTaxiLocationChange(getTaxiLocation(), goal);

        // Each new fix also refreshes the route, which starts a new directions request when the
        // taxi has moved.
        onRefreshMap();
    }

    private Ringtone mRingtone;

    /**
     * Does nothing once the ride is inactive. In the states listed by getShowDirectionsData it
     * keeps the route up to date; in any other active state it clears the stored route and removes
     * it from the map.
     */
    private void onRefreshMap () {
        if (mProgress.Active) {
            if (getShowDirectionsData()) {
                // When onRefresh changed the dialog visibility, the stored route is pushed to the
                // map again once and the flag is reset, so the map can adjust to the new layout
                // without waiting for a new route.
                if (mDialogLayoutChanged) {
                    mDialogLayoutChanged = false;
                    mFragmentRideMap.onDirectionsDataChange(getGatheringLocation(), mDirectionsData);
                }
                onDirections();
            } else {
                mDirectionsData = null;
                mFragmentRideMap.onDirectionsDataChange(getGatheringLocation(), null);
            }
        }
    }

    /**
     * Last route between taxi and gathering point; null until the first successful directions
     * result and after leaving the route states.
     */
    private DirectionsData mDirectionsData;
    /**
     * Non-null only while a directions request is running; getUpdateDirectionsData uses it to
     * allow just one request at a time.
     */
    private TaskDirections mTaskDirections;

    private void onDirections () {
        if (getUpdateDirectionsData())
            onDirectionsAttempt();
    }

    /**
     * The route is shown only in Nuova, AttesaAccettazioneTassista, AccettataDalTassista and
     * ConfermataDalCliente.
     */
    public boolean getShowDirectionsData () {
        return mProgress.State == RideState.Nuova.Id
                || mProgress.State == RideState.AttesaAccettazioneTassista.Id
                || mProgress.State == RideState.AccettataDalTassista.Id
                || mProgress.State == RideState.ConfermataDalCliente.Id;
    }

    public boolean getUpdateDirectionsData () {
        // A new route is requested only when none is running and either there is no route or its
        // origin or destination differ from the current points. LatLng.equals compares exact
        // coordinates, so any movement of the taxi counts as a change once the running request has
        // finished.
        return mTaskDirections == null && (mDirectionsData == null || !(mDirectionsData.Origin.equals(getTaxiLocation()) && mDirectionsData.Destination.equals(getGatheringLocation())));
    }

    private void onDirectionsAttempt () {
        // Both points are read at send time; the returned DirectionsData carries the Origin and
        // Destination that getUpdateDirectionsData later compares.
        DirectionsRequest request = new DirectionsRequest(getTaxiLocation(), getGatheringLocation());

        onDirectionsCancel();

        mTaskDirections = new TaskDirections(getActivity(), mTaskDirectionsListener);
        mTaskDirections.run(request);
    }

    protected TaskDirections.TaskDirectionsListener mTaskDirectionsListener = new TaskDirections.TaskDirectionsListener () {
        @Override
        public void onDone(DirectionsResult result) {
            onDirectionsDone(result);
        }
    };

    public void onDirectionsDone (final DirectionsResult result) {
        // Cleared first, on failure too, so the next location update or refresh is allowed to
        // start a new request.
        mTaskDirections = null;
        if (result.success)
            onDirectionsSuccess(result.data);
        else
            onDirectionsFailure(result.error);
    }

    /**
     * A failed route leaves mDirectionsData unchanged; since mTaskDirections is already null, the
     * next update tries again.
     */
    private void onDirectionsFailure(String text) {
    }

    private void onDirectionsCancel () {
        if (mTaskDirections != null)
            try {
                mTaskDirections.cancel(true);
            } catch (Exception exception) {
            }
    }

    public void onDirectionsSuccess(DirectionsData directionsData) {
        // The route is stored before the duration and title are updated, because both read
        // mDirectionsData.
        mDirectionsData = directionsData;

        onDurationDirectionsSuccess();

        onSetTitle();
        mFragmentRideMap.onDirectionsDataChange(getGatheringLocation(), directionsData);
    }

    /**
     * Driver's announced arrival time in seconds; onRideAcceptAttempt sends it with the
     * acceptance.
     */
    private int mDurationDriver;
    /**
     * True once the duration comes from a route or from the plus and minus buttons; after that,
     * new routes no longer overwrite it.
     */
    private boolean mDurationDriverSet;

    /**
     * Whole minutes by integer division, never less than 1: 300 gives 5, 119 gives 1, 59 gives 0
     * and is raised to 1.
     */
    private int getDurationMinutes(int durationSeconds) {
        int durationMinutes = durationSeconds / 60;
        durationMinutes = durationMinutes == 0 ? 1 : durationMinutes;
        return durationMinutes;
    }

    /**
     * Stores the duration in seconds, shows it in minutes and colors it: default while not set,
     * accent when it equals the route's minutes, white otherwise. For example, a route of 420
     * seconds and a driver value of 480 seconds give 7 and 8 minutes, so the text is white.
     */
    private void onSetDuration (int duration, boolean set) {
        mDurationDriver = duration;
        mDurationDriverSet = set;
        int durationMinutes = getDurationMinutes(mDurationDriver);

        mDurationDuration.setText(String.valueOf(durationMinutes));

        boolean matchesRoute = mDirectionsData != null && getDurationMinutes(mDurationDriver) == getDurationMinutes(mDirectionsData.Duration);
        if (!mDurationDriverSet) {
            mDurationDuration.setTextColor(mDurationDurationDefaultColor);
        } else if (matchesRoute) {
            int color = ContextCompat.getColor(getContext(), R.color.accent);
            mDurationDuration.setTextColor(color);
        } else {
            int color = ContextCompat.getColor(getContext(), R.color.white);
            mDurationDuration.setTextColor(color);
        }
        // The title is only refreshed for a set value because the subtitle includes the driver
        // duration and onInit calls this before mProgress exists.
        if (mDurationDriverSet)
            onSetTitle();
    }

    /**
     * Copies the route duration into the driver duration only the first time; once the driver has
     * a set value, later routes just recolor it through onSetTitle.
     */
    private void onDurationDirectionsSuccess () {
        if (!mDurationDriverSet)
            if (mDirectionsData != null)
                onSetDuration(mDirectionsData.Duration, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Location updates, every pending request, the ringtone and the timeout timers are all
        // stopped before super.onDestroy. Otherwise late callbacks would reach a destroyed fragment.
        onLocationStop();
        onRideProgressCancel();
        onDirectionsCancel();
        onRideRejectCancel();
        onRideAcceptCancel();
        onRideTimeoutCancel();
        onRideAcceptTimeoutCancel();
        onRideCancelCancel();
        onRideGatheringCancel();
        onRideNotFoundCancel();
        onRideBeginCancel();
        onRideEndCancel();
        onStopRingtone();
        mTimeoutTimer.Cancel();
        mAcceptTimeoutTimer.Cancel();

        super.onDestroy();
    }

    /**
     * Retry dialog for a failed progress poll. Retry sends the poll again, and the other button
     * ends the screen. It cannot be dismissed any other way, so one of the two paths is always
     * taken.
     */
    public static class RideProgressFailureDialogFragment extends DialogFragment {
        public static RideProgressFailureDialogFragment newInstance (Fragment target, String message) {
            RideProgressFailureDialogFragment f = new RideProgressFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The owning fragment is found through the target fragment set in newInstance, which
            // has to be a FragmentRide.
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_rideprogress_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideProgressAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_rideprogress_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * Public entry points for the buttons. Reject and cancel ask for confirmation first; the other
     * actions send their request straight away.
     */
    public void onReject () {
        onRideReject();
    }

    public void onAccept () {
        onRideAccept();
    }

    public void onCancel () {
        onRideCancel();
    }

    public void onGathering () {
        onRideGathering();
    }

    public void onNotFound () {
        onRideNotFound();
    }

    public void onBegin () {
        onRideBegin();
    }

    public void onEnd () {
        onRideEnd();
    }

    /**
     * Set by onRefresh when the action dialog appears or disappears, and consumed by onRefreshMap
     * to push the route to the map once more.
     */
    private boolean mDialogLayoutChanged;

    private String getTitle () {
        // The title is always the ride's full address; only the subtitle depends on the state.
        return mExtra.getFullAddress();
    }

    private String getSubTitle () {
        // Three states have a fixed localized subtitle. Otherwise, when a route is shown, the
        // subtitle is the distance text followed by the driver's minutes, with the server's state
        // description appended in lowercase when present. Without a route, the state description
        // alone is used.
        if (mProgress.State == RideState.AccettataDalTassista.Id)
            return getString(R.string.ridestate_accettata_dal_tassista);
        if (mProgress.State == RideState.ConfermataDalCliente.Id)
            return getString(R.string.ridestate_confermata_dal_cliente);
        if (mProgress.State == RideState.InRaccolta.Id)
            return getString(R.string.ridestate_in_raccolta);

        if (mDirectionsData != null && getShowDirectionsData()) {
            int routeMinutes = getDurationMinutes(mDirectionsData.Duration);
            // The 1-minute case uses its own string, while larger values go through a format
            // string. routeMinutes only decides which form is used for the route and is not shown
            // in the subtitle.
            String duration = routeMinutes == 1 ? getString(R.string.fragment_ride_directions_duration_minute) : String.format(getString(R.string.fragment_ride_directions_duration), routeMinutes);
            int driverMinutes = getDurationMinutes(mDurationDriver);
            String durationDriver = driverMinutes == 1 ? getString(R.string.fragment_ride_directions_duration_minute) : String.format(getString(R.string.fragment_ride_directions_duration), driverMinutes);
            String subTitle = mDirectionsData.DistanceText + " " + durationDriver;
            return mProgress.StateDescription != null ? subTitle + ": " + mProgress.StateDescription.toLowerCase(Locale.getDefault()) : subTitle;
        } else {
            return mProgress.StateDescription;
        }
    }

    /**
     * Reported to the activity with the title; true only in AccettataDalTassista and InRaccolta.
     */
    private boolean getWaiting () {
        return mProgress.State == RideState.AccettataDalTassista.Id
                || mProgress.State == RideState.InRaccolta.Id;
    }

    private void onSetDurationDialogTitle () {
        if (mDirectionsData != null && getShowDirectionsData()) {
            // Spaces in the distance are replaced by non-breaking spaces so the distance is not
            // split across lines. The replacement keeps the length, so start still marks where the
            // distance begins: an address of 10 characters plus ": " plus "1.2 km" gives 18
            // characters and start 12.
            String string = mExtra.getFullAddress() + ": " + mDirectionsData.DistanceText.replace(' ', '\u00A0');
            int start = string.length() - mDirectionsData.DistanceText.length();

            SpannableString spannable = new SpannableString(string);
            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.accent));
            // Only the distance part gets the accent color; EXCLUSIVE_EXCLUSIVE keeps the span
            // from growing if text were inserted at its edges.
            spannable.setSpan(span, start, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mDurationDialogTitle.setText(spannable);
        } else {
            mDurationDialogTitle.setText(mExtra.getFullAddress());
        }
    }

    /**
     * Updates the duration dialog title and the activity title together, so both always show the
     * same route data.
     */
    private void onSetTitle () {
        onSetDurationDialogTitle();

        FragmentRideListener listener = (FragmentRideListener) getActivity();
        if (listener != null)
            listener.onFragmentRideSetTitle(getTitle(), getSubTitle(), getWaiting());
    }

    private void onSetToolbarVisibility (int visibility) {
        FragmentRideListener listener = (FragmentRideListener) getActivity();
        if (listener != null)
            listener.onFragmentRideSetToolbarVisibility(visibility);
    }

    /**
     * Shows the progress bar and disables every action button, so a second action cannot start
     * while a request is running. Only onEndTransition enables them again, and only onProgress
     * calls it, so the controls stay locked until a new Progress arrives, also after an action
     * succeeds or a retry is chosen.
     */
    private void onStartTransition () {
        mProgressBar.setVisibility(View.VISIBLE);

        FragmentRideListener listener = (FragmentRideListener) getActivity();
        if (listener != null)
            listener.onFragmentRideProgressBarIndeterminateVisibility(true);

        mReject.setEnabled(false);
        mAccept.setEnabled(false);
        mDurationMinus.setEnabled(false);
        mDurationPlus.setEnabled(false);
        mCancel.setEnabled(false);
        mGathering.setEnabled(false);
        mNotFound.setEnabled(false);
        mBegin.setEnabled(false);
        mEnd.setEnabled(false);
    }

    /**
     * Undoes onStartTransition; visibility is handled separately by onRefresh, so hidden buttons
     * stay hidden even when enabled.
     */
    private void onEndTransition () {
        mProgressBar.setVisibility(View.GONE);

        FragmentRideListener listener = (FragmentRideListener) getActivity();
        if (listener != null)
            listener.onFragmentRideProgressBarIndeterminateVisibility(false);

        mReject.setEnabled(true);
        mAccept.setEnabled(true);
        mDurationMinus.setEnabled(true);
        mDurationPlus.setEnabled(true);
        mCancel.setEnabled(true);
        mGathering.setEnabled(true);
        mNotFound.setEnabled(true);
        mBegin.setEnabled(true);
        mEnd.setEnabled(true);
    }

    /**
     * Callbacks the hosting activity must provide: title and subtitle with the waiting flag, the
     * indeterminate progress indicator, toolbar visibility, and closing the ride screen.
     */
    public interface FragmentRideListener {
        void onFragmentRideSetTitle(String title, String subtitle, boolean waiting);
        void onFragmentRideProgressBarIndeterminateVisibility(boolean visible);
        void onFragmentRideFinish ();
        void onFragmentRideSetToolbarVisibility(int visibility);
    }

    private void onRefresh () {
        // The title is refreshed first; the notification plays only when onProgress saw a state
        // different from the previous one.
        onSetTitle();

        if (mStateChanged)
            onPlayNotification();

        // Each flag picks the controls for one state: accept and duration in
        // AttesaAccettazioneTassista, gathering in ConfermataDalCliente, not-found and begin in
        // InRaccolta, end in ClienteABordo. The action area is visible in any of them.
        boolean waitingAcceptanceTimeout = mProgress.State == RideState.AttesaAccettazioneTassista.Id;
        boolean waitingConfirmationTimeout = mProgress.State == RideState.ConfermataDalCliente.Id;
        boolean arrivalTimeout = mProgress.State == RideState.InRaccolta.Id;
        boolean toDestination = mProgress.State == RideState.ClienteABordo.Id;
        boolean visible = waitingAcceptanceTimeout || waitingConfirmationTimeout || arrivalTimeout || toDestination;

        // Compares the new visibility with the current one before setting it; this is the only
        // place that makes onRefreshMap push the route again.
        mDialogLayoutChanged = visible != (mDialog.getVisibility() == View.VISIBLE);
        mDialog.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Reject and cancel are hidden in every state by this method.
        mReject.setVisibility(View.GONE);
        mAccept.setVisibility(waitingAcceptanceTimeout ? View.VISIBLE : View.GONE);

        mDurationDialog.setVisibility(waitingAcceptanceTimeout ? View.VISIBLE : View.GONE);
        // The toolbar is hidden while the duration dialog is shown, and shown in every other
        // state.
        onSetToolbarVisibility(waitingAcceptanceTimeout ? View.GONE : View.VISIBLE);

        mCancel.setVisibility(View.GONE);
        mGathering.setVisibility(waitingConfirmationTimeout ? View.VISIBLE : View.GONE);
        mNotFound.setVisibility(arrivalTimeout ? View.VISIBLE : View.GONE);
        mBegin.setVisibility(arrivalTimeout ? View.VISIBLE : View.GONE);
        mEnd.setVisibility(toDestination ? View.VISIBLE : View.GONE);
    }

    public void onDurationMinus () {
        // Stops at 1 minute: from 120 seconds it goes to 60 seconds, but at 90 seconds, shown as
        // 1, nothing changes.
        if (getDurationMinutes(mDurationDriver) > 1)
            onSetDuration(mDurationDriver - 60, true); // seconds
    }

    public void onDurationPlus () {
        // A step of 60 from under 60 seconds would still show 1 minute, so 120 is added in that
        // case: 30 seconds becomes 150, shown as 2. From 60 seconds the step is 60, giving 120,
        // also shown as 2.
        int increment = getDurationMinutes(mDurationDriver + 60) == 1 ? 120 : 60;
        onSetDuration(mDurationDriver + increment, true); // seconds
    }

    /**
     * The controls are locked and the ringtone is stopped before the request is sent, so the alert
     * ends as soon as the driver accepts.
     */
    private void onRideAccept () {
        onStartTransition();
        onStopRingtone();
        onRideAcceptAttempt();
    }

    private TaskRideAccept mTaskRideAccept;

    private void onRideAcceptAttempt() {
        LatLng location = getTaxiLocation();
        // Route distance and duration are sent as null when no route has arrived yet; the driver's
        // own duration in seconds is always sent along with the current position.
        RideAcceptRequest request = new RideAcceptRequest(getDriverId(), getRideId(), mDirectionsData == null ? null : Integer.valueOf(mDirectionsData.Distance), mDirectionsData == null ? null : Integer.valueOf(mDirectionsData.Duration), location.latitude, location.longitude, mDurationDriver);

        onRideAcceptCancel();

        mTaskRideAccept = new TaskRideAccept(getActivity(), mTaskRideAcceptListener);
        mTaskRideAccept.run(request);
    }

    protected TaskRideAccept.TaskRideAcceptListener mTaskRideAcceptListener = new TaskRideAccept.TaskRideAcceptListener () {
        @Override
        public void onDone(RideAcceptResult result) {
            onRideAcceptDone(result);
        }
    };

    /**
     * Success and failure are split on result.success alone; on failure only the error text is
     * used.
     */
    public void onRideAcceptDone(RideAcceptResult result) {
        if (result.success)
            onRideAcceptSuccess(result.response);
        else
            onRideAcceptFailure(result.error);
    }

    /**
     * Nothing happens on success; the controls stay locked until the progress poll delivers a new
     * state.
     */
    public void onRideAcceptSuccess(RideAcceptResponse response) {
    }

    private void onRideAcceptFailure(String text) {
        showDialogFragmentSafe(RideAcceptFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_rideaccept_failure_message), text)), "rideaccept_failure");
    }

    private void onRideAcceptCancel () {
        if (mTaskRideAccept != null)
            try {
                mTaskRideAccept.cancel(true);
            } catch (Exception exception) {
            }
    }

    /**
     * Same retry or finish pattern as the progress dialog, but retry sends the acceptance again
     * with the location and duration current at that moment.
     */
    public static class RideAcceptFailureDialogFragment extends DialogFragment {
        public static RideAcceptFailureDialogFragment newInstance (Fragment target, String message) {
            RideAcceptFailureDialogFragment f = new RideAcceptFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_rideaccept_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideAcceptAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_rideaccept_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * Reject first asks for confirmation through a non-cancelable dialog; nothing is locked or
     * stopped until the driver confirms.
     */
    private void onRideRejectConfirm () {
        showDialogFragmentSafe(RideRejectConfirmConfirmDialogFragment.newInstance(this), "ridereject_confirm");
    }

    /**
     * Runs only after confirmation: the controls are locked, the ringtone stops and the rejection
     * is sent.
     */
    private void onRideRejectConfirmConfirm () {
        onStartTransition();
        onStopRingtone();
        onRideRejectAttempt();
    }

    /**
     * Declining the confirmation does nothing, so the controls and the ringtone stay as they were.
     */
    private void onRideRejectConfirmCancel () {
    }

    private void onRideReject () {
        onRideRejectConfirm();
    }

    private TaskRideReject mTaskRideReject;

    private void onRideRejectAttempt() {
        LatLng location = getTaxiLocation();
        RideRejectRequest request = new RideRejectRequest(getDriverId(), getRideId(), location.latitude, location.longitude);

        onRideRejectCancel();

        mTaskRideReject = new TaskRideReject(getActivity(), mTaskRideRejectListener);
        mTaskRideReject.run(request);
    }

    protected TaskRideReject.TaskRideRejectListener mTaskRideRejectListener = new TaskRideReject.TaskRideRejectListener () {
        @Override
        public void onDone(RideRejectResult result) {
            onRideRejectDone(result);
        }
    };

    public void onRideRejectDone(RideRejectResult result) {
        if (result.success)
            onRideRejectSuccess(result.response);
        else
            onRideRejectFailure(result.error);
    }

    public void onRideRejectSuccess(RideRejectResponse response) {
    }

    private void onRideRejectFailure(String text) {
        showDialogFragmentSafe(RideRejectFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridereject_failure_message), text)), "ridereject_failure");
    }

    private void onRideRejectCancel () {
        if (mTaskRideReject != null)
            try {
                mTaskRideReject.cancel(true);
            } catch (Exception exception) {
            }
    }

    public static class RideRejectFailureDialogFragment extends DialogFragment {
        public static RideRejectFailureDialogFragment newInstance (Fragment target, String message) {
            RideRejectFailureDialogFragment f = new RideRejectFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_ridereject_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideRejectAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_ridereject_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * Started by onRefreshTimeout in AccettataDalTassista; when it elapses, a ride-timeout request
     * is sent.
     */
    private Timer mTimeoutTimer;
    private Timer.TimerListener mTimeoutTimerListener = new Timer.TimerListener () {
        @Override
        public void onElapsed() {
            onTimeout();
        }
    };

    private void onTimeout () {
        onRideTimeout();
    }

    private void onRideTimeout () {
        onRideTimeoutAttempt();
    }

    private TaskRideTimeout mTaskRideTimeout;

    private void onRideTimeoutAttempt() {
        LatLng location = getTaxiLocation();
        // Like most action requests, it carries only driver, ride and the current taxi position.
        RideTimeoutRequest request = new RideTimeoutRequest(getDriverId(), getRideId(), location.latitude, location.longitude);

        onRideTimeoutCancel();

        mTaskRideTimeout = new TaskRideTimeout(getActivity(), mTaskRideTimeoutListener);
        mTaskRideTimeout.run(request);
    }

    protected TaskRideTimeout.TaskRideTimeoutListener mTaskRideTimeoutListener = new TaskRideTimeout.TaskRideTimeoutListener () {
        @Override
        public void onDone(RideTimeoutResult result) {
            onRideTimeoutDone(result);
        }
    };

    public void onRideTimeoutDone(RideTimeoutResult result) {
        // A response with Result.Code -4 is handled like success, so it opens no failure dialog
        // even though result.success is false.
        if (result.success || (result.response != null && result.response.Result.Code == -4))
            onRideTimeoutSuccess(result.response);
        else
            onRideTimeoutFailure(result.error);
    }

    public void onRideTimeoutSuccess(RideTimeoutResponse response) {
    }

    private void onRideTimeoutFailure(String text) {
        showDialogFragmentSafe(RideTimeoutFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridetimeout_failure_message), text)), "ridetimeout_failure");
    }

    private void onRideTimeoutCancel () {
        if (mTaskRideTimeout != null)
            try {
                mTaskRideTimeout.cancel(true);
            } catch (Exception exception) {
            }
    }

    public static class RideTimeoutFailureDialogFragment extends DialogFragment {
        public static RideTimeoutFailureDialogFragment newInstance (Fragment target, String message) {
            RideTimeoutFailureDialogFragment f = new RideTimeoutFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_ridetimeout_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideTimeoutAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_ridetimeout_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * Started by onRefreshAcceptTimeout in AttesaAccettazioneTassista; when it elapses, an
     * accept-timeout request is sent.
     */
    private Timer mAcceptTimeoutTimer;
    private Timer.TimerListener mAcceptTimeoutTimerListener = new Timer.TimerListener () {
        @Override
        public void onElapsed() {
            onAcceptTimeout();
        }
    };

    private void onAcceptTimeout () {
        onRideAcceptTimeout();
    }

    private void onRideAcceptTimeout () {
        onRideAcceptTimeoutAttempt();
    }

    private TaskRideAcceptTimeout mTaskRideAcceptTimeout;

    private void onRideAcceptTimeoutAttempt() {
        LatLng location = getTaxiLocation();
        RideAcceptTimeoutRequest request = new RideAcceptTimeoutRequest(getDriverId(), getRideId(), location.latitude, location.longitude);

        onRideAcceptTimeoutCancel();

        mTaskRideAcceptTimeout = new TaskRideAcceptTimeout(getActivity(), mTaskRideAcceptTimeoutListener);
        mTaskRideAcceptTimeout.run(request);
    }

    protected TaskRideAcceptTimeout.TaskRideAcceptTimeoutListener mTaskRideAcceptTimeoutListener = new TaskRideAcceptTimeout.TaskRideAcceptTimeoutListener () {
        @Override
        public void onDone(RideAcceptTimeoutResult result) {
            onRideAcceptTimeoutDone(result);
        }
    };

    public void onRideAcceptTimeoutDone(RideAcceptTimeoutResult result) {
        // As with the ride timeout, Result.Code -4 is handled like success.
        if (result.success || (result.response != null && result.response.Result.Code == -4))
            onRideAcceptTimeoutSuccess(result.response);
        else
            onRideAcceptTimeoutFailure(result.error);
    }

    public void onRideAcceptTimeoutSuccess(RideAcceptTimeoutResponse response) {
    }

    private void onRideAcceptTimeoutFailure(String text) {
        showDialogFragmentSafe(RideAcceptTimeoutFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_rideaccepttimeout_failure_message), text)), "rideaccepttimeout_failure");
    }

    private void onRideAcceptTimeoutCancel () {
        if (mTaskRideAcceptTimeout != null)
            try {
                mTaskRideAcceptTimeout.cancel(true);
            } catch (Exception exception) {
            }
    }

    public static class RideAcceptTimeoutFailureDialogFragment extends DialogFragment {
        public static RideAcceptTimeoutFailureDialogFragment newInstance (Fragment target, String message) {
            RideAcceptTimeoutFailureDialogFragment f = new RideAcceptTimeoutFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_rideaccepttimeout_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideAcceptTimeoutAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_rideaccepttimeout_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * Confirmation for rejecting; the message comes from resources, so no arguments Bundle is
     * needed.
     */
    public static class RideRejectConfirmConfirmDialogFragment extends DialogFragment {
        public static RideRejectConfirmConfirmDialogFragment newInstance (Fragment target) {
            RideRejectConfirmConfirmDialogFragment f = new RideRejectConfirmConfirmDialogFragment();
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.task_ridereject_confirm_message)
                    .setPositiveButton(R.string.task_ridereject_confirm_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideRejectConfirmConfirm();
                        }
                    })
                    .setNegativeButton(R.string.task_ridereject_confirm_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideRejectConfirmCancel();
                        }
                    })
                    .create();
        }
    }

    /**
     * Cancelling asks for confirmation first, the same way rejecting does.
     */
    private void onRideCancelConfirm () {
        showDialogFragmentSafe(RideCancelConfirmConfirmDialogFragment.newInstance(this), "ridecancel_confirm");
    }

    /**
     * The ringtone is stopped as well, as in the other paths that leave the ride.
     */
    private void onRideCancelConfirmConfirm () {
        onStartTransition();
        onStopRingtone();
        onRideCancelAttempt();
    }

    private void onRideCancelConfirmCancel () {
    }

    private void onRideCancel () {
        onRideCancelConfirm();
    }

    private TaskRideCancel mTaskRideCancel;

    private void onRideCancelAttempt() {
        LatLng location = getTaxiLocation();
        RideCancelRequest request = new RideCancelRequest(getDriverId(), getRideId(), location.latitude, location.longitude);

        onRideCancelCancel();

        mTaskRideCancel = new TaskRideCancel(getActivity(), mTaskRideCancelListener);
        mTaskRideCancel.run(request);
    }

    protected TaskRideCancel.TaskRideCancelListener mTaskRideCancelListener = new TaskRideCancel.TaskRideCancelListener () {
        @Override
        public void onDone(RideCancelResult result) {
            onRideCancelDone(result);
        }
    };

    public void onRideCancelDone(RideCancelResult result) {
        if (result.success)
            onRideCancelSuccess(result.response);
        else
            onRideCancelFailure(result.error);
    }

    public void onRideCancelSuccess(RideCancelResponse response) {
    }

    private void onRideCancelFailure(String text) {
        showDialogFragmentSafe(RideCancelFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridecancel_failure_message), text)), "ridecancel_failure");
    }

    private void onRideCancelCancel () {
        if (mTaskRideCancel != null)
            try {
                mTaskRideCancel.cancel(true);
            } catch (Exception exception) {
            }
    }

    public static class RideCancelFailureDialogFragment extends DialogFragment {
        public static RideCancelFailureDialogFragment newInstance (Fragment target, String message) {
            RideCancelFailureDialogFragment f = new RideCancelFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_ridecancel_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideCancelAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_ridecancel_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    public static class RideCancelConfirmConfirmDialogFragment extends DialogFragment {
        public static RideCancelConfirmConfirmDialogFragment newInstance (Fragment target) {
            RideCancelConfirmConfirmDialogFragment f = new RideCancelConfirmConfirmDialogFragment();
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.task_ridecancel_confirm_message)
                    .setPositiveButton(R.string.task_ridecancel_confirm_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideCancelConfirmConfirm();
                        }
                    })
                    .setNegativeButton(R.string.task_ridecancel_confirm_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideCancelConfirmCancel();
                        }
                    })
                    .create();
        }
    }

    /**
     * Gathering is sent without confirmation; the controls lock until the next Progress.
     */
    private void onRideGathering () {
        onStartTransition();
        onRideGatheringAttempt();
    }

    private TaskRideGathering mTaskRideGathering;

    private void onRideGatheringAttempt() {
        LatLng location = getTaxiLocation();
        RideGatheringRequest request = new RideGatheringRequest(getDriverId(), getRideId(), location.latitude, location.longitude);

        onRideGatheringCancel();

        mTaskRideGathering = new TaskRideGathering(getActivity(), mTaskRideGatheringListener);
        mTaskRideGathering.run(request);
    }

    protected TaskRideGathering.TaskRideGatheringListener mTaskRideGatheringListener = new TaskRideGathering.TaskRideGatheringListener () {
        @Override
        public void onDone(RideGatheringResult result) {
            onRideGatheringDone(result);
        }
    };

    public void onRideGatheringDone(RideGatheringResult result) {
        if (result.success)
            onRideGatheringSuccess(result.response);
        else
            onRideGatheringFailure(result.error);
    }

    public void onRideGatheringSuccess(RideGatheringResponse response) {
    }

    private void onRideGatheringFailure(String text) {
        showDialogFragmentSafe(RideGatheringFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridegathering_failure_message), text)), "ridegathering_failure");
    }

    private void onRideGatheringCancel () {
        if (mTaskRideGathering != null)
            try {
                mTaskRideGathering.cancel(true);
            } catch (Exception exception) {
            }
    }

    public static class RideGatheringFailureDialogFragment extends DialogFragment {
        public static RideGatheringFailureDialogFragment newInstance (Fragment target, String message) {
            RideGatheringFailureDialogFragment f = new RideGatheringFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_ridegathering_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideGatheringAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_ridegathering_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * Sent without confirmation, like gathering, begin and end.
     */
    private void onRideNotFound () {
        onStartTransition();
        onRideNotFoundAttempt();
    }

    private TaskRideNotFound mTaskRideNotFound;

    private void onRideNotFoundAttempt() {
        LatLng location = getTaxiLocation();
        RideNotFoundRequest request = new RideNotFoundRequest(getDriverId(), getRideId(), location.latitude, location.longitude);

        onRideNotFoundCancel();

        mTaskRideNotFound = new TaskRideNotFound(getActivity(), mTaskRideNotFoundListener);
        mTaskRideNotFound.run(request);
    }

    protected TaskRideNotFound.TaskRideNotFoundListener mTaskRideNotFoundListener = new TaskRideNotFound.TaskRideNotFoundListener () {
        @Override
        public void onDone(RideNotFoundResult result) {
            onRideNotFoundDone(result);
        }
    };

    public void onRideNotFoundDone(RideNotFoundResult result) {
        if (result.success)
            onRideNotFoundSuccess(result.response);
        else
            onRideNotFoundFailure(result.error);
    }

    public void onRideNotFoundSuccess(RideNotFoundResponse response) {
    }

    private void onRideNotFoundFailure(String text) {
        showDialogFragmentSafe(RideNotFoundFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridenotfound_failure_message), text)), "ridenotfound_failure");
    }

    private void onRideNotFoundCancel () {
        if (mTaskRideNotFound != null)
            try {
                mTaskRideNotFound.cancel(true);
            } catch (Exception exception) {
            }
    }

    public static class RideNotFoundFailureDialogFragment extends DialogFragment {
        public static RideNotFoundFailureDialogFragment newInstance (Fragment target, String message) {
            RideNotFoundFailureDialogFragment f = new RideNotFoundFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_ridenotfound_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideNotFoundAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_ridenotfound_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * Begin locks the controls and sends the current position; the new state arrives through the
     * progress poll.
     */
    private void onRideBegin () {
        onStartTransition();
        onRideBeginAttempt();
    }

    private TaskRideBegin mTaskRideBegin;

    private void onRideBeginAttempt() {
        LatLng location = getTaxiLocation();
        RideBeginRequest request = new RideBeginRequest(getDriverId(), getRideId(), location.latitude, location.longitude);

        onRideBeginCancel();

        mTaskRideBegin = new TaskRideBegin(getActivity(), mTaskRideBeginListener);
        mTaskRideBegin.run(request);
    }

    protected TaskRideBegin.TaskRideBeginListener mTaskRideBeginListener = new TaskRideBegin.TaskRideBeginListener () {
        @Override
        public void onDone(RideBeginResult result) {
            onRideBeginDone(result);
        }
    };

    public void onRideBeginDone(RideBeginResult result) {
        if (result.success)
            onRideBeginSuccess(result.response);
        else
            onRideBeginFailure(result.error);
    }

    public void onRideBeginSuccess(RideBeginResponse response) {
    }

    private void onRideBeginFailure(String text) {
        showDialogFragmentSafe(RideBeginFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridebegin_failure_message), text)), "ridebegin_failure");
    }

    private void onRideBeginCancel () {
        if (mTaskRideBegin != null)
            try {
                mTaskRideBegin.cancel(true);
            } catch (Exception exception) {
            }
    }

    public static class RideBeginFailureDialogFragment extends DialogFragment {
        public static RideBeginFailureDialogFragment newInstance (Fragment target, String message) {
            RideBeginFailureDialogFragment f = new RideBeginFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_ridebegin_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideBeginAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_ridebegin_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * End follows the same pattern as begin.
     */
    private void onRideEnd () {
        onStartTransition();
        onRideEndAttempt();
    }

    private TaskRideEnd mTaskRideEnd;

    private void onRideEndAttempt() {
        LatLng location = getTaxiLocation();
        RideEndRequest request = new RideEndRequest(getDriverId(), getRideId(), location.latitude, location.longitude);

        onRideEndCancel();

        mTaskRideEnd = new TaskRideEnd(getActivity(), mTaskRideEndListener);
        mTaskRideEnd.run(request);
    }

    protected TaskRideEnd.TaskRideEndListener mTaskRideEndListener = new TaskRideEnd.TaskRideEndListener () {
        @Override
        public void onDone(RideEndResult result) {
            onRideEndDone(result);
        }
    };

    public void onRideEndDone(RideEndResult result) {
        if (result.success)
            onRideEndSuccess(result.response);
        else
            onRideEndFailure(result.error);
    }

    public void onRideEndSuccess(RideEndResponse response) {
    }

    private void onRideEndFailure(String text) {
        showDialogFragmentSafe(RideEndFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_rideend_failure_message), text)), "rideend_failure");
    }

    private void onRideEndCancel () {
        if (mTaskRideEnd != null)
            try {
                mTaskRideEnd.cancel(true);
            } catch (Exception exception) {
            }
    }

    public static class RideEndFailureDialogFragment extends DialogFragment {
        public static RideEndFailureDialogFragment newInstance (Fragment target, String message) {
            RideEndFailureDialogFragment f = new RideEndFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentRide target = (FragmentRide) getTargetFragment();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_rideend_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onRideEndAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_rideend_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            target.onFailure();
                        }
                    })
                    .create();
        }
    }

    /**
     * Latest ride state from the server or from the extra; most refresh methods read it, so it
     * must be set before they run.
     */
    private Progress mProgress;
    /**
     * True only when a previous Progress existed and its State differs from the new one.
     */
    private boolean mStateChanged = false;

    private void onProgress (Progress progress) {
        // Computed before mProgress is replaced, because the comparison needs the old value.
        mStateChanged = mProgress != null && mProgress.State != progress.State;
        mProgress = progress;

        // Order matters: the controls are unlocked, then onRefresh sets visibility and
        // mDialogLayoutChanged, which onRefreshMap consumes right after, and only then are the
        // ringtone and timers brought in line with the state.
        onEndTransition();
        onRefresh();
        onRefreshRingtone();
        onRefreshMap();

        onRefreshTimeout();
        onRefreshAcceptTimeout();

        // An active ride schedules the next poll. An inactive one finishes directly, or after a
        // message dialog when getFinishMessage returns text.
        if (mProgress.Active)
            onRideProgress();
        else {
            String message = getFinishMessage();

            if (message == null)
                onFinish();
            else
                showDialogFragmentSafe(FinishDialogFragment.newInstance(this, message), "finish");
        }
    }

    public String getFinishMessage () {
        // Null means finish without a message. Only TimeoutConfermaCliente, AnnullataDalCliente
        // and TimeoutAccettazioneTassista return a localized text; any other inactive state,
        // including an unlisted one, gives null.
        if (mProgress.Active)
            return null;
        if (mProgress.State == RideState.CancellataDalTassista.Id)
            return null;
        if (mProgress.State == RideState.RifiutataDalTassista.Id)
            return null;
        if (mProgress.State == RideState.ArrivataADestinazione.Id)
            return null;
        if (mProgress.State == RideState.ClienteNonTrovato.Id)
            return null;
        if (mProgress.State == RideState.TimeoutConfermaCliente.Id)
            return getString(R.string.fragment_ride_finish_timeout_conferma_cliente);
        if (mProgress.State == RideState.AnnullataDalCliente.Id)
            return getString(R.string.fragment_ride_finish_annullata_dal_cliente);
        if (mProgress.State == RideState.TimeoutAccettazioneTassista.Id)
            return getString(R.string.fragment_ride_finish_timeout_accettazione_tassista);
        return null;
    }

    /**
     * The isPlaying checks make both calls idempotent, so onProgress can call them on every poll
     * without restarting the sound.
     */
    private void onPlayRingtone () {
        if (mRingtone != null && !mRingtone.isPlaying())
            mRingtone.play();
    }

    private void onStopRingtone () {
        if (mRingtone != null && mRingtone.isPlaying())
            mRingtone.stop();
    }

    private void onRefreshTimeout () {
        // The timer is scheduled only on entering AccettataDalTassista and only when it is not
        // already running, so repeated polls in that state do not restart the countdown; leaving
        // the state cancels it. The seconds are multiplied by 1000L in long arithmetic, so 60
        // becomes 60000 milliseconds with no int overflow.
        if (mProgress.State == RideState.AccettataDalTassista.Id && !mTimeoutTimer.IsScheduled())
            mTimeoutTimer.Schedule(mExtra.Ride.ClientConfirmationTimeout * 1000L);
        else if (mProgress.State != RideState.AccettataDalTassista.Id)
            mTimeoutTimer.Cancel();
    }

    private void onRefreshAcceptTimeout () {
        // Same rule for the acceptance window in AttesaAccettazioneTassista, using
        // TaxiAcceptanceTimeout from the extra.
        if (mProgress.State == RideState.AttesaAccettazioneTassista.Id && !mAcceptTimeoutTimer.IsScheduled())
            mAcceptTimeoutTimer.Schedule(mExtra.TaxiAcceptanceTimeout * 1000L);
        else if (mProgress.State != RideState.AttesaAccettazioneTassista.Id)
            mAcceptTimeoutTimer.Cancel();
    }

    private void onRefreshRingtone () {
        // The ringtone sounds only while the ride waits for the driver's acceptance and stops in
        // every other state.
        if (mProgress.State == RideState.AttesaAccettazioneTassista.Id)
            onPlayRingtone();
        else
            onStopRingtone();
    }

    /**
     * Each failure path that gives up, from the dialogs or from the -101 and -102 progress codes,
     * ends up in the same place as a normal finish.
     */
    public void onFailure () {
        onFinish();
    }

    public void onFinish () {
        // Closing the screen is left to the activity; nothing happens if the fragment is no longer
        // attached.
        FragmentRideListener listener = (FragmentRideListener) getActivity();
        if (listener != null)
            listener.onFragmentRideFinish();
    }

    /**
     * The only dialog here that stays cancelable, because every way of closing it leads to
     * finishing.
     */
    public static class FinishDialogFragment extends DialogFragment {
        public static FinishDialogFragment newInstance (Fragment target, String message) {
            FinishDialogFragment f = new FinishDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setTargetFragment(target, 0);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNeutralButton(R.string.fragment_ride_finish_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                        }
                    })
                    .create();
        }

        /**
         * Finishing happens in onDismiss rather than in the button handler, so dismissing the
         * dialog in any other way also ends the ride screen.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((FragmentRide)getTargetFragment()).onFinish();
        }
    }
}
