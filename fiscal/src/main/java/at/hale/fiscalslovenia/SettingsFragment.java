/*
 * Shows and edits the app's settings, keeping each preference summary in step with the values
 * stored in Metadata. onCreate wires the listeners and pushes each current value through
 * onPreferenceChange, which is the one place that formats summaries, writes some values back to
 * Metadata and posts EventBus events. Clicks either open other screens or start pickers whose
 * results return through onActivityResult; that method stores the pick and then calls
 * onPreferenceChange as well. Business-premise registration is offered only when certificate,
 * certificate password, tax ID and cab ID are all present. It sends a signed request and reports
 * the server's answer in the summary of that preference.
 */
package at.hale.fiscalslovenia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import at.hale.appcommon.Bluetooth;
import at.hale.appcommon.Formatter;
import at.hale.appcommon.event.CheckServerEvent;
import at.hale.appcommon.event.ConnectEvent;
import at.hale.fiscalslovenia.models.BusinessPremiseRequestWrapper;
import at.hale.fiscalslovenia.models.BusinessPremiseResponse;
import at.hale.fiscalslovenia.models.BusinessPremiseResponseWrapper;
import at.hale.fiscalslovenia.models.Jwt;
import at.hale.fiscalslovenia.tax.Authenticator;
import at.hale.fiscalslovenia.tax.ConnectionFactory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
	/**
	 * Key of the preference whose summary shows the app build and printer firmware date.
	 */
	private static final String VERSION = "at.hale.fiscalslovenia.version";

	private static final String PREF_DRIVERS = "drivers";
	private static final String PREF_UNSIGNED_INVOICES = "unsigned_invoices";
	private static final String PREF_TRIP_TYPES = "trip_types";
	private static final String PREF_TARIFFS = "tariffs";
	private static final String PREF_REGISTER_PREMISE = "register_premise";

	/**
	 * Request codes that onActivityResult uses to tell the device picker apart from the
	 * certificate picker.
	 */
	private static final int REQUEST_TPD = 1;
	private static final int REQUEST_CERT = 2;

	/**
	 * Static, so it outlives a single fragment instance; holds the first summary seen for each
	 * key, which is shown again whenever a value becomes empty or null.
	 */
	private static final Map< String, CharSequence > sDefaultSummaries = new HashMap<>();

	/**
	 * Set in onCreate only when an activity is attached; the handlers below use these two fields
	 * without null checks.
	 */
	private Application mApplication;
	private Metadata mMetadata;
	private Preference mRegisterPremisePref;
	private CheckBoxPreference mTaximeterAvailablePref;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed pick leaves Metadata and every summary unchanged.
		if(resultCode != Activity.RESULT_OK) return;

		final Preference preference;
		final CharSequence summary;

		switch(requestCode)
		{
		case REQUEST_TPD:
			{
				final String mac = data.getStringExtra("MAC");
				final String name = data.getStringExtra("DEVICE_NAME");
				final String type = data.getStringExtra("DEVICE_TYPE");

				mMetadata.setTpd(mac, name, type);

				// A BIXOLON device forces the taximeter option off and locks it; any other type
				// returned here unlocks the checkbox.
				if(Bluetooth.Type.BIXOLON.name().equals(type))
				{
					mMetadata.setTaximaterAvailable(false);
					mTaximeterAvailablePref.setChecked(false);
				}
				mTaximeterAvailablePref.setEnabled(!Bluetooth.Type.BIXOLON.name().equals(type));

				// Posted only after Metadata holds the new device, so subscribers see the new
				// selection.
				EventBus.getDefault().post(new ConnectEvent());

				preference = findPreference("at.hale.fiscalslovenia.printer_mac");
				summary = mMetadata.getTpdDescription();
			}
			break;
		case REQUEST_CERT:
			// A content URI arrives when a system picker answered ACTION_GET_CONTENT.
			final Uri uri = data.getData();
			if(uri != null)
			{ // URI is supplied if an application handling ACTION_GET_CONTENT with the openable category is present
				// If the copy fails, the description becomes null, which restores the default
				// summary and disables premise registration.
				final String lastPathSegment = copyContent(uri) ? uri.getLastPathSegment() : null;
				mMetadata.setCertificateDescription(lastPathSegment);
			}
			else
			{ // With AFileChooser we get a file object
				final Bundle extras = data.getExtras();
				final File file = extras == null ? null : (File) extras.get("output_file_object");
				// The file chooser puts its result in the extras; with no file, the stored
				// certificate is cleared as well.
				if(file == null)
				{
					mMetadata.unsetCertificate();
					mMetadata.setCertificateDescription(null);
				}
				else mMetadata.setCertificateDescription(copyContent(file) ? file.getName() : null);
			}

			preference = findPreference("at.hale.fiscalslovenia.certificate_description");
			summary = mMetadata.getCertificateDescription();
			break;
		default: return;
		}

		// Going through onPreferenceChange reuses its summary rules and recomputes whether premise
		// registration is enabled; a null certificate summary counts as no certificate.
		onPreferenceChange(preference, summary);
	}

	/**
	 * Each of the three copyContent overloads ends in the InputStream version; this one maps a
	 * missing file to a toast and false.
	 */
	private boolean copyContent(final File file)
	{
		try
		{
			return copyContent(new FileInputStream(file));
		}
		catch(FileNotFoundException e)
		{
			mApplication.toast(R.string.File_not_found_);
			return false;
		}
	}

	private boolean copyContent(final Uri uri)
	{
		final Activity activity = getActivity();
		// Without an activity there is no content resolver, so the caller records no certificate.
		if(activity == null) return false;

		try
		{
			return copyContent(activity.getContentResolver().openInputStream(uri));
		}
		catch(FileNotFoundException e)
		{
			mApplication.toast(R.string.File_not_found_);
			return false;
		}
	}

	private boolean copyContent(final InputStream inputStream)
	{
		try
		{
			// Metadata reads the certificate from the stream; a read failure shows a toast and
			// reports false so the description is cleared.
			mMetadata.setCertificate(inputStream);
		}
		catch(IOException e)
		{
			mApplication.toast(R.string.Read_error_);
			return false;
		}

		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, because the preferences come from this XML.
		addPreferencesFromResource(R.xml.preferences);

		final Activity activity = getActivity();
		if(activity != null)
		{
			mApplication = (Application) activity.getApplication();
			mMetadata = Metadata.getInstance(activity);

			try
			{
				final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				// The firmware date is read from a static field of ConnectionService; a dash is
				// shown while it is unknown.
				final String firmwareReleaseDate = ConnectionService.firmwareReleaseDate == null ?
						"\u2013" : Formatter.date(ConnectionService.firmwareReleaseDate);

				// If the package lookup fails, the version summary keeps its XML text.
				findPreference(VERSION).setSummary(getString(R.string.__Build__Printer_Firmware__,
						packageInfo.versionName, packageInfo.versionCode, firmwareReleaseDate));
			}
			catch(PackageManager.NameNotFoundException ignored) { }
		}

		(mRegisterPremisePref = findPreference(PREF_REGISTER_PREMISE)).setOnPreferenceClickListener(this);
		findPreference(PREF_DRIVERS).setOnPreferenceClickListener(this);

		final String tpdDescription = mMetadata.getTpdDescription();
		// The printer entry gets a summary even when no device is chosen, and it also opens the
		// Bluetooth scan when tapped.
		connectChangeListener("at.hale.fiscalslovenia.printer_mac", tpdDescription != null ? tpdDescription : getString(R.string.not_selected)).setOnPreferenceClickListener(this);
		// A null value means no seeding call, so the PIN summary keeps its XML text and the PIN
		// itself is never shown.
		connectChangeListener("at.hale.fiscalslovenia.admin_pin", null);
		connectChangeListener("at.hale.fiscalslovenia.journal_length", mMetadata.getJournalLength());
		findPreference(PREF_UNSIGNED_INVOICES).setOnPreferenceClickListener(this);
		findPreference(PREF_TRIP_TYPES).setOnPreferenceClickListener(this);

		(mTaximeterAvailablePref = (CheckBoxPreference) findPreference("at.hale.fiscalslovenia.taximeter_available")).setEnabled(mMetadata.getTpdType() == Bluetooth.Type.HALE);

		connectChangeListener("at.hale.fiscalslovenia.server_env", mMetadata.getServerEnv());
		connectChangeListener("at.hale.fiscalslovenia.certificate_description", mMetadata.getCertificateDescription())
				.setOnPreferenceClickListener(this);
		connectChangeListener("at.hale.fiscalslovenia.certificate_password", mMetadata.getCertificatePassword());
		connectChangeListener("at.hale.fiscalslovenia.tax_id", mMetadata.getTaxId());
		connectChangeListener("at.hale.fiscalslovenia.cab_id", mMetadata.getCabId());
		connectChangeListener("at.hale.fiscalslovenia.device_id", mMetadata.getDeviceId());
		// Stored as a fraction and shown as a percentage, e.g. 0.22 becomes 22.0.
		connectChangeListener("at.hale.fiscalslovenia.vat_rate", mMetadata.getVatRate() * 100.0);
		findPreference(PREF_TARIFFS).setOnPreferenceClickListener(this);
		connectChangeListener("at.hale.fiscalslovenia.tips_style", mMetadata.getTipsStyle());
		// Passed as a string because onPreferenceChange parses qr.size with Double.valueOf.
		connectChangeListener("at.hale.fiscalslovenia.qr.size", String.valueOf(mMetadata.getQrSize()));
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue)
	{
		final String key = preference.getKey();

		// The first call for a key, which is the seeding call from onCreate, records the XML
		// summary before anything overwrites it.
		if(!sDefaultSummaries.containsKey(key)) sDefaultSummaries.put(key, preference.getSummary());

		final CharSequence summary;

		if("at.hale.fiscalslovenia.admin_pin".equals(key))
		{
			final Activity activity = getActivity();
			// Rebuilds the options menu so it reflects the changed PIN; the summary is left as it
			// was.
			if(activity != null) activity.invalidateOptionsMenu();

			summary = preference.getSummary();
		}
		else if("at.hale.fiscalslovenia.server_env".equals(key))
		{
			// The description is taken from the incoming value, which is stored before
			// CheckServerEvent is posted.
			summary = mMetadata.getServerEnvDescription(newValue);

			mMetadata.setServerEnv((String) newValue);

			EventBus.getDefault().post(new CheckServerEvent());
		}
		else if("at.hale.fiscalslovenia.tips_style".equals(key))
		{
			summary = mMetadata.getTipsStyleDescription(newValue);
		}
		else if("at.hale.fiscalslovenia.journal_length".equals(key))
		{
			final int days = Metadata.getJournalLength((Integer) newValue);

			// A stored length that maps to Integer.MAX_VALUE days shows as unrestricted; any other
			// shows a day count.
			summary = days == Integer.MAX_VALUE ? getString(R.string.Unrestricted) : getString(R.string._days_back, days);
		}
		else if("at.hale.fiscalslovenia.qr.size".equals(key))
		{
			// The value is a fraction string rounded to whole percent, e.g. "0.5" gives "50%%".
			summary = String.format(Locale.getDefault(), "%.0f%%%%", Double.valueOf((String) newValue) * 100d);
		}
		else
		{
			// An empty CharSequence or a null value falls back to the recorded default summary;
			// anything else is shown as its toString.
			summary = (newValue instanceof CharSequence ? TextUtils.isEmpty((CharSequence) newValue) : newValue == null)
						? sDefaultSummaries.get(key)
						: newValue.toString();
		}

		// Taken from Metadata and then overridden for the key being changed, because the listener
		// runs before the new value is saved.
		final boolean[] availableOptionalFeatures = { mMetadata.getCertificateDescription() != null,
				!TextUtils.isEmpty(mMetadata.getCertificatePassword()),
				mMetadata.getTaxId() != null,
				!TextUtils.isEmpty(mMetadata.getCabId()) };
		if("at.hale.fiscalslovenia.certificate_description".equals(key))
		{
			availableOptionalFeatures[ 0 ] = newValue instanceof CharSequence && !TextUtils.isEmpty((CharSequence) newValue);
		}
		else if("at.hale.fiscalslovenia.certificate_password".equals(key))
		{
			availableOptionalFeatures[ 1 ] = newValue instanceof CharSequence && !TextUtils.isEmpty((CharSequence) newValue);
		}
		else if("at.hale.fiscalslovenia.tax_id".equals(key))
		{
			// Only a null check applies to the tax ID here; its range is checked when registration
			// is clicked.
			availableOptionalFeatures[ 2 ] = newValue != null;
		}
		else if("at.hale.fiscalslovenia.cab_id".equals(key))
		{
			availableOptionalFeatures[ 3 ] = newValue instanceof CharSequence && !TextUtils.isEmpty((CharSequence) newValue);
		}

		boolean allOptionalFeaturesAvailable = true;
		for(final boolean isFeatureAvailable : availableOptionalFeatures) if(!isFeatureAvailable)
		{
			allOptionalFeaturesAvailable = false;
			break;
		}

		// Registration needs all four conditions; a single missing one disables it.
		mRegisterPremisePref.setEnabled(allOptionalFeaturesAvailable);

		preference.setSummary(summary);

		if("at.hale.fiscalslovenia.certificate_description".equals(key)
				|| "at.hale.fiscalslovenia.certificate_password".equals(key))
		{
			// A new certificate or password makes cached authentication stale, so the cache is
			// cleared and the server is checked again.
			Authenticator.invalidateCache();

			EventBus.getDefault().post(new CheckServerEvent());
		}

		// Returning true lets the preference save the new value.
		return true;
	}

	/**
	 * Registers this fragment as change listener and, when a value is given, seeds the summary
	 * through onPreferenceChange; the preference is returned so a click listener can be chained
	 * on.
	 */
	private Preference connectChangeListener(final CharSequence key, final Object defaultValue)
	{
		final Preference preference = findPreference(key);

		preference.setOnPreferenceChangeListener(this);

		if(defaultValue != null) onPreferenceChange(preference, defaultValue);

		return preference;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference)
	{
		final Activity activity = getActivity();

		final String key = preference.getKey();

		// Dispatches on the key; most branches do nothing when the activity is gone, and unknown
		// keys return false.
		if(PREF_DRIVERS.equals(key))
		{
			if(activity != null)
			{
				final Intent intent = new Intent(activity, DriversActivity.class);
				intent.putExtra("at.hale.fiscalslovenia.mode_edit", true);
				startActivity(intent);
			}
		}
		else if("at.hale.fiscalslovenia.printer_mac".equals(key))
		{
			// The chosen device returns to onActivityResult under REQUEST_TPD.
			if(activity != null) startActivityForResult(new Intent(activity, BluetoothScanActivity.class), REQUEST_TPD);
		}
		else if(PREF_UNSIGNED_INVOICES.equals(key))
		{
			if(activity != null)
			{
				final Intent intent = new Intent(activity, JournalActivity.class);
				intent.putExtra("at.hale.fiscalslovenia.journal_activity.usage_type", JournalActivity.TYPE_UNSIGNED);
				startActivity(intent);
			}
		}
		else if(PREF_TRIP_TYPES.equals(key))
		{
			if(activity != null) startActivity(new Intent(activity, TripTypesActivity.class));
		}
		else if("at.hale.fiscalslovenia.certificate_description".equals(key))
		{
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// From KitKat on, any application type is offered; older versions ask for the PKCS#12
			// type.
			intent.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "application/*" : "application/x-pkcs12");
			try
			{
				startActivityForResult(intent, REQUEST_CERT);
			}
			catch(ActivityNotFoundException ignored)
			{ // Fall back to AFileChooser
				// With no ACTION_GET_CONTENT handler, the bundled chooser is used and limited to
				// .p12 or .P12 names; its result has no data URI.
				if(activity != null)
				{
					final Intent chooserIntent = new Intent(activity, FileChooserActivity.class);
					chooserIntent.putExtra("input_regex_filter", ".*\\.p12|.*\\.P12");
					startActivityForResult(chooserIntent, REQUEST_CERT);
				}
			}
		}
		else if(PREF_REGISTER_PREMISE.equals(key))
		{
			if(activity != null)
			{
				final Integer taxId = mMetadata.getTaxId();
				// The tax ID must have exactly eight digits: 12345678 passes, while 1234567 or
				// 100000000 shows the invalid-tax-ID toast.
				if(taxId != null && taxId >= 10_000_000 && taxId <= 99_999_999)
				{
					final String cabId = mMetadata.getCabId();

					// The cab ID must be non-empty and contain only ASCII letters and digits, e.g.
					// "AB12" passes and "AB-12" fails.
					if(TextUtils.isEmpty(cabId) || !cabId.matches("^[\\da-zA-Z]+$"))
					{
						mApplication.toast(R.string.Invalid_cab_ID_);
					}
					else
					{
						final BusinessPremiseRequestWrapper body = new BusinessPremiseRequestWrapper(taxId, cabId);

						final Jwt jwt;
						try
						{
							// Building the signed request can throw CertificateException; its
							// message is toasted and the click still counts as handled.
							jwt = new Jwt(activity, body);
						}
						catch(CertificateException e)
						{
							mApplication.toast(e.getMessage());
							return true;
						}

						// The call is asynchronous; both callbacks report through a toast and the
						// register preference summary, using the captured activity and cabId.
						ConnectionFactory.getConnection(activity).registerPremise(jwt, new Callback< Jwt >()
						{
							@SuppressWarnings({ "ThrowableResultOfMethodCallIgnored", "ConstantConditions" })
							@Override
							public void failure(final RetrofitError error)
							{
								final String summary = activity.getString(R.string.Error_, error.getMessage());

								mApplication.toast(summary);

								mRegisterPremisePref.setSummary(summary);
							}

							@SuppressWarnings("ConstantConditions")
							@Override
							public void success(final Jwt jwt, final Response response)
							{
								try
								{
									// The reply is decoded from the returned Jwt; a null wrapper
									// or response is reported as an answer that could not be
									// verified.
									final BusinessPremiseResponseWrapper businessPremiseResponseWrapper =
											jwt.getBody(activity, BusinessPremiseResponseWrapper.class);
									final BusinessPremiseResponse businessPremiseResponse =
											businessPremiseResponseWrapper != null

											? businessPremiseResponseWrapper.getBusinessPremiseResponse()

											: null;
									final String summary;

									if(businessPremiseResponse != null)
									{
										// A response that carries an error shows the server's
										// message instead of the success text.
										if(businessPremiseResponse.hasError())
										{
											summary = activity.getString(R.string.Error_, businessPremiseResponse.getError().getMessage());

											mApplication.toast(summary);

											mRegisterPremisePref.setSummary(summary);
										}
										else
										{
											summary = activity.getString(R.string.Successfully_registered_cab_ID_as_a_business_premise_, cabId);

											mApplication.toast(summary);

											mRegisterPremisePref.setSummary(summary);
										}
									}
									else
									{
										summary = activity.getString(R.string.Error_, activity.getString(R.string.The_server_answer_could_not_be_verified_and_understood_));

										mApplication.toast(summary);

										mRegisterPremisePref.setSummary(summary);
									}
								}
								catch(CertificateException e)
								{
									final String summary = activity.getString(R.string.Error_, e.getMessage());

									mApplication.toast(summary);

									mRegisterPremisePref.setSummary(summary);
								}
							}
						});
					}
				}
				else
				{
					mApplication.toast(R.string.Invalid_tax_ID_);
				}
			}
		}
		else if(PREF_TARIFFS.equals(key))
		{
			if(activity != null) startActivity(new Intent(activity, TariffsActivity.class));
		}
		else return false;

		return true;
	}
}
