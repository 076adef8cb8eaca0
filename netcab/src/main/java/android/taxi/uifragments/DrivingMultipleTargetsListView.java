/*
 * Supplies the rows of the driver's list of current jobs, reading the count and each Target live
 * from the static Model job list instead of keeping its own copy. getView binds each row with
 * addresses, times, customer number, remark and the distance from the service's last known
 * position. For status-3 jobs it also shows the distance driven and the fare, taken either from
 * the taximeter repository asynchronously or from the SoftwareTaximeter statics. Each bound row
 * runs a one-second Handler loop that redraws its countdown to the pickup and decides whether the
 * no-customer action may be offered. Button taps and the long-press details dialog are passed on
 * to the MultipleCustomerInterface supplied by the owner.
 */
package android.taxi.uifragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.db.entity.SoftwareTaximeterTargetData;
import android.taxi.dialog.MultipleCustomerJobDetailsDialog;
import android.taxi.model.Model;
import android.taxi.permission.PermissionManager;
import android.taxi.repository.SoftwareTaximeterDataRepository;
import android.taxi.service.NetCabService;
import android.taxi.softwaretaximeter.OnSoftwareTaximeterDataReceived;
import android.taxi.softwaretaximeter.SoftwareTaximeter;
import android.taxi.util.NetCabSettings;
import android.taxi.util.ParameterRunnable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The adapter holds no job data, so after Model's job list changes the owner must call
 * notifyDataSetChanged before getCount and getView reflect it.
 */
class DrivingMultipleTargetsListView extends BaseAdapter
    {
        private Context _ctx;
        private MultipleCustomerInterface _callback;
        /**
         * Consulted only for status-3 jobs when backend tariffs are enabled and the job has a
         * positive numeric id.
         */
        private SoftwareTaximeterDataRepository taximeterDataRepository;

        DrivingMultipleTargetsListView(Context ctx, MultipleCustomerInterface callback, SoftwareTaximeterDataRepository taximeterDataRepository)
        {
            _ctx = ctx;
            _callback = callback;
            this.taximeterDataRepository = taximeterDataRepository;
        }

        /**
         * Only delegates to BaseAdapter; the row loops also call it when a job has disappeared
         * from Model, so the whole list rebinds.
         */
        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // Read from Model on every call, so the row count follows whatever the job list holds
            // at that moment.
            return Model.getMyJobsCount();
        }

        @Override
        public Object getItem(int position)
        {
            return Model.getMyJobsAtPosition(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so ids cannot tell rows apart; hasStableIds keeps its
            // BaseAdapter default of false.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Rows are inflated through a copy of the system inflater bound to the selected theme,
            // so theme attributes in the row layout resolve against it; the same wrapper supplies
            // the colours used for the countdown and the row background.
            final Context contextThemeWrapper = new ContextThemeWrapper(_ctx, AndroidTaxiActivity.selectedTheme);
            LayoutInflater localInflater = ((LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(contextThemeWrapper);
            View rowView = convertView;

            // we need to create the view holder
            final ViewHolder viewHolder;
            if (rowView == null) {
                // Inflating with a null parent means the root's layout_* attributes from the row
                // layout are not applied.
                rowView = localInflater.inflate(R.layout.multiple_customers_list_item, null);
                // configure the view holder
                viewHolder = new ViewHolder();
                viewHolder.tvTargetAddress = rowView.findViewById(R.id.tvTargetAddress);
                viewHolder.tvDestinationAddress = rowView.findViewById(R.id.tvTargetDestination);
                viewHolder.tvCustomerNumber = rowView.findViewById(R.id.tvCustomerNumber);
                viewHolder.tvTimeReceivedAt = rowView.findViewById(R.id.tvTimeReceivedAt);
                viewHolder.tvDistanceToCustomer = rowView.findViewById(R.id.tvDistanceToCustomer);
                viewHolder.llCallCustomer = rowView.findViewById(R.id.llCallCustomer);
                viewHolder.ibCallCustomer = rowView.findViewById(R.id.ibCallCustomer);
                viewHolder.tvTimeToAddress = rowView.findViewById(R.id.tvTimeToAddress);
                viewHolder.tvRemark = rowView.findViewById(R.id.tvRemark);
                viewHolder.llStartRide = rowView.findViewById(R.id.llStartRide);
                viewHolder.tvCurrentTaxiFare = rowView.findViewById(R.id.tvCurrentTaxiFare);
                viewHolder.tvDistanceTravelled = rowView.findViewById(R.id.tvDistanceTravelled);
                // The inflated background is kept so that a recycled row that was green for a
                // status-3 job can be set back to it.
                viewHolder.defaultBackground = rowView.getBackground();


                // The holder is stored on the row so a recycled convertView gives back the same
                // view references without another findViewById pass.
                rowView.setTag(viewHolder);
            } else {
                // recycle the already inflated view
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // update the item view
            final Target currentTarget = Model.getMyJobsAtPosition(position);
            // If Model has no job at this position, the row is returned without being bound.
            if (currentTarget != null) {

                viewHolder.tvTargetAddress.setText(currentTarget.getAddress());
                viewHolder.tvDestinationAddress.setText(currentTarget.getDestination());
                viewHolder.tvTimeReceivedAt.setText(currentTarget.getDispatchAt());

                // display the correct distance and fare
                if (currentTarget.getStatus() == 3) {
                    // The repository is used only with backend tariffs on and a positive numeric
                    // job id; otherwise the global SoftwareTaximeter values are shown.
                    if (NetCabSettings.softwareTaximeterShouldUseTariffsFromBackend() && currentTarget.getIdTargetInt() > 0) {
                        // get the distance driven and the fare from the repository
                        taximeterDataRepository.getDataForTarget(currentTarget.getIdTargetInt(), new OnSoftwareTaximeterDataReceived() {
                            @Override
                            public void onDataForTarget(SoftwareTaximeterTargetData targetData) {
                                // if we have any data, display it
                                if (targetData != null) {
                                    // Metres become kilometres with the UK locale so the decimal
                                    // mark is a point: 2500 m shows as "2.50 km".
                                    viewHolder.tvDistanceTravelled.setText(String.format(Locale.UK, "%.2f km", (float) targetData.getMetersTraveled() / 1000f));
                                    viewHolder.tvDistanceTravelled.setVisibility(View.VISIBLE);
                                    // The fare is rounded to a whole number, so 12.6 shows as "13"
                                    // followed by the configured currency.
                                    String displayCurrentTargetFare = Math.round(targetData.getTaxiFare()) + " " + NetCabSettings.getCurrency();
                                    viewHolder.tvCurrentTaxiFare.setText(displayCurrentTargetFare);
                                    viewHolder.tvCurrentTaxiFare.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        // simple distance and fare calculation
                        viewHolder.tvDistanceTravelled.setText(String.format(Locale.UK, "%.2f km", SoftwareTaximeter.getDistanceTravelled()));
                        viewHolder.tvDistanceTravelled.setVisibility(View.VISIBLE);
                        // Here the taximeter's distance is formatted as returned, without dividing
                        // by 1000, and the fare is rounded the same way as above.
                        String displayCurrentTargetFare = Math.round(SoftwareTaximeter.GetFare()) + " " + NetCabSettings.getCurrency();
                        viewHolder.tvCurrentTaxiFare.setText(displayCurrentTargetFare);
                        viewHolder.tvCurrentTaxiFare.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide distance and fare for all other statuses
                    viewHolder.tvDistanceTravelled.setVisibility(View.GONE);
                    // Any status other than 3 hides both fields, which also clears values left on
                    // a recycled row.
                    viewHolder.tvCurrentTaxiFare.setVisibility(View.GONE);
                }



                // Any exception while building the two locations or measuring between them falls
                // back to showing "0.00 km".
                try {
                    Location targetLocation = new Location("targetLoc");
                    targetLocation.setLatitude(currentTarget.getLatitude());
                    targetLocation.setLongitude(currentTarget.getLongitude());

                    Location myLoc = new Location("myLoc");
                    myLoc.setLatitude(NetCabService.lon);
                    myLoc.setLongitude(NetCabService.lat);

                    float distanceToMeters = targetLocation.distanceTo(myLoc);
                    // distanceTo gives metres, so 1534 m shows as "1.53 km".
                    viewHolder.tvDistanceToCustomer.setText(String.format(Locale.UK, "%.2f km", distanceToMeters / 1000.0));
                } catch (Exception e) {
                    viewHolder.tvDistanceToCustomer.setText(String.format(Locale.UK, "%.2f km", 0.0));
                }

                // call the customer if a number is available
                viewHolder.llCallCustomer.setOnClickListener(v-> {
                    // The call is passed on only when the job has a non-empty number and
                    // PermissionManager reports the phone permission; otherwise the tap does
                    // nothing. The owner receives a ready ACTION_CALL intent with a tel: URI.
                    if (currentTarget.getPhoneNumber() != null && currentTarget.getPhoneNumber().length() > 0 && PermissionManager.checkPhonePermission()) {

                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + currentTarget.getPhoneNumber()));
                        _callback.onCallCustomer(intent, currentTarget.getPhoneNumber());

                    }
                });

                // create handler for updating the 'time to target' fields
                viewHolder.redrawViewHandler.removeCallbacksAndMessages(null);
                viewHolder.handlerScheduled = false;
                if (!viewHolder.handlerScheduled) {
                    viewHolder.handlerScheduled = true;
                    // The job and holder travel as ParameterRunnable parameters, and the first
                    // tick runs after 1 ms, once the previous loop on this holder's handler has
                    // been cancelled just above.
                    viewHolder.redrawViewHandler.postDelayed(new ParameterRunnable(new Object[]{currentTarget, viewHolder}) {
                        @Override
                        public void run() {
                            final Target actTarget = (Target)mParams[0];
                            final ViewHolder updateHolder = (ViewHolder)mParams[1];
                            // A row no longer in a window (its screen closed) ends its loop here.
                            // Binding a row starts a new loop.
                            if (!updateHolder.tvTimeToAddress.isAttachedToWindow()) {
                                return;
                            }

                            // The job is looked up again by id on every tick so status and
                            // manual-pickup changes in Model are seen; if the job is gone, the
                            // loop ends and the whole list is redrawn instead.
                            final Target updateTarget = Model.myJobWithIdExists(actTarget.getIdTarget());
                            if (updateTarget != null) {
                                Log.d("DrivingMultipleCustomer", "timeToTargetUpdateHandler");

                                // True once the driver is later than the configured delay past the
                                // expected arrival, with all values in milliseconds: 300 s to
                                // target gives 300000, 400000 ms elapsed leaves -100000, and with
                                // a delay of 60000 that is below -60000, so true. The dialog
                                // receives this value on a long press.
                                updateHolder.canRequestNoCustomer = (int) ((updateTarget.getSecondsToTarget() * 1000) - (System.currentTimeMillis() - updateTarget.getMillisTargetReceived())) < -(NetCabSettings.getCancelCustomerButtonDelay());
                                // A manual pickup shows "00:00" and does not repost, so the loop
                                // stops for this row.
                                if (updateTarget.getManualPickup()) {
                                    viewHolder.tvTimeToAddress.setText("00:00");
                                } else {
                                    // Elapsed time since the job was received, converted from
                                    // milliseconds to whole seconds.
                                    final int elapsedSeconds = (int) (System.currentTimeMillis() - updateTarget.getMillisTargetReceived()) / 1000;
                                    // Java integer division truncates toward zero: 300 s to target
                                    // with 75 s elapsed leaves 225, giving 3 minutes and 45
                                    // seconds, "03:45"; 60 s with 130 elapsed leaves -70, giving
                                    // -1 minute and -10 seconds, shown as "-01:10".
                                    final int valueMinutes = (updateTarget.getSecondsToTarget() - elapsedSeconds) / 60;
                                    final int valueSeconds = (updateTarget.getSecondsToTarget() - elapsedSeconds - valueMinutes * 60) % 60;

                                    final String diffTimeStr;
                                    // Overdue time is shown in red with a leading minus only for
                                    // statuses below 3; otherwise the plain format is used in
                                    // black.
                                    if ((valueSeconds < 0) && (updateTarget.getStatus() < 3)) {
                                        diffTimeStr = String.format(Locale.UK, "-%02d", Math.abs(valueMinutes)) + ":" + String.format(Locale.UK, "%02d", Math.abs(valueSeconds));
                                        updateHolder.tvTimeToAddress.setTextColor(contextThemeWrapper.getResources().getColor(R.color.red));
                                    } else {
                                        diffTimeStr = String.format(Locale.UK, "%02d", valueMinutes) + ":" + String.format(Locale.UK, "%02d", valueSeconds);
                                        updateHolder.tvTimeToAddress.setTextColor(contextThemeWrapper.getResources().getColor(R.color.black));
                                    }

                                    final String textToShow;
                                    // Status-3 jobs always show "00:00", even though the countdown
                                    // above is still computed.
                                    if (updateTarget.getStatus() == 3) {
                                        textToShow = "00:00";
                                    } else {
                                        textToShow = diffTimeStr;
                                    }
                                    updateHolder.tvTimeToAddress.setText(textToShow);
                                    // Reposting only here keeps the countdown ticking once a
                                    // second. Each bind cancels the previous loop, so each holder
                                    // runs at most one loop, tied to the job it was last bound to.
                                    updateHolder.redrawViewHandler.postDelayed(this, 1000);
                                }

                            } else {
                                // The job is no longer in Model, so rebinding the list removes or
                                // replaces this row.
                                DrivingMultipleTargetsListView.this.notifyDataSetChanged();
                            }
                        }

                    }, 1);
                }

                viewHolder.tvCustomerNumber.setText(String.valueOf(currentTarget.getVehicleCustomerNum()));
                viewHolder.tvRemark.setText(currentTarget.getRemark());

                // A status-3 row is painted green and its start-ride control disabled; other rows
                // get back the background saved at inflation.
                if (currentTarget.getStatus() == 3) {
                    viewHolder.llStartRide.setEnabled(false);
                    rowView.setBackgroundColor(contextThemeWrapper.getResources().getColor(R.color.green));
                } else {
                    viewHolder.llStartRide.setEnabled(true);
                    rowView.setBackground(viewHolder.defaultBackground);
                }

                // start the ride for this customer
                viewHolder.llStartRide.setOnClickListener(v -> {
                    // The listener captures the Target bound now; each bind sets a new listener,
                    // so a recycled row always starts the ride for its current job.
                    _callback.onMultipleCustomerStartRide(currentTarget);
                });

                rowView.setOnLongClickListener(v -> {
                    // The details dialog forwards each choice to the owner's callback. It receives
                    // canRequestNoCustomer as last computed by the countdown loop when the press
                    // happens.
                    new MultipleCustomerJobDetailsDialog(contextThemeWrapper, AndroidTaxiActivity.selectedTheme, true, currentTarget, new MultipleCustomerJobDetailsDialog.MultipleCustomerJobDetailListener() {
                        @Override
                        public void onChangeDestination(Target currentTarget) {
                            _callback.onMultipleCustomerChangeDestination(currentTarget);
                        }

                        @Override
                        public void onEndJob(Target currentTarget) {
                            _callback.onMultipleCustomersEndRide(currentTarget);
                        }

                        @Override
                        public void onNavigation(Target currentTarget) {
                            _callback.onMultipleCustomerNavigation(currentTarget);
                        }

                        @Override
                        public void onNoCustomer(Target currentTarget) {
                            _callback.onMultipleCustomersNoCustomer(currentTarget);
                        }

                        @Override
                        public void onDestinationZoneAnnounceForMultipleCustomers() {
                            _callback.onZoneAnnounceForMultipleCustomers();
                        }
                    }, viewHolder.canRequestNoCustomer);
                    // Returning false leaves the long press unconsumed for the view's own
                    // handling.
                    return false;

                }
                );

            }
            return rowView;
        }

        /**
         * Let's create something to hold all the references to
         * the individual components inside the row layout (not including the root view of course)
         */
        private static class ViewHolder
        {
            /**
             * One holder per inflated row, created once and reused through the row tag on every
             * rebind.
             */
            TextView tvTargetAddress, tvCustomerNumber, tvDestinationAddress, tvTimeReceivedAt, tvDistanceToCustomer, tvTimeToAddress, tvRemark, tvCurrentTaxiFare, tvDistanceTravelled;
            ImageButton ibCallCustomer;
            LinearLayout llCallCustomer;
            LinearLayout llStartRide;
            /**
             * Created with the thread that builds the holder, so the countdown loop runs on the
             * thread that called getView.
             */
            private Handler redrawViewHandler = new Handler();
            boolean handlerScheduled, canRequestNoCustomer;
            Drawable defaultBackground;
        }

        /**
         * Implemented by the owner of the list; every action a row offers arrives here with the
         * Target it was bound to.
         */
        interface MultipleCustomerInterface {
            void onCallCustomer(Intent intent, String phoneNumber);
            void onMultipleCustomerStartRide(Target currentTarget);
            void onMultipleCustomerChangeDestination(Target currentTarget);
            void onMultipleCustomerNavigation(Target currentTarget);
            void onMultipleCustomersNoCustomer(Target currentTarget);
            void onMultipleCustomersEndRide(Target currentTarget);
            void onZoneAnnounceForMultipleCustomers();
        }
    }
