/*
 * Edits one calendar event: it loads the event by the id in the intent extra, or builds a new one,
 * fills the form, and sends it to the server on save or delete. Each time field opens a date
 * dialog and then a time dialog. The chosen instant is written both to the visible text and, in a
 * second format, to the event's period strings. The location comes either from a picked
 * autocomplete suggestion, resolved through the Places API, or from a map tap, resolved by reverse
 * geocoding; both write into event.location and redraw the single marker. Events with status 1 or
 * 2 are shown read-only.
 */
package by.selvono.mayachok.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import by.selvono.mayachok.PlaceAutocompleteAdapter;
import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.R;
import by.selvono.mayachok.networking.Server;
import by.selvono.mayachok.objects.Coords;
import by.selvono.mayachok.services.Services;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Event extends Base {
	private static final String TAG = Event.class.getSimpleName();
	/**
	 * These calendars are static, so every instance of this screen shares them; each picker resets
	 * them from dateStart or dateEnd before use, so values left by an earlier dialog do not carry
	 * over.
	 */
	private static final Calendar START_CALENDAR = Calendar.getInstance();
	private static final Calendar END_CALENDAR = Calendar.getInstance();
	private static final Calendar MIN = Calendar.getInstance();
	public static final String EVENT = "EVENT";
	public static final int ADD_EVENT_RESULT_CODE = 20;
	public static final int DELETE_EVENT_RESULT_CODE = 21;
	/**
	 * One hour in milliseconds; the int products used here stay in range, e.g. two hours is
	 * 7200000.
	 */
	private static final int AN_HOUR = 3600000;
	public by.selvono.mayachok.objects.Event event;
	private TextView start;
	private TextView end;
	private EditText summary;
	public GoogleMap googleMap;
	public AutoCompleteTextView address;
	private TextView description;
	/**
	 * Format of the period strings kept on the event and sent to the server; EVENT_FORMAT is only
	 * for display, so whenever a time changes both the text and the event string are updated.
	 */
	private static final SimpleDateFormat INPUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
	private static final SimpleDateFormat EVENT_FORMAT = new SimpleDateFormat("EEEE dd MMMM yyyy HH:mm", Locale.getDefault());
	private Date dateStart;
	private Date dateEnd;
	private DatePickerDialog datePicker;
	private TimePickerDialog timePicker;
	/**
	 * Set when a date dialog opens and cleared in its listener, so at most one follow-up time
	 * dialog opens per date dialog.
	 */
	private boolean showTimePicker;
	private GoogleApiClient googleApiClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);
		setupToolbar();

		address = findViewById(R.id.address);
		description = findViewById(R.id.description);
		// The client is connected here for the autocomplete adapter and getPlaceById, and
		// disconnected in onDestroy.
		googleApiClient = new GoogleApiClient
				.Builder(this)
				.addApi(Places.GEO_DATA_API)
				.addApi(Places.PLACE_DETECTION_API)
				.build();
		googleApiClient.connect();
		final PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(this, googleApiClient);
		address.setAdapter(adapter);
		// The fullscreen map is pushed as a back-stack fragment, which onBackPressed pops before
		// the activity itself is left.
		findViewById(R.id.fullscreen).setOnClickListener(v -> {
			FullscreenMap fullscreenMap = new FullscreenMap();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.fragment_container, fullscreenMap);
			fragmentTransaction.addToBackStack(FullscreenMap.class.getName());
			fragmentTransaction.setCustomAnimations(
					android.R.anim.fade_in,
					android.R.anim.fade_out,
					android.R.anim.fade_in,
					android.R.anim.fade_out);
			fragmentTransaction.commit();
			hideKeyboard(getCurrentFocus());
		});
		// A picked suggestion is resolved to coordinates. If the lookup fails, the event's location
		// is left unchanged. The buffer is released either way.
		address.setOnItemClickListener((parent, v, position, id) -> {
			hideKeyboard(address);
			final AutocompletePrediction item = adapter.getItem(position);
			if (null != item) {
				Places.GeoDataApi.getPlaceById(googleApiClient, item.getPlaceId()).setResultCallback(places -> {
					if (places.getStatus().isSuccess()) {
						final Place place = places.get(0);
						if (null == event.location) {
							event.location = new Coords();
						}
						event.location.setAddress(address.getText().toString());
						event.location.setLat(place.getLatLng().latitude);
						event.location.setLon(place.getLatLng().longitude);
						googleMap.clear();
						googleMap.addMarker(new MarkerOptions().position(place.getLatLng()));
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 10));
					}
					places.release();
				});
			}
		});
		start = findViewById(R.id.start);
		end = findViewById(R.id.end);
		summary = findViewById(R.id.summary);
		summary.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

		// With no extra the id defaults to 0; when load yields null, populateEvent builds a new
		// event instead.
		event = Services.get(this).session.getEventDao().load(getIntent().getLongExtra(EVENT, 0));
		if (null != event && null == event.location) {
			event.getLocation();
		}

		// Both focus and click open the picker, since a tap on a field that already has focus
		// gives no new focus change; the isShowing check in the picker stops a second dialog from
		// opening.
		start.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				openStartPicker();
			}
		});
		start.setOnClickListener((v) -> openStartPicker());

		end.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				openEndPicker();
			}
		});
		end.setOnClickListener((v) -> openEndPicker());
		// populateEvent must run before initMap, because the map callback reads event and expects
		// it non-null.
		populateEvent();
		initMap();
	}

	private void populateEvent() {
		if (null != event) {
			summary.setText(event.getSummary());
			try {
				// A parse failure is only logged; the date fields and time texts keep whatever
				// they held before.
				dateStart = INPUT_FORMAT.parse(event.getBeginOfPeriod());
				dateEnd = INPUT_FORMAT.parse(event.getEndOfPeriod());
				start.setText(EVENT_FORMAT.format(dateStart));
				end.setText(EVENT_FORMAT.format(dateEnd));
			} catch (ParseException e) {
				Log.e(TAG, "populateEvent: ", e);
			}
			if (null != event.location) {
				address.setText(event.location.getAddress());
			}
			description.setText(event.getDescription());
			// Status 1 or 2 locks every input and hides save and delete; initMap uses the same
			// test to leave out the map tap handler.
			if (event.getStatus() == 1 || event.getStatus() == 2) {
				hideKeyboard(getCurrentFocus());
				summary.setEnabled(false);
				start.setEnabled(false);
				end.setEnabled(false);
				address.setEnabled(false);
				description.setEnabled(false);
				findViewById(R.id.delete).setVisibility(View.GONE);
				findViewById(R.id.save).setVisibility(View.GONE);
			} else {
				showKeyboard(summary);
			}
			// The server callback passes null on success, and then the screen returns
			// DELETE_EVENT_RESULT_CODE and closes; any other value is shown as the error text.
			findViewById(R.id.delete).setOnClickListener((v) -> Server.get(this).deleteEvent(
					event,
					err -> {
						if (null != err) {
							Toast.makeText(Event.this, err, Toast.LENGTH_SHORT).show();
						} else {
							setResult(DELETE_EVENT_RESULT_CODE);
							finish();
						}
					},
					Event.this)
			);
		} else {
			event = new by.selvono.mayachok.objects.Event();
			event.setImei(preferences.getString("IMEI", ""));
			event.setDescription("");
			dateStart = new Date();
			// New events start two hours from now and last one hour: if it is 10:00, start is
			// 12:00 and end is 13:00.
			dateStart = new Date(dateStart.getTime() + AN_HOUR * 2);
			dateEnd = new Date(dateStart.getTime() + AN_HOUR);
			event.setBeginOfPeriod(INPUT_FORMAT.format(dateStart));
			event.setEndOfPeriod(INPUT_FORMAT.format(dateEnd));
			start.setText(EVENT_FORMAT.format(dateStart));
			end.setText(EVENT_FORMAT.format(dateEnd));
			findViewById(R.id.delete).setVisibility(View.GONE);
		}
		// Fields are checked in the order summary, address, description; only the first empty one
		// is reported and focused, and nothing is sent.
		findViewById(R.id.save).setOnClickListener((v) -> {
			if(summary.getText().toString().isEmpty()){
				Toast.makeText(Event.this, getString(R.string.summary_error), Toast.LENGTH_SHORT).show();
				summary.requestFocus();
			}else if(address.getText().toString().isEmpty()){
				Toast.makeText(Event.this, getString(R.string.address_error), Toast.LENGTH_SHORT).show();
				address.requestFocus();
			}else if(description.getText().toString().isEmpty()){
				Toast.makeText(Event.this, getString(R.string.description_error), Toast.LENGTH_SHORT).show();
				description.requestFocus();
			}else {
				if (null == event.location) {
					event.setLocation(new Coords());
				}
				event.setSummary(summary.getText().toString());
				event.setDescription(description.getText().toString());
				// The saved coordinates are also put into preferences, narrowed to float, before
				// the upload.
				preferences.edit().putFloat("HIDE_EVENT_LAT", (float) event.location.getLat()).apply();
				preferences.edit().putFloat("HIDE_EVENT_LON", (float) event.location.getLon()).apply();
				// Save stays disabled while the request is pending, so it cannot be sent twice;
				// the callback enables it again on both outcomes.
				findViewById(R.id.save).setEnabled(false);
				Server.get(this).saveEvent(
						event,
						err -> {
							if (null != err) {
								Toast.makeText(Event.this, err, Toast.LENGTH_SHORT).show();
							} else {
								setResult(ADD_EVENT_RESULT_CODE);
								finish();
							}
							findViewById(R.id.save).setEnabled(true);
						},
						Event.this);
			}
		});
	}

	private void initMap() {
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives asynchronously; this class sets the googleMap field only here.
		mapFragment.getMapAsync(googleMap -> {
			Event.this.googleMap = googleMap;
			if (null != event.location) {
				LatLng location = new LatLng(event.location.getLat(), event.location.getLon());
				googleMap.addMarker(new MarkerOptions().position(location));
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 10));
			} else {
				// With no location yet, an empty Coords is attached so that later map taps have an
				// object to write into.
				event.setLocation(new Coords());
			}
			if (event.getStatus() != 1 && event.getStatus() != 2) {
				googleMap.setOnMapClickListener((point) -> {
					try {
						if (address.hasFocus()) {
							hideKeyboard(address);
						} else if (summary.hasFocus()) {
							hideKeyboard(summary);
						}
						Event.this.googleMap.clear();
						Event.this.googleMap.addMarker(new MarkerOptions().position(point));
						Geocoder geocoder = new Geocoder(Event.this, Locale.getDefault());
						// Reverse geocoding takes the first match. With no match, or on IOException
						// (the error is logged), the event's location is not updated, though the
						// marker has already moved.
						List<Address> found = geocoder.getFromLocation(point.latitude, point.longitude, 1);
						if (null == found || found.isEmpty()) {
							return;
						}
						Address match = found.get(0);
						// The text shown and saved comes from Preferences.getAddress, and the
						// stored lat/lon are the match's, not the tapped point's.
						String text = Preferences.getAddress(match);
						address.setText(text);
						event.location.setAddress(text);
						event.location.setLat(match.getLatitude());
						event.location.setLon(match.getLongitude());
					} catch (IOException e) {
						Log.e(TAG, "initMap: ", e);
					}
				});
			}
		});
	}

	private void openStartPicker() {
		if (null != datePicker && datePicker.isShowing()) {
			return;
		}
		// The dialog opens on the current start; the date listener sets the day fields, then opens
		// a time dialog for hour and minute.
		START_CALENDAR.setTime(dateStart);
		DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, dayOfMonth) -> {
			START_CALENDAR.set(Calendar.YEAR, year);
			START_CALENDAR.set(Calendar.MONTH, month);
			START_CALENDAR.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			timePicker = new TimePickerDialog(
					Event.this,
					(TimePicker view1, int hourOfDay, int minute) -> {
						START_CALENDAR.set(Calendar.HOUR_OF_DAY, hourOfDay);
						START_CALENDAR.set(Calendar.MINUTE, minute);
						dateStart = START_CALENDAR.getTime();
						start.setText(EVENT_FORMAT.format(dateStart));
						event.setBeginOfPeriod(INPUT_FORMAT.format(dateStart));
						// Picking a start always moves the end to two hours later, e.g. a 14:30
						// start gives a 16:30 end, even if an end was already chosen.
						Event.this.dateEnd = new Date(dateStart.getTime() + AN_HOUR * 2);
						event.setEndOfPeriod(INPUT_FORMAT.format(dateEnd));
						end.setText(EVENT_FORMAT.format(dateEnd));
					},
					START_CALENDAR.get(Calendar.HOUR_OF_DAY),
					START_CALENDAR.get(Calendar.MINUTE),
					true);
			if (showTimePicker) {
				showTimePicker = false;
				timePicker.show();
			}
		};
		datePicker = new DatePickerDialog(
				this,
				dateSetListener,
				START_CALENDAR.get(Calendar.YEAR),
				START_CALENDAR.get(Calendar.MONTH),
				START_CALENDAR.get(Calendar.DATE));
		showTimePicker = true;
		try {
			// Days before today cannot be picked; if setting the bound throws, it is only logged
			// and the dialog still opens.
			datePicker.getDatePicker().setMinDate(System.currentTimeMillis());
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "openStartPicker: ", ex);
		}
		datePicker.show();
	}

	private void openEndPicker() {
		if (null != datePicker && datePicker.isShowing()) {
			return;
		}
		END_CALENDAR.setTime(dateEnd);
		// START_CALENDAR is reset here too, since the end check below compares against it.
		START_CALENDAR.setTime(dateStart);
		DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, dayOfMonth) -> {
			END_CALENDAR.set(Calendar.YEAR, year);
			END_CALENDAR.set(Calendar.MONTH, month);
			END_CALENDAR.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			timePicker = new TimePickerDialog(
					Event.this,
					(TimePicker view1, int hourOfDay, int minute) -> {
						END_CALENDAR.set(Calendar.HOUR_OF_DAY, hourOfDay);
						END_CALENDAR.set(Calendar.MINUTE, minute);
						// An end at or before the start is rejected with a toast; dateEnd, the end
						// text and the event keep their old values.
						if (END_CALENDAR.getTime().getTime() <= START_CALENDAR.getTime().getTime()) {
							Toast.makeText(Event.this, getString(R.string.picker_warning), Toast.LENGTH_SHORT).show();
						} else {
							dateEnd = END_CALENDAR.getTime();
							end.setText(EVENT_FORMAT.format(dateEnd));
							event.setEndOfPeriod(INPUT_FORMAT.format(dateEnd));
						}
					},
					END_CALENDAR.get(Calendar.HOUR_OF_DAY),
					END_CALENDAR.get(Calendar.MINUTE),
					true);
			if (showTimePicker) {
				showTimePicker = false;
				timePicker.show();
			}
		};
		datePicker = new DatePickerDialog(
				this,
				dateSetListener,
				END_CALENDAR.get(Calendar.YEAR),
				END_CALENDAR.get(Calendar.MONTH),
				END_CALENDAR.get(Calendar.DATE));
		try {
			// The minimum is the start day with hour and minute set to zero, e.g. a 14:30 start
			// gives 00:30-free midnight of that day, so the start's own day stays selectable.
			MIN.setTime(dateStart);
			MIN.set(Calendar.HOUR_OF_DAY, 0);
			MIN.set(Calendar.MINUTE, 0);
			try {
				datePicker.getDatePicker().setMinDate(MIN.getTimeInMillis());
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "openEndPicker: ", ex);
			}
		} catch (Exception ex) {
			Log.e(TAG, "openEndPicker: ", ex);
		}
		showTimePicker = true;
		datePicker.show();
	}

	/**
	 * Both keyboard helpers ignore a null view, which getCurrentFocus() returns when nothing has
	 * focus.
	 */
	private void hideKeyboard(View view) {
		if (null != view) {
			InputMethodManager imm =
					(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (null != imm) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	private void showKeyboard(View view) {
		if (null != view) {
			InputMethodManager imm =
					(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (null != imm) {
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	@Override
	protected void onDestroy() {
		googleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first pops the fullscreen map fragment if one is on the stack; only an empty stack
		// leaves the screen.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
