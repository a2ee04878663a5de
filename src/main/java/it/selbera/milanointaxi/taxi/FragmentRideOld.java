/*
 * Runs one taxi ride from the driver's side, starting from the ride passed in the fragment
 * arguments and showing it on a child map fragment with the taxi position and a route to the
 * pickup point. Each driver action (accept, reject, cancel, gathering, not found, begin, end)
 * disables the controls and sends a request through its own background task. Meanwhile a progress
 * task keeps polling while the ride is active. Every Progress it returns goes through onProgress.
 * onProgress re-enables the controls, switches panels and ringtone by state, refreshes the map and
 * client-confirmation timer, then either polls again or finishes through the host activity. The
 * shared state is mProgress, mDirectionsData, mDurationDriver and the last GPS fix, and views must
 * be bound before onInit runs.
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
 * Fragment for a single ride; the host activity must implement FragmentRideListener, because every
 * callback casts getActivity() to it.
 */
public class FragmentRideOld extends FragmentMilanoInTaxi {

  /**
   * Callbacks the fragment drives on its host: finishing the screen, the indeterminate progress
   * indicator, the toolbar title and subtitle, and toolbar visibility. Each caller checks for a
   * null activity, but a host of another type would throw ClassCastException.
   */
  public static interface FragmentRideListener {
    public void onFragmentRideFinish();
    public void onFragmentRideProgressBarIndeterminateVisibility(boolean visible);
    public void onFragmentRideSetTitle(String title, String subTitle);
    public void onFragmentRideSetToolbarVisibility(int visibility);
  }

  /**
   * Client-confirmation timer: onRefreshTimeout schedules it on entering AccettataDalTassista and
   * cancels it on leaving, and when it elapses it sends a timeout request.
   */
  private Timer mTimeoutTimer;

  /**
   * Ringtone from the user's settings, played while the ride awaits the driver's acceptance;
   * RingtoneManager can return null, so every use checks for it.
   */
  private Ringtone mRingtone;

  /**
   * Set by onRefresh when the bottom panel switches between shown and hidden; onRefreshMap clears
   * it and re-sends the current route to the map once.
   */
  private boolean mDialogLayoutChanged;

  /**
   * Bottom panel, visible only in the awaiting-acceptance, confirmed, gathering and
   * client-on-board states.
   */
  private View mDialog;
  private Button mReject;
  private Button mAccept;

  /**
   * Duration picker shown only while awaiting acceptance, where the driver sets how many minutes
   * they need to reach the pickup.
   */
  private View mDurationDialog;
  private TextView mDurationDialogTitle;
  private View mDurationMinus;
  private View mDurationPlus;
  private TextView mDurationDuration;
  private TextView mDurationDurationMnutes;

  /**
   * Original text colours of the duration label, kept so onSetDuration can restore them while the
   * duration is not yet set by the driver or a route.
   */
  ColorStateList mDurationDurationDefaultColor;

  private Button mCancel;

  private Button mGathering;

  private Button mNotFound;

  private Button mBegin;
  
  private Button mEnd;

  private ProgressBar mProgressBar;

  /**
   * Child map fragment that receives taxi positions and route data; it is created anew in each
   * onViewCreated.
   */
  private FragmentRideMap mFragmentRideMap;

  /**
   * Last adjusted GPS fix; null until the first fix arrives, when getTaxiLocation falls back to
   * the application-wide location.
   */
  private Location mLocation = null;
  private LocationManager mLocationManager;
  /**
   * Guards onLocationChanged so a fix delivered after onLocationStop is ignored.
   */
  private boolean mLocationActive = false;

  /**
   * Latest ride state from the server, null only until the first onProgress call in onInit; most
   * refresh methods read mProgress.State and assume it is set.
   */
  private Progress mProgress;
  /**
   * Last route from the taxi to the pickup point, or null when none has arrived or the state no
   * longer shows a route.
   */
  private DirectionsData mDirectionsData;

  /**
   * Minutes the driver promises, held in seconds; mDurationDriverSet stays false until a route
   * arrives or the driver presses plus or minus, and onSetDuration uses it to choose the label
   * colour.
   */
  private int mDurationDriver;
  private boolean mDurationDriverSet;

  /**
   * Creates the fragment with the ride extras as its only argument, so onCreate can read them back
   * after recreation.
   */
  public static final FragmentRideOld newInstance(ExtraActivityRide extra) {
    FragmentRideOld fragment = new FragmentRideOld();
    Bundle bundle = new Bundle(1);
    bundle.putParcelable("extra", extra);
    fragment.setArguments(bundle);
    return fragment;
  }

  private ExtraActivityRide mExtra;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The extras must be present; every later method reads driver, session and ride ids from here.
    mExtra = (ExtraActivityRide) getArguments().getParcelable("extra");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout holds the map container, the bottom panel and the duration picker bound in
    // onViewCreated.
    return inflater.inflate(R.layout.fragment_ride, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Views are bound before onInit runs at the end, because onInit sets the duration label and
    // onProgress enables and shows the buttons.
    mProgressBar = (ProgressBar) findViewById(R.id.fragment_ride_progressbar);
    mFragmentRideMap = FragmentRideMap.newInstance();
    // Replaces any map fragment already in the container, so a recreated view gets one map only.
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_ride_map, mFragmentRideMap).commit();
    mDialog = findViewById(R.id.fragment_ride_dialog);
    mDialog.setVisibility(View.GONE);
    mAccept = (Button) findViewById(R.id.fragment_ride_accept);
    mAccept.setOnClickListener(mAcceptOnClickListener);
    mReject = (Button) findViewById(R.id.fragment_ride_reject);
    mReject.setOnClickListener(mRejectOnClickListener);
    mDurationDialog = findViewById(R.id.fragment_ride_duration_dialog);
    mDurationDialog.setVisibility(View.GONE);
    mDurationDialogTitle = (TextView) findViewById(R.id.fragment_ride_duration_dialog_title);
    mDurationDialogTitle.setTypeface(ApplicationMilanoInTaxi.getTypefaceCustom());
    mDurationMinus = findViewById(R.id.fragment_ride_duration_dialog_minus);
    mDurationMinus.setOnClickListener(mDurationMinusOnClickListener);
    mDurationPlus = findViewById(R.id.fragment_ride_duration_dialog_plus);
    mDurationPlus.setOnClickListener(mDurationPlusOnClickListener);
    mDurationDuration = (TextView) findViewById(R.id.fragment_ride_duration_dialog_duration);
    mDurationDuration.setTypeface(ApplicationMilanoInTaxi.getTypefaceCustom());
    // Captured before any setTextColor call, so it holds the layout's own colours.
    mDurationDurationDefaultColor = mDurationDuration.getTextColors();
    mDurationDurationMnutes = (TextView) findViewById(R.id.fragment_ride_duration_dialog_duration_minutes);
    mDurationDurationMnutes.setTypeface(ApplicationMilanoInTaxi.getTypefaceCustom());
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
    // Created before onInit because the first onProgress calls onRefreshTimeout, which uses this
    // timer.
    mTimeoutTimer = new Timer(mTimeoutTimerListener);
    // Needed by onLocationStart, which onInit calls.
    mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    // The sound comes from the URI in the settings; it is created once per view and stopped in
    // onDestroy.
    mRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), ApplicationMilanoInTaxi.getSettings().getRingtone());
    onInit();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
  }

  /**
   * Resets route and task state, shows a default duration, starts GPS and feeds the ride from the
   * extras to onProgress as the first state. That first state either starts polling or finishes at
   * once.
   */
  private void onInit() {
    mDirectionsData = null;
    // 5*60 = 300 seconds shows as 5 minutes; set is false, so the label keeps its default colour
    // and onSetTitle is skipped while mProgress is still null.
    onSetDuration(5*60, false);
    mTaskDirections = null;
    mTaskRideProgress = null;
    onInitNotificationRingtone();
    onLocationStart();
    // The first call leaves mStateChanged false, so no notification sounds on opening the screen.
    onProgress(new Progress(mExtra.Ride));
  }

  private int getDriverId() {
    return mExtra.DriverId;
  }

  private int getSessionId() {
    return mExtra.SessionId;
  }

  private int getRideId() {
    return mExtra.Ride.Id;
  }

  private TaskRideProgress mTaskRideProgress;

  /**
   * Called by onProgress after each active state, so a new poll starts after every reply.
   */
  private void onRideProgress() {
    onRideProgressAttempt();
  }

  /**
   * The request carries the current Progress; the old task is cancelled before the new one is
   * stored, so only one poll is outstanding.
   */
  private void onRideProgressAttempt() {
    RideProgressRequest request = new RideProgressRequest(getDriverId(), getSessionId(), getRideId(), mProgress);
    onRideProgressCancel();
    // mExtra.RideProgressTimeout is handed to the task together with the listener that routes the
    // reply back here.
    mTaskRideProgress = new TaskRideProgress(getActivity(), mExtra.RideProgressTimeout, mTaskRideProgressListener);
    mTaskRideProgress.run(request);
  }

  protected TaskRideProgress.TaskRideProgressListener mTaskRideProgressListener = new TaskRideProgress.TaskRideProgressListener() {
    public void onDone(RideProgressResult result) {
      FragmentRideOld.this.onRideProgressDone(result);
    }
  };

  /**
   * Success feeds the new Progress to onProgress; a failed reply with code -101 or -102 ends the
   * screen without a dialog. Any other failure offers a retry.
   */
  public void onRideProgressDone(RideProgressResult result) {
    if (result.success)
      onRideProgressSuccess(result.response);
    else if (!result.success && result.response != null && (result.response.Result.Code == -101 || result.response.Result.Code == -102))
      onFailure();
    else
      onRideProgressFailure(result.error);
  }

  private void onRideProgressFailure(String error) {
    // The error text from the task is inserted into the localized message format.
    showDialogFragmentSafe(RideProgressFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_rideprogress_failure_message), error)), "rideprogress_failure");
  }

  /**
   * Non-cancelable retry dialog for a failed poll: the positive button polls again, the negative
   * button ends the screen. It reaches the fragment through its target fragment, which must be a
   * FragmentRideOld.
   */
  public static class RideProgressFailureDialogFragment extends DialogFragment {
    public static RideProgressFailureDialogFragment newInstance(Fragment target, String message) {
      RideProgressFailureDialogFragment fragment = new RideProgressFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Read when the dialog is built, so the listeners keep this reference for the dialog's
      // lifetime.
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_rideprogress_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideProgressAttempt();
        }
      }).setNegativeButton(R.string.task_rideprogress_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  /**
   * Cancels the running poll if any and swallows whatever cancel throws; the field keeps the old
   * task object.
   */
  private void onRideProgressCancel() {
    if (mTaskRideProgress != null)
      try {
        mTaskRideProgress.cancel(true);
      }
      catch (Exception e) {
      }
  }

  /**
   * Every successful poll goes through the same onProgress path as the initial state.
   */
  public void onRideProgressSuccess(RideProgressResponse response) {
    onProgress(response.Progress);
  }

  /**
   * Asks the GPS provider for every fix, with zero minimum time and distance.
   * requestLocationUpdates throws IllegalArgumentException when the provider is absent, and that
   * is only printed, so the screen then runs on the fallback location.
   */
  private void onLocationStart() {
    mLocationActive = true;
    try {
      mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
    }
    catch (IllegalArgumentException iae) {
      iae.printStackTrace();
    }
  }

  /**
   * Clearing the flag first makes late fixes harmless even if removal lags.
   */
  private void onLocationStop() {
    mLocationActive = false;
    mLocationManager.removeUpdates(mLocationListener);
  }

  /**
   * Stores the fix, then pushes it to the map and re-evaluates the route.
   */
  private void onLocationChanged(Location location) {
    if (mLocationActive) {
      mLocation = location;
      onLocationUpdate();
    }
  }

  /**
   * Uses the fragment's own fix when it has one, else the application-wide location, so requests
   * always carry some coordinates.
   */
  private LatLng getTaxiLocation() {
    return mLocation == null ? ApplicationMilanoInTaxi.getLocation() : new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
  }

  /**
   * Pickup point, taken from the ride extras.
   */
  private LatLng getGatheringLocation() {
    return mExtra.getDestination();
  }

  /**
   * Each fix moves the taxi marker and may start a new route request through onRefreshMap.
   */
  private void onLocationUpdate() {
    mFragmentRideMap.onTaxiLocationChange(getTaxiLocation(), false);
    onRefreshMap();
  }

  /**
   * Does nothing once the ride is inactive. In the route states it re-sends the current route once
   * after a panel change and asks for a fresh route if needed. In any other state it drops the
   * route and clears it from the map.
   */
  private void onRefreshMap() {
    if (mProgress.Active)
      if (getShowDirectionsData()) {
        if (mDialogLayoutChanged) {
          mDialogLayoutChanged = false;
          mFragmentRideMap.onDirectionsDataChange(getGatheringLocation(), mDirectionsData);
        }
        onDirections();
      }
      else {
        mDirectionsData = null;
        mFragmentRideMap.onDirectionsDataChange(getGatheringLocation(), null);
      }
  }

  private TaskDirections mTaskDirections;

  /**
   * Starts a route request only when getUpdateDirectionsData allows it.
   */
  private void onDirections() {
    if (getUpdateDirectionsData())
      onDirectionsAttempt();
  }

  /**
   * The route is shown only in the four states before pickup: Nuova, AttesaAccettazioneTassista,
   * AccettataDalTassista and ConfermataDalCliente.
   */
  public boolean getShowDirectionsData() {
    return mProgress.State == RideState.Nuova.Id || mProgress.State == RideState.AttesaAccettazioneTassista.Id || mProgress.State == RideState.AccettataDalTassista.Id
        || mProgress.State == RideState.ConfermataDalCliente.Id;
  }

  /**
   * Allows a new request only when none is in flight and the stored route is missing or its origin
   * or destination differs. LatLng equality is exact, so a fix that moves the taxi slightly is
   * enough. Requests made during a running task are skipped, and the next fix after it finishes
   * picks up the change.
   */
  public boolean getUpdateDirectionsData() {
    return mTaskDirections == null && (mDirectionsData == null || !mDirectionsData.Origin.equals(getTaxiLocation()) || !mDirectionsData.Destination.equals(getGatheringLocation()));
  }

  /**
   * The request goes from the current taxi position to the pickup point.
   */
  private void onDirectionsAttempt() {
    DirectionsRequest request = new DirectionsRequest(getTaxiLocation(), getGatheringLocation());
    onDirectionsCancel();
    mTaskDirections = new TaskDirections(getActivity(), mTaskDirectionsListener);
    mTaskDirections.run(request);
  }

  protected TaskDirections.TaskDirectionsListener mTaskDirectionsListener = new TaskDirections.TaskDirectionsListener() {
    public void onDone(DirectionsResult result) {
      FragmentRideOld.this.onDirectionsDone(result);
    }
  };

  /**
   * The field is cleared before handling the result, so getUpdateDirectionsData lets the next fix
   * request again whether this one succeeded or failed.
   */
  public void onDirectionsDone(DirectionsResult result) {
    mTaskDirections = null;
    if (result.success)
      onDirectionsSuccess(result.data);
    else
      onDirectionsFailure(result.error);
  }

  private void onDirectionsFailure(String error) {
  }

  private void onDirectionsCancel() {
    if (mTaskDirections != null)
      try {
        mTaskDirections.cancel(true);
      }
      catch (Exception e) {
      }
  }

  /**
   * Storing the route first matters: onDurationDirectionsSuccess and onSetTitle both read
   * mDirectionsData.
   */
  public void onDirectionsSuccess(DirectionsData directionsData) {
    mDirectionsData = directionsData;
    onDurationDirectionsSuccess();
    onSetTitle();
    mFragmentRideMap.onDirectionsDataChange(getGatheringLocation(), mDirectionsData);
  }

  /**
   * Whole minutes by integer division, never below 1: 59 s gives 0 then 1, 150 s gives 2, 300 s
   * gives 5.
   */
  private int getDurationMinutes(int durationSeconds) {
    int durationMinutes = durationSeconds / 60;
    return durationMinutes == 0 ? 1 : durationMinutes;
  }

  /**
   * Stores the duration and shows it in minutes. The colour follows three cases: default while not
   * set, accent when it matches the route's minutes, white otherwise.
   */
  private void onSetDuration(int duration, boolean set) {
    mDurationDriver = duration;
    mDurationDriverSet = set;
    int durationMinutes = getDurationMinutes(mDurationDriver);
    mDurationDuration.setText(String.valueOf(durationMinutes));
    // Both sides are rounded to minutes, so a driver value of 300 s and a route of 330 s match,
    // since both give 5.
    boolean equals = mDirectionsData != null && (getDurationMinutes(mDurationDriver) == getDurationMinutes(mDirectionsData.Duration));
    if (!mDurationDriverSet)
      mDurationDuration.setTextColor(mDurationDurationDefaultColor);
    else if (equals)
      mDurationDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
    else
      mDurationDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    // The title is refreshed only for set values, which keeps the onInit call from reading
    // mProgress before it exists.
    if (mDurationDriverSet)
      onSetTitle();
  }

  /**
   * The first route seeds the driver's duration; after that, new routes never overwrite a value
   * the driver has chosen.
   */
  private void onDurationDirectionsSuccess() {
    if (!mDurationDriverSet && mDirectionsData != null)
      onSetDuration(mDirectionsData.Duration, true);
  }

  private View.OnClickListener mDurationMinusOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onDurationMinus();
    }
  };

  /**
   * Stops at one displayed minute: from 120 s it goes to 60 s, but at 60 s or 90 s the label shows
   * 1 and nothing changes.
   */
  public void onDurationMinus() {
    if (getDurationMinutes(mDurationDriver) > 1)
      onSetDuration(mDurationDriver - 60, true);
  }

  private View.OnClickListener mDurationPlusOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onDurationPlus();
    }
  };

  /**
   * When adding 60 s would still show 1 minute, two minutes are added instead. From 30 s, 90 s
   * would still show 1, so the step is 120 and the value becomes 150 s, shown as 2. From 60 s the
   * normal step gives 120 s, shown as 2.
   */
  public void onDurationPlus() {
    int step = (getDurationMinutes(mDurationDriver+60) == 1) ? 60*2 : 60;
    onSetDuration(mDurationDriver+step, true);
  }

  private TaskRideAccept mTaskRideAccept;

  /**
   * Disables the controls and silences the ringtone before sending, so a second tap cannot send
   * again while the request runs.
   */
  private void onRideAccept() {
    onStartTransition();
    onStopRingtone();
    onRideAcceptAttempt();
  }

  private void onRideAcceptAttempt() {
    LatLng location = getTaxiLocation();
    // Sends route distance and duration as null when no route has arrived yet, together with the
    // taxi position and the driver's promised seconds.
    RideAcceptRequest request = new RideAcceptRequest(getDriverId(), getRideId(), mDirectionsData == null ? null : mDirectionsData.Distance, mDirectionsData == null ? null : mDirectionsData.Duration, location.latitude, location.longitude, mDurationDriver);
    onRideAcceptCancel();
    mTaskRideAccept = new TaskRideAccept(getActivity(), mTaskRideAcceptListener);
    mTaskRideAccept.run(request);
  }

  protected TaskRideAccept.TaskRideAcceptListener mTaskRideAcceptListener = new TaskRideAccept.TaskRideAcceptListener() {
    public void onDone(RideAcceptResult result) {
      FragmentRideOld.this.onRideAcceptDone(result);
    }
  }; 

  /**
   * Only a failure is handled visibly here; a success leaves the screen as it is until the next
   * progress reply arrives.
   */
  public void onRideAcceptDone(RideAcceptResult result) {
    if (result.success)
      onRideAcceptSuccess(result.response);
    else
      onRideAcceptFailure(result.error);
  }

  /**
   * Nothing happens here; the new state reaches the screen through the progress poll, whose
   * onProgress call also re-enables the controls.
   */
  public void onRideAcceptSuccess(RideAcceptResponse response) {
  }

  private void onRideAcceptFailure(String error) {
    showDialogFragmentSafe(RideAcceptFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_rideaccept_failure_message), error)), "rideaccept_failure");
  }

  /**
   * Non-cancelable retry dialog for a failed accept: retry sends the same kind of request again
   * with the current location and duration, and the negative button ends the screen.
   */
  public static class RideAcceptFailureDialogFragment extends DialogFragment {
    public static RideAcceptFailureDialogFragment newInstance(Fragment target, String message) {
      RideAcceptFailureDialogFragment fragment = new RideAcceptFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_rideaccept_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideAcceptAttempt();
        }
      }).setNegativeButton(R.string.task_rideaccept_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  /**
   * Same cancel pattern as the other tasks: exceptions from cancel are ignored.
   */
  private void onRideAcceptCancel() {
    if (mTaskRideAccept != null)
      try {
        mTaskRideAccept.cancel(true);
      }
      catch (Exception e) {
      }
  }

  private View.OnClickListener mAcceptOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onAccept();
    }
  };

  public void onAccept() {
    onRideAccept();
  }

  private TaskRideReject mTaskRideReject;

  /**
   * Rejecting always goes through a confirmation dialog first; only its positive button disables
   * the controls and sends.
   */
  private void onRideRejectConfirm() {
    showDialogFragmentSafe(RideRejectConfirmConfirmDialogFragment.newInstance(this), "ridereject_confirm");
  }

  private void onRideRejectConfirmConfirm() {
    onStartTransition();
    onStopRingtone();
    onRideRejectAttempt();
  }

  /**
   * Declining the confirmation leaves the controls and ringtone as they were.
   */
  private void onRideRejectConfirmCancel() {
  }

  /**
   * Non-cancelable yes/no dialog whose buttons call back into the target fragment.
   */
  public static class RideRejectConfirmConfirmDialogFragment extends DialogFragment {
    public static RideRejectConfirmConfirmDialogFragment newInstance(Fragment target) {
      RideRejectConfirmConfirmDialogFragment fragment = new RideRejectConfirmConfirmDialogFragment();
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      return new AlertDialog.Builder(getActivity()).setMessage(R.string.task_ridereject_confirm_message).setPositiveButton(R.string.task_ridereject_confirm_confirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideRejectConfirmConfirm();
        }
      }).setNegativeButton(R.string.task_ridereject_confirm_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideRejectConfirmCancel();
        }
      }).create();
    }
  }

  private void onRideReject() {
    onRideRejectConfirm();
  }

  /**
   * Reject carries only the ids and the taxi position.
   */
  private void onRideRejectAttempt() {
    LatLng location = getTaxiLocation();
    RideRejectRequest request = new RideRejectRequest(getDriverId(), getRideId(), location.latitude, location.longitude);
    onRideRejectCancel();
    mTaskRideReject = new TaskRideReject(getActivity(), mTaskRideRejectListener);
    mTaskRideReject.run(request);
  }

  protected TaskRideReject.TaskRideRejectListener mTaskRideRejectListener = new TaskRideReject.TaskRideRejectListener() {
    public void onDone(RideRejectResult result) {
      FragmentRideOld.this.onRideRejectDone(result);
    }
  };

  /**
   * Success is left to the progress poll; failure offers a retry.
   */
  public void onRideRejectDone(RideRejectResult result) {
    if (result.success)
      onRideRejectSuccess(result.response);
    else
      onRideRejectFailure(result.error);
  }

  public void onRideRejectSuccess(RideRejectResponse response) {
  }

  private void onRideRejectFailure(String error) {
    showDialogFragmentSafe(RideRejectFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridereject_failure_message), error)), "ridereject_failure");
  }

  /**
   * Retry dialog for a failed reject; retry resends from the current taxi position, and the
   * negative button ends the screen.
   */
  public static class RideRejectFailureDialogFragment extends DialogFragment {
    public static RideRejectFailureDialogFragment newInstance(Fragment target, String message) {
      RideRejectFailureDialogFragment fragment = new RideRejectFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_ridereject_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideRejectAttempt();
        }
      }).setNegativeButton(R.string.task_ridereject_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  private void onRideRejectCancel() {
    if (mTaskRideReject != null)
      try {
        mTaskRideReject.cancel(true);
      }
      catch (Exception e) {
      }
  }

  private View.OnClickListener mRejectOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onReject();
    }
  };

  public void onReject() {
    onRideReject();
  }

  private TaskRideTimeout mTaskRideTimeout;

  /**
   * Reached only from the timeout timer, once the client-confirmation time passes in
   * AccettataDalTassista.
   */
  private void onRideTimeout() {
    onRideTimeoutAttempt();
  }

  /**
   * Reports the timeout with the current taxi position; there is no confirmation step and the
   * controls are not disabled.
   */
  private void onRideTimeoutAttempt() {
    LatLng location = getTaxiLocation();
    RideTimeoutRequest request = new RideTimeoutRequest(getDriverId(), getRideId(), location.latitude, location.longitude);
    onRideTimeoutCancel();
    mTaskRideTimeout = new TaskRideTimeout(getActivity(), mTaskRideTimeoutListener);
    mTaskRideTimeout.run(request);
  }

  protected TaskRideTimeout.TaskRideTimeoutListener mTaskRideTimeoutListener = new TaskRideTimeout.TaskRideTimeoutListener() {
    public void onDone(RideTimeoutResult result) {
      FragmentRideOld.this.onRideTimeoutDone(result);
    }
  };

  /**
   * && binds tighter than ||, so this reads as success, or a response with code -4; either case
   * goes to the success path. Every other failure gets the retry dialog.
   */
  public void onRideTimeoutDone(RideTimeoutResult result) {
    if (result.success || result.response != null && result.response.Result.Code == -4)
      onRideTimeoutSuccess(result.response);
    else
      onRideTimeoutFailure(result.error);
  }

  public void onRideTimeoutSuccess(RideTimeoutResponse response) {
  }

  private void onRideTimeoutFailure(String error) {
    showDialogFragmentSafe(RideTimeoutFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridetimeout_failure_message), error)), "ridetimeout_failure");
  }

  /**
   * Retry dialog for a failed timeout report; retry resends it, and the negative button ends the
   * screen.
   */
  public static class RideTimeoutFailureDialogFragment extends DialogFragment {
    public static RideTimeoutFailureDialogFragment newInstance(Fragment target, String message) {
      RideTimeoutFailureDialogFragment fragment = new RideTimeoutFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_ridetimeout_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideTimeoutAttempt();
        }
      }).setNegativeButton(R.string.task_ridetimeout_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  private void onRideTimeoutCancel() {
    if (mTaskRideTimeout != null)
      try {
        mTaskRideTimeout.cancel(true);
      }
      catch (Exception e) {
      }
  }

  /**
   * Driver-side cancellation, offered only in the ConfermataDalCliente state.
   */
  private TaskRideCancel mTaskRideCancel;

  private void onRideCancelConfirm() {
    showDialogFragmentSafe(RideCancelConfirmConfirmDialogFragment.newInstance(this), "ridecancel_confirm");
  }

  /**
   * Runs after the confirmation dialog's positive button, in the same order as reject: controls
   * off, ringtone off, then send.
   */
  private void onRideCancelConfirmConfirm() {
    onStartTransition();
    onStopRingtone();
    onRideCancelAttempt();
  }

  private void onRideCancelConfirmCancel() {
  }

  /**
   * Non-cancelable confirmation for cancelling the ride.
   */
  public static class RideCancelConfirmConfirmDialogFragment extends DialogFragment {
    public static RideCancelConfirmConfirmDialogFragment newInstance(Fragment target) {
      RideCancelConfirmConfirmDialogFragment fragment = new RideCancelConfirmConfirmDialogFragment();
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      return new AlertDialog.Builder(getActivity()).setMessage(R.string.task_ridecancel_confirm_message).setPositiveButton(R.string.task_ridecancel_confirm_confirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideCancelConfirmConfirm();
        }
      }).setNegativeButton(R.string.task_ridecancel_confirm_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideCancelConfirmCancel();
        }
      }).create();
    }
  }

  private void onRideCancel() {
    onRideCancelConfirm();
  }

  /**
   * Sends ids and taxi position; a pending cancel task is cancelled first.
   */
  private void onRideCancelAttempt() {
    LatLng location = getTaxiLocation();
    RideCancelRequest request = new RideCancelRequest(getDriverId(), getRideId(), location.latitude, location.longitude);
    onRideCancelCancel();
    mTaskRideCancel = new TaskRideCancel(getActivity(), mTaskRideCancelListener);
    mTaskRideCancel.run(request);
  }

  protected TaskRideCancel.TaskRideCancelListener mTaskRideCancelListener = new TaskRideCancel.TaskRideCancelListener() {
    public void onDone(RideCancelResult result) {
      FragmentRideOld.this.onRideCancelDone(result);
    }
  };

  /**
   * Success is left to the progress poll; failure offers a retry.
   */
  public void onRideCancelDone(RideCancelResult result) {
    if (result.success)
      onRideCancelSuccess(result.response);
    else
      onRideCancelFailure(result.error);
  }

  public void onRideCancelSuccess(RideCancelResponse response) {
  }

  private void onRideCancelFailure(String error) {
    showDialogFragmentSafe(RideCancelFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridecancel_failure_message), error)), "ridecancel_failure");
  }

  /**
   * Retry dialog for a failed cancellation; the negative button ends the screen.
   */
  public static class RideCancelFailureDialogFragment extends DialogFragment {
    public static RideCancelFailureDialogFragment newInstance(Fragment target, String message) {
      RideCancelFailureDialogFragment fragment = new RideCancelFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_ridecancel_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideCancelAttempt();
        }
      }).setNegativeButton(R.string.task_ridecancel_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  private void onRideCancelCancel() {
    if (mTaskRideCancel != null)
      try {
        mTaskRideCancel.cancel(true);
      }
      catch (Exception e) {
      }
  }

  private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onCancel();
    }
  };

  public void onCancel() {
    onRideCancel();
  }

  /**
   * Marks the start of gathering, offered only in the ConfermataDalCliente state;
   * onRefreshRingtone has already stopped the ringtone outside the awaiting state, so it is not
   * touched here.
   */
  private TaskRideGathering mTaskRideGathering;

  private void onRideGathering() {
    onStartTransition();
    onRideGatheringAttempt();
  }

  /**
   * Sends ids and taxi position after cancelling any earlier gathering task.
   */
  private void onRideGatheringAttempt() {
    LatLng location = getTaxiLocation();
    RideGatheringRequest request = new RideGatheringRequest(getDriverId(), getRideId(), location.latitude, location.longitude);
    onRideGatheringCancel();
    mTaskRideGathering = new TaskRideGathering(getActivity(), mTaskRideGatheringListener);
    mTaskRideGathering.run(request);
  }

  protected TaskRideGathering.TaskRideGatheringListener mTaskRideGatheringListener = new TaskRideGathering.TaskRideGatheringListener() {
    public void onDone(RideGatheringResult result) {
      FragmentRideOld.this.onRideGatheringDone(result);
    }
  };

  /**
   * Success is left to the progress poll; failure offers a retry.
   */
  public void onRideGatheringDone(RideGatheringResult result) {
    if (result.success)
      onRideGatheringSuccess(result.response);
    else
      onRideGatheringFailure(result.error);
  }

  public void onRideGatheringSuccess(RideGatheringResponse response) {
  }

  private void onRideGatheringFailure(String error) {
    showDialogFragmentSafe(RideGatheringFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridegathering_failure_message), error)), "ridegathering_failure");
  }

  /**
   * Retry dialog for a failed gathering report; the negative button ends the screen.
   */
  public static class RideGatheringFailureDialogFragment extends DialogFragment {
    public static RideGatheringFailureDialogFragment newInstance(Fragment target, String message) {
      RideGatheringFailureDialogFragment fragment = new RideGatheringFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_ridegathering_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideGatheringAttempt();
        }
      }).setNegativeButton(R.string.task_ridegathering_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  private void onRideGatheringCancel() {
    if (mTaskRideGathering != null)
      try {
        mTaskRideGathering.cancel(true);
      }
      catch (Exception e) {
      }
  }

  private View.OnClickListener mGatheringOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onGathering();
    }
  };

  public void onGathering() {
    onRideGathering();
  }

  private TaskRideNotFound mTaskRideNotFound;

  /**
   * Reports that the client was not found, offered only in the InRaccolta state, with no
   * confirmation step.
   */
  private void onRideNotFound() {
    onStartTransition();
    onRideNotFoundAttempt();
  }

  /**
   * Sends ids and taxi position after cancelling any earlier not-found task.
   */
  private void onRideNotFoundAttempt() {
    LatLng location = getTaxiLocation();
    RideNotFoundRequest request = new RideNotFoundRequest(getDriverId(), getRideId(), location.latitude, location.longitude);
    onRideNotFoundCancel();
    mTaskRideNotFound = new TaskRideNotFound(getActivity(), mTaskRideNotFoundListener);
    mTaskRideNotFound.run(request);
  }

  protected TaskRideNotFound.TaskRideNotFoundListener mTaskRideNotFoundListener = new TaskRideNotFound.TaskRideNotFoundListener() {
    public void onDone(RideNotFoundResult result) {
      FragmentRideOld.this.onRideNotFoundDone(result);
    }
  };

  /**
   * Success is left to the progress poll; failure offers a retry.
   */
  public void onRideNotFoundDone(RideNotFoundResult result) {
    if (result.success)
      onRideNotFoundSuccess(result.response);
    else
      onRideNotFoundFailure(result.error);
  }

  public void onRideNotFoundSuccess(RideNotFoundResponse response) {
  }

  private void onRideNotFoundFailure(String error) {
    showDialogFragmentSafe(RideNotFoundFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridenotfound_failure_message), error)), "ridenotfound_failure");
  }

  /**
   * Retry dialog for a failed not-found report; the negative button ends the screen.
   */
  public static class RideNotFoundFailureDialogFragment extends DialogFragment {
    public static RideNotFoundFailureDialogFragment newInstance(Fragment target, String message) {
      RideNotFoundFailureDialogFragment fragment = new RideNotFoundFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_ridenotfound_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideNotFoundAttempt();
        }
      }).setNegativeButton(R.string.task_ridenotfound_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  private void onRideNotFoundCancel() {
    if (mTaskRideNotFound != null)
      try {
        mTaskRideNotFound.cancel(true);
      }
      catch (Exception e) {
      }
  }

  private View.OnClickListener mNotFoundOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onNotFound();
    }
  };

  public void onNotFound() {
    onRideNotFound();
  }

  private TaskRideBegin mTaskRideBegin;

  /**
   * Starts the trip, offered only in the InRaccolta state.
   */
  private void onRideBegin() {
    onStartTransition();
    onRideBeginAttempt();
  }

  /**
   * Sends ids and taxi position after cancelling any earlier begin task.
   */
  private void onRideBeginAttempt() {
    LatLng location = getTaxiLocation();
    RideBeginRequest request = new RideBeginRequest(getDriverId(), getRideId(), location.latitude, location.longitude);
    onRideBeginCancel();
    mTaskRideBegin = new TaskRideBegin(getActivity(), mTaskRideBeginListener);
    mTaskRideBegin.run(request);
  }

  protected TaskRideBegin.TaskRideBeginListener mTaskRideBeginListener = new TaskRideBegin.TaskRideBeginListener() {
    public void onDone(RideBeginResult result) {
      FragmentRideOld.this.onRideBeginDone(result);
    }
  };

  /**
   * Success is left to the progress poll; failure offers a retry.
   */
  public void onRideBeginDone(RideBeginResult result) {
    if (result.success)
      onRideBeginSuccess(result.response);
    else
      onRideBeginFailure(result.error);
  }

  public void onRideBeginSuccess(RideBeginResponse response) {
  }

  private void onRideBeginFailure(String error) {
    showDialogFragmentSafe(RideBeginFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_ridebegin_failure_message), error)), "ridebegin_failure");
  }

  /**
   * Retry dialog for a failed begin request; the negative button ends the screen.
   */
  public static class RideBeginFailureDialogFragment extends DialogFragment {
    public static RideBeginFailureDialogFragment newInstance(Fragment target, String message) {
      RideBeginFailureDialogFragment fragment = new RideBeginFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_ridebegin_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideBeginAttempt();
        }
      }).setNegativeButton(R.string.task_ridebegin_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  private void onRideBeginCancel() {
    if (mTaskRideBegin != null)
      try {
        mTaskRideBegin.cancel(true);
      }
      catch (Exception e) {
      }
  }

  private View.OnClickListener mBeginOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onBegin();
    }
  };

  public void onBegin() {
    onRideBegin();
  }

  private TaskRideEnd mTaskRideEnd;

  /**
   * Ends the trip, offered only in the ClienteABordo state.
   */
  private void onRideEnd() {
    onStartTransition();
    onRideEndAttempt();
  }

  /**
   * Sends ids and taxi position after cancelling any earlier end task.
   */
  private void onRideEndAttempt() {
    LatLng location = getTaxiLocation();
    RideEndRequest request = new RideEndRequest(getDriverId(), getRideId(), location.latitude, location.longitude);
    onRideEndCancel();
    mTaskRideEnd = new TaskRideEnd(getActivity(), mTaskRideEndListener);
    mTaskRideEnd.run(request);
  }

  protected TaskRideEnd.TaskRideEndListener mTaskRideEndListener = new TaskRideEnd.TaskRideEndListener() {
    public void onDone(RideEndResult result) {
      FragmentRideOld.this.onRideEndDone(result);
    }
  };

  /**
   * Success is left to the progress poll; failure offers a retry.
   */
  public void onRideEndDone(RideEndResult result) {
    if (result.success)
      onRideEndSuccess(result.response);
    else
      onRideEndFailure(result.error);
  }

  public void onRideEndSuccess(RideEndResponse response) {
  }

  private void onRideEndFailure(String error) {
    showDialogFragmentSafe(RideEndFailureDialogFragment.newInstance(this, String.format(getString(R.string.task_rideend_failure_message), error)), "rideend_failure");
  }

  /**
   * Retry dialog for a failed end request; the negative button ends the screen.
   */
  public static class RideEndFailureDialogFragment extends DialogFragment {
    public static RideEndFailureDialogFragment newInstance(Fragment target, String message) {
      RideEndFailureDialogFragment fragment = new RideEndFailureDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      fragment.setCancelable(false);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_rideend_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onRideEndAttempt();
        }
      }).setNegativeButton(R.string.task_rideend_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          target.onFailure();
        }
      }).create();
    }
  }

  private void onRideEndCancel() {
    if (mTaskRideEnd != null)
      try {
        mTaskRideEnd.cancel(true);
      }
      catch (Exception e) {
      }
  }

  private View.OnClickListener mEndOnClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      FragmentRideOld.this.onEnd();
    }
  };

  public void onEnd() {
    onRideEnd();
  }

  /**
   * The toolbar title is always the ride's full address.
   */
  private String getTitle() {
    return mExtra.getFullAddress();
  }

  /**
   * In route states with a route, it builds the route distance followed by the driver's minutes,
   * then the lowercased state text after a colon when there is one. For example, a DistanceText of
   * "3 km", 420 s and a state text give "3 km", the 7-minute string, ": ", then the state in lower
   * case. Otherwise it returns the state text alone, which may be null.
   */
  private String getSubTitle() {
    String subtitle = mProgress.StateDescription;
    if (mDirectionsData != null && getShowDirectionsData()) {
      int durationMinutes = getDurationMinutes(mDirectionsData.Duration);
      String duration = (durationMinutes == 1) ? getString(R.string.fragment_ride_directions_duration_minute) : String.format(getString(R.string.fragment_ride_directions_duration), durationMinutes);
      String directions = mDirectionsData.DistanceText;
      durationMinutes = getDurationMinutes(mDurationDriver);
      // This second assignment replaces the route's minutes, so the subtitle shows the driver's
      // promised duration and not the route's own.
      duration = (durationMinutes == 1) ? getString(R.string.fragment_ride_directions_duration_minute) : String.format(getString(R.string.fragment_ride_directions_duration), durationMinutes);
      directions += " "+duration;
      return subtitle == null ? directions : (directions+": "+subtitle.toLowerCase(Locale.getDefault()));
    }
    else {
      return subtitle;
    }
  }

  /**
   * Colours only the distance part of the picker title. Spaces in the distance become non-breaking
   * so it does not wrap. The replacement keeps the length, so the span start is the title length
   * minus the distance length: "Via X 1: 3 km" is 13 characters and "3 km" is 4, so the span
   * covers characters 9 to 13.
   */
  private void onSetDurationDialogTitle() {
    if (mDirectionsData != null && getShowDirectionsData()) {
      String title = mExtra.getFullAddress()+": "+mDirectionsData.DistanceText.replace(' ', '\u00a0');
      int start = title.length()-mDirectionsData.DistanceText.length();
      SpannableString spannableString = new SpannableString(title);
      spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.accent)), start, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      mDurationDialogTitle.setText(spannableString);
    }
    else {
      mDurationDialogTitle.setText(mExtra.getFullAddress());
    }
  }

  /**
   * Updates both the picker title and the toolbar, and reads mProgress, so it must not run before
   * the first Progress is stored.
   */
  private void onSetTitle() {
    onSetDurationDialogTitle();
    FragmentRideListener fragmentRideListener = (FragmentRideListener) getActivity();
    if (fragmentRideListener != null)
      fragmentRideListener.onFragmentRideSetTitle(getTitle(), getSubTitle());
  }

  private void onSetToolbarVisibility(int visibility) {
    FragmentRideListener fragmentRideListener = (FragmentRideListener) getActivity();
    if (fragmentRideListener != null)
      fragmentRideListener.onFragmentRideSetToolbarVisibility(visibility);
  }

  /**
   * Blocks every action button and shows the progress bars while a request runs; only
   * onEndTransition, called from onProgress, turns them back on.
   */
  private void onStartTransition() {
    mProgressBar.setVisibility(View.VISIBLE);
    FragmentRideListener fragmentRideListener = (FragmentRideListener) getActivity();
    if (fragmentRideListener != null)
      fragmentRideListener.onFragmentRideProgressBarIndeterminateVisibility(true);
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
   * Runs on every Progress, so any reply from the server unlocks the controls, even one where a
   * button is about to be hidden.
   */
  private void onEndTransition() {
    mProgressBar.setVisibility(View.GONE);
    FragmentRideListener fragmentRideListener = (FragmentRideListener) getActivity();
    if (fragmentRideListener != null)
      fragmentRideListener.onFragmentRideProgressBarIndeterminateVisibility(false);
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
   * True when the latest Progress has a different state from the one before; onRefresh uses it to
   * play a notification.
   */
  private boolean mStateChanged = false;

  /**
   * Maps the state to the panels: AttesaAccettazioneTassista shows accept, reject and the duration
   * picker and hides the toolbar. ConfermataDalCliente shows cancel and gathering, InRaccolta
   * shows not found and begin, and ClienteABordo shows end. Any other state hides the panel.
   */
  private void onRefresh() {
    onSetTitle();
    if (mStateChanged)
      onPlayNotification();
    boolean accepting = mProgress.State == RideState.AttesaAccettazioneTassista.Id;
    boolean confirmed = mProgress.State == RideState.ConfermataDalCliente.Id;
    boolean gathering = mProgress.State == RideState.InRaccolta.Id;
    boolean clientonboard = mProgress.State == RideState.ClienteABordo.Id;
    boolean showdialog = accepting || confirmed || gathering || clientonboard;
    // Compared against the visibility before it is changed on the next line, so this step must
    // stay ahead of setVisibility.
    mDialogLayoutChanged = showdialog != (mDialog.getVisibility() == View.VISIBLE);
    mDialog.setVisibility(showdialog ? View.VISIBLE : View.GONE);
    mReject.setVisibility(accepting ? View.VISIBLE : View.GONE);
    mAccept.setVisibility(accepting ? View.VISIBLE : View.GONE);
    mDurationDialog.setVisibility(accepting ? View.VISIBLE : View.GONE);
    onSetToolbarVisibility(accepting ? View.GONE : View.VISIBLE);
    mCancel.setVisibility(confirmed ? View.VISIBLE : View.GONE);
    mGathering.setVisibility(confirmed ? View.VISIBLE : View.GONE);
    mNotFound.setVisibility(gathering ? View.VISIBLE : View.GONE);
    mBegin.setVisibility(gathering ? View.VISIBLE : View.GONE);
    mEnd.setVisibility(clientonboard ? View.VISIBLE : View.GONE);
  }

  /**
   * Ringing follows the state on every Progress: it starts in the awaiting state and stops in any
   * other.
   */
  private void onRefreshRingtone() {
    if (mProgress.State == RideState.AttesaAccettazioneTassista.Id)
      onPlayRingtone();
    else
      onStopRingtone();
  }

  /**
   * Returns null while active, and also for CancellataDalTassista, RifiutataDalTassista,
   * ArrivataADestinazione, ClienteNonTrovato and any unlisted state, which all finish silently.
   * TimeoutConfermaCliente, AnnullataDalCliente and TimeoutAccettazioneTassista each get their own
   * message, shown in a dialog before finishing.
   */
  public String getFinishMessage() {
    return mProgress.Active ? null : mProgress.State == RideState.CancellataDalTassista.Id || mProgress.State == RideState.RifiutataDalTassista.Id || mProgress.State == RideState.ArrivataADestinazione.Id
        || mProgress.State == RideState.ClienteNonTrovato.Id ? null : mProgress.State == RideState.TimeoutConfermaCliente.Id ? getString(R.string.fragment_ride_finish_timeout_conferma_cliente) : mProgress.State == RideState.AnnullataDalCliente.Id ? getString(R.string.fragment_ride_finish_annullata_dal_cliente)
            : mProgress.State == RideState.TimeoutAccettazioneTassista.Id ? getString(R.string.fragment_ride_finish_timeout_accettazione_tassista) : null;
  }

  /**
   * The IsScheduled check keeps repeated polls in the same state from restarting the countdown.
   * Seconds are multiplied by 1000L so the product is a long; 60 s gives 60000 ms.
   */
  private void onRefreshTimeout() {
    if (mProgress.State == RideState.AccettataDalTassista.Id && !mTimeoutTimer.IsScheduled())
      mTimeoutTimer.Schedule(mExtra.Ride.ClientConfirmationTimeout*1000L);
    else if (mProgress.State != RideState.AccettataDalTassista.Id)
      mTimeoutTimer.Cancel();
  }

  /**
   * The state-change flag is computed before mProgress is replaced; on the first call mProgress is
   * null, so it stays false.
   */
  private void onProgress(Progress progress) {
    mStateChanged = mProgress != null && (mProgress.State != progress.State);
    mProgress = progress;
    onEndTransition();
    onRefresh();
    onRefreshRingtone();
    onRefreshMap();
    onRefreshTimeout();
    // An active ride polls again; an inactive one finishes either directly or after the finish
    // dialog is dismissed.
    if (mProgress.Active)
      onRideProgress();
    else {
      String finishMessage = getFinishMessage();
      if (finishMessage == null)
        onFinish();
      else
        showDialogFragmentSafe(FinishDialogFragment.newInstance(this, finishMessage), "finish");
    }
  }

  /**
   * Dialog with a single dismiss button. It is left cancelable, so back or an outside tap also
   * dismisses it, and every path ends in onDismiss.
   */
  public static class FinishDialogFragment extends DialogFragment {
    public static FinishDialogFragment newInstance(Fragment target, String message) {
      FinishDialogFragment fragment = new FinishDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("message", message);
      fragment.setArguments(bundle);
      fragment.setTargetFragment(target, 0);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      String message = getArguments().getString("message");
      return new AlertDialog.Builder(getActivity()).setMessage(message).setNeutralButton(R.string.fragment_ride_finish_dismiss, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // dismiss() leads to onDismiss, which does the finishing.
          dismiss();
        }
      }).create();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      // The target must still be set; it finishes the screen however the dialog was closed.
      FragmentRideOld target = (FragmentRideOld) getTargetFragment();
      target.onFinish();
    }
  }

  /**
   * Every negative button of the retry dialogs and the -101 or -102 poll reply end here, and it
   * finishes exactly like a normal end.
   */
  public void onFailure() {
    onFinish();
  }

  /**
   * Tells the host to finish; nothing happens if the fragment is no longer attached.
   */
  public void onFinish() {
    FragmentRideListener fragmentRideListener = (FragmentRideListener) getActivity();
    if (fragmentRideListener != null)
      fragmentRideListener.onFragmentRideFinish();
  }

  /**
   * Timer callback path: a client-confirmation timeout becomes a timeout request.
   */
  private void onTimeout() {
    onRideTimeout();
  }

  /**
   * Checking isPlaying avoids restarting the sound on every Progress in the awaiting state.
   */
  private void onPlayRingtone() {
    if (mRingtone != null && !mRingtone.isPlaying())
      mRingtone.play();
  }

  private void onStopRingtone() {
    if (mRingtone != null && mRingtone.isPlaying())
      mRingtone.stop();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  /**
   * Cancels every outstanding task, the timeout timer and location updates, so pending work and
   * GPS fixes stop before the fragment goes. It also stops the ringtone so the sound does not
   * outlive the screen.
   */
  @Override
  public void onDestroy() {
    // Location goes first, so mLocationActive is false before the tasks are cancelled.
    onLocationStop();
    onRideProgressCancel();
    onDirectionsCancel();
    onRideRejectCancel();
    onRideAcceptCancel();
    onRideTimeoutCancel();
    onRideCancelCancel();
    onRideGatheringCancel();
    onRideNotFoundCancel();
    onRideBeginCancel();
    onRideEndCancel();
    onStopRingtone();
    mTimeoutTimer.Cancel();
    super.onDestroy();
  }

  /**
   * Elapsed timer callbacks route into onTimeout.
   */
  private Timer.TimerListener mTimeoutTimerListener = new Timer.TimerListener() {
    @Override
    public void onElapsed() {
      FragmentRideOld.this.onTimeout();
    }
  };

  /**
   * Each fix passes through ApplicationMilanoInTaxi.adjustLocation before the fragment stores it;
   * provider status callbacks are ignored.
   */
  private final LocationListener mLocationListener = new LocationListener() {
    public void onLocationChanged(Location location) {
      FragmentRideOld.this.onLocationChanged(ApplicationMilanoInTaxi.adjustLocation(location));
    }
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    public void onProviderEnabled(String provider) {
    }
    public void onProviderDisabled(String provider) {
    }
  };
}
