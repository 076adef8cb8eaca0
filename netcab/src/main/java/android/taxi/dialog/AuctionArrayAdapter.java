/*
 * Binds a list of Auction objects to RecyclerView rows, each showing an address, optional detail
 * lines, an "applied" checkbox and up to ten radio buttons of pickup times in minutes. Each bind
 * builds the holder's time list from the auction's own times, from Model._allDispatchTimes capped
 * by the auction's maximum, or from the defaults 1 to 10, and then labels the radio buttons from
 * it. Picking a time marks the auction selected, stores the minutes in shared preferences and
 * reports them through the status listener. Unchecking the box declines through the acceptance
 * interface. Selection, chosen time and expanded state live on the shared Auction objects, so they
 * survive view recycling. Every listener ignores changes that the user did not press, so the
 * programmatic setChecked calls made during binding do not send bids.
 */
package android.taxi.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Auction;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayAdapterItemClickInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Row views are recycled, so every bind resets all visibility, text and check state from the
 * Auction object rather than relying on what the view last showed.
 */
public class AuctionArrayAdapter extends RecyclerView.Adapter<AuctionArrayAdapter.ViewHolder> {

  private static final String TAG = "AuctionArrayAdapter";
  /**
   * Receives auctionStatusChange(auction id, minutes) each time a time is picked, or 0 minutes
   * when time selection is turned off.
   */
  private AuctionArrayInterface _listener;
  /**
   * The caller's list is stored without copying, and the adapter changes flags on its Auction
   * objects directly; adapter positions index straight into it.
   */
  private List<Auction> auctions;
  /**
   * Told through onDeclined when a selected auction is unchecked, or when it is deselected because
   * another one was picked and multiple bidding is off.
   */
  private AuctionAcceptanceInterface acceptanceInterface;
  /**
   * Notified with the row position when a row's details are opened, or on any main-view or arrow
   * tap in always-expanded mode.
   */
  private AuctionArrayAdapterItemClickInterface adapterItemClickInterface;
  /**
   * Name of the preferences file that changeLicitationStatus writes the estimated pickup time
   * into.
   */
  private final String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;
  private Context context;
  /**
   * Read once in the constructor; a later change to the preference only takes effect in a newly
   * built adapter.
   */
  private boolean alwaysExpandAuction;

  AuctionArrayAdapter(Context context, List<Auction> auctions, AuctionArrayInterface listener, AuctionAcceptanceInterface acceptanceInterface, AuctionArrayAdapterItemClickInterface adapterItemClickInterface) {
    this.context = context;
    this.auctions = auctions;
    this._listener = listener;
    this.acceptanceInterface = acceptanceInterface;
    this.adapterItemClickInterface = adapterItemClickInterface;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // When the user has never set "auction_show_expanded", the default comes from NetCabSettings.
    this.alwaysExpandAuction = prefs.getBoolean("auction_show_expanded", NetCabSettings.auctionViewIsAlwaysExpanded());
  }

  public Auction getItem(int position) {
    return auctions.get(position);
  }

  /**
   * Reports the auction's own id instead of the position.
   */
  @Override
  public long getItemId(int position) {
    return auctions.get(position).getId();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.auction_array_adapter_item, parent, false);
    return new ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {

    // One listener is shared by all ten radio buttons. It is rebuilt on every bind, so it captures
    // this bind's holder and position.
    holder.onCheckedChangeListener = (buttonView, isChecked) -> {

      // setChecked and clearCheck calls made during binding also fire this listener. Only a real
      // press goes on to change the selection and send a bid.
      if (!buttonView.isPressed()) {
        return;
      }
      if (isChecked) {
        try {
          // When multiple bidding is disabled, every other selected auction is deselected before
          // this one is marked. Each one is declined with the minutes looked up in
          // Model.auctionTime by its stored index.
          for (int i = 0; i < auctions.size(); i++) {
            Auction auc = auctions.get(i);
            if (auc.isSelected() && auc != holder.thisAuc && !NetCabSettings.getMultipleAuctionBiddingEnabled()) {
              auc.setSelected(false);
              acceptanceInterface.onDeclined(auc.getId(), Model.auctionTime[(auc.getTimeSelected())]);
            }
          }
          // Each button maps to the dispatchTimes entry one below its number. For example, radio7
          // sends dispatchTimes.get(6) with index 6. The auctions.size() check skips the bid if
          // the list has shrunk below this bind's position.
          switch (buttonView.getId()) {
            case R.id.radio1:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(0), 0);
              }
              // The code treats radio1 to radio5 as one row and radio6 to radio10 as the other.
              // Picking in one clears the other group, so only one button appears checked across
              // both.
              holder.rgTwo.clearCheck();
              break;
            case R.id.radio10:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(9), 9);
              }
              holder.rgOne.clearCheck();
              break;
            case R.id.radio2:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(1), 1);
              }
              holder.rgTwo.clearCheck();
              break;
            case R.id.radio3:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(2), 2);
              }
              holder.rgTwo.clearCheck();
              break;
            case R.id.radio4:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(3), 3);
              }
              holder.rgTwo.clearCheck();
              break;
            case R.id.radio5:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(4), 4);
              }
              holder.rgTwo.clearCheck();
              break;
            case R.id.radio6:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(5), 5);
              }
              holder.rgOne.clearCheck();
              break;
            case R.id.radio7:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(6), 6);
              }
              holder.rgOne.clearCheck();
              break;
            case R.id.radio8:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(7), 7);
              }
              holder.rgOne.clearCheck();
              break;
            case R.id.radio9:
              if (auctions.size() > position) {
                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(8), 8);
              }
              holder.rgOne.clearCheck();
              break;
          }
          // Sets the checkbox programmatically, so the checkbox's own listener returns at its
          // isPressed check.
          holder.auctionArrayItemAppliedIndicator.setChecked(true);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    if (holder.dispatchTimes == null) {
      holder.dispatchTimes = new ArrayList<>();
      for (int z = 0; z < 10; z++) {
        holder.dispatchTimes.add(z);
      }
    }

    // Stored on the holder so the shared radio listener can skip this auction when it deselects
    // the others.
    final Auction a = auctions.get(position);

    holder.thisAuc = a;

    // Writes the expanded flags onto the Auction itself, so the visibility lines further down
    // agree with the forced state.
    if (alwaysExpandAuction) {
      a.setDetailsExpanded(true);
      a.setAuctionTimesExpanded(true);

      holder.auctionArrayItemDetailsViewHolder.setVisibility(View.VISIBLE);
      holder.auctionArrayItemDetailExpanderImageView.setImageResource(R.drawable.ic_keyboard_arrow_up_24);
      holder.auctionArrayItemTimeSelectionViewHolder.setVisibility(View.VISIBLE);
    }

    holder.auctionArrayItemAddressTextView.setText(a.getAddress());
    // Outside always-expanded mode, a tap toggles the details panel. The click interface is
    // notified only when the panel opens, and the time-selection panel is left as it is.
    holder.auctionArrayItemMainViewHolder.setOnClickListener(view -> {
      if (alwaysExpandAuction) {
        adapterItemClickInterface.itemMainViewClicked(position);
        return;
      }
      if (!a.isDetailsExpanded()) {
        holder.auctionArrayItemDetailsViewHolder.setVisibility(View.VISIBLE);
        holder.auctionArrayItemDetailExpanderImageView.setImageResource(R.drawable.ic_keyboard_arrow_up_24);
        a.setDetailsExpanded(true);
        adapterItemClickInterface.itemMainViewClicked(position);
      } else {
        holder.auctionArrayItemDetailsViewHolder.setVisibility(View.GONE);
        holder.auctionArrayItemDetailExpanderImageView.setImageResource(R.drawable.ic_keyboard_arrow_down_24);
        a.setDetailsExpanded(false);
      }
    });

    // Reapplied from the Auction's flags on every bind, because a recycled view still carries the
    // previous row's visibility.
    holder.auctionArrayItemDetailsViewHolder.setVisibility(a.isDetailsExpanded() ? View.VISIBLE : View.GONE);
    holder.auctionArrayItemDetailExpanderImageView.setImageResource(a.isDetailsExpanded() ? R.drawable.ic_keyboard_arrow_up_24 : R.drawable.ic_keyboard_arrow_down_24);
    holder.auctionArrayItemTimeSelectionViewHolder.setVisibility(a.isAuctionTimesExpanded() ? View.VISIBLE : View.GONE);

    // Same toggle as a tap on the main row area, so the arrow and the row behave alike.
    holder.auctionArrayItemDetailExpanderImageView.setOnClickListener(view -> {
      if (alwaysExpandAuction) {
        adapterItemClickInterface.itemMainViewClicked(position);
        return;
      }
      if (!a.isDetailsExpanded()) {
        holder.auctionArrayItemDetailsViewHolder.setVisibility(View.VISIBLE);
        holder.auctionArrayItemDetailExpanderImageView.setImageResource(R.drawable.ic_keyboard_arrow_up_24);
        a.setDetailsExpanded(true);
        adapterItemClickInterface.itemMainViewClicked(position);
      } else {
        holder.auctionArrayItemDetailsViewHolder.setVisibility(View.GONE);
        holder.auctionArrayItemDetailExpanderImageView.setImageResource(R.drawable.ic_keyboard_arrow_down_24);
        a.setDetailsExpanded(false);
      }
    });

    // -1 means the auction sets no maximum, and the times fall back to 1 through 10.
    int licMaxPickupTime = a.getLicMaxPickupTime();

    holder.dispatchTimes = new ArrayList<>();

    if (licMaxPickupTime != -1) {
      if (Model._allDispatchTimes != null) {
        // Walks the shared list from its end and keeps at most ten values not above the maximum.
        // With times 1,2,3,5,8,10,15,20 and a maximum of 10, it skips 20 and 15 and gathers
        // 10,8,5,3,2,1, which the reverse below puts back in ascending order.
        for (int x = Model._allDispatchTimes.size() - 1; x > -1; x--) {
          if (Model._allDispatchTimes.get(x) <= licMaxPickupTime && holder.dispatchTimes.size() < 10 /* At most 10 times */) {
            holder.dispatchTimes.add(Model._allDispatchTimes.get(x));
          }
        }
        Collections.reverse(holder.dispatchTimes);
        // Pads from the last value upward, so 1,2,3,5,8,10
        // becomes 1,2,3,5,8,10,11,12,13,14.
        if (holder.dispatchTimes.size() < 10 /* We want 10 choices */) {
          // When no shared time is at or under the maximum, padding starts at 1, giving 1 through
          // 10.
          int lastNumber = holder.dispatchTimes.isEmpty() ? 0 : holder.dispatchTimes.get(holder.dispatchTimes.size() - 1);
          int j = lastNumber + 1;
          while (holder.dispatchTimes.size() < 10 /* Fill up with consecutive times after the last one */) {
            holder.dispatchTimes.add(j);
            j++;
          }
        }
      } else {
        // No shared time list is loaded, so the defaults are used even though a maximum is set.
        for (int y = 0; y < 10 /* 10 default choices */; y++) {
          holder.dispatchTimes.add(y + 1 /* since times shown start at 1 not 0 */);
        }
      }
    } else {
      for (int y = 0; y < 10 /* 10 default choices */; y++) {
        holder.dispatchTimes.add(y + 1 /* since times shown start at 1 not 0 */);
      }
    }

    // An auction carrying its own times overrides everything computed above. Its list can hold
    // fewer than ten entries, and the buttons past its end are hidden below.
    if (a.getAuctionTimes().size() > 0) {
      holder.dispatchTimes = a.getAuctionTimes();
    }

    // Both groups are cleared first so that a recycled holder does not keep the previous auction's
    // checked button. The listener from the previous bind is still attached at this point, and its
    // isPressed check makes it return.
    if (!holder.thisAuc.isSelected()) {
      holder.rgOne.clearCheck();
      holder.rgTwo.clearCheck();
    } else {
      // getTimeSelected holds the button index (0 to 9), not minutes. Any other value leaves both
      // groups unchecked.
      int selTime = holder.thisAuc.getTimeSelected();
      Log.d(TAG, "TIME_SELECTED_FOR_SELECTED_AUCTION: " + selTime);
      holder.rgOne.clearCheck();
      holder.rgTwo.clearCheck();
      switch (selTime) {
        case 0:
          holder.radio1.setChecked(true);
          break;
        case 1:
          holder.radio2.setChecked(true);
          break;
        case 2:
          holder.radio3.setChecked(true);
          break;
        case 3:
          holder.radio4.setChecked(true);
          break;
        case 4:
          holder.radio5.setChecked(true);
          break;
        case 5:
          holder.radio6.setChecked(true);
          break;
        case 6:
          holder.radio7.setChecked(true);
          break;
        case 7:
          holder.radio8.setChecked(true);
          break;
        case 8:
          holder.radio9.setChecked(true);
          break;
        case 9:
          holder.radio10.setChecked(true);
          break;
      }
    }

    // radio1 is always labelled without a size check. Every path above leaves at least one time in
    // the list: the computed lists hold ten, and the override is used only when it is non-empty.
    holder.radio1.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(0)));
    holder.radio1.setOnCheckedChangeListener(holder.onCheckedChangeListener);
    // A button beyond the list's length is hidden, and its label and listener are left as they
    // were, because it cannot be tapped.
    if (holder.dispatchTimes.size() >= 2) {
      holder.radio2.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(1)));
      holder.radio2.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.radio2.setVisibility(View.VISIBLE);
    } else {
      holder.radio2.setVisibility(View.GONE);
    }
    if (holder.dispatchTimes.size() >= 3) {
      holder.radio3.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(2)));
      holder.radio3.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.radio3.setVisibility(View.VISIBLE);
    } else {
      holder.radio3.setVisibility(View.GONE);
    }
    if (holder.dispatchTimes.size() >= 4) {
      holder.radio4.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(3)));
      holder.radio4.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.radio4.setVisibility(View.VISIBLE);
    } else {
      holder.radio4.setVisibility(View.GONE);
    }
    if (holder.dispatchTimes.size() >= 5) {
      holder.radio5.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(4)));
      holder.radio5.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.radio5.setVisibility(View.VISIBLE);
    } else {
      holder.radio5.setVisibility(View.GONE);
    }

    // The whole second group is hidden when fewer than six times exist, as well as radio6 itself.
    if (holder.dispatchTimes.size() >= 6) {
      holder.radio6.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(5)));
      holder.radio6.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.rgTwo.setVisibility(View.VISIBLE);
      holder.radio6.setVisibility(View.VISIBLE);
    } else {
      holder.rgTwo.setVisibility(View.GONE);
      holder.radio6.setVisibility(View.GONE);
    }
    if (holder.dispatchTimes.size() >= 7) {
      holder.radio7.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(6)));
      holder.radio7.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.radio7.setVisibility(View.VISIBLE);
    } else {
      holder.radio7.setVisibility(View.GONE);
    }
    if (holder.dispatchTimes.size() >= 8) {
      holder.radio8.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(7)));
      holder.radio8.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.radio8.setVisibility(View.VISIBLE);
    } else {
      holder.radio8.setVisibility(View.GONE);
    }
    if (holder.dispatchTimes.size() >= 9) {
      holder.radio9.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(8)));
      holder.radio9.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.radio9.setVisibility(View.VISIBLE);
    } else {
      holder.radio9.setVisibility(View.GONE);
    }
    if (holder.dispatchTimes.size() >= 10) {
      holder.radio10.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(9)));
      holder.radio10.setOnCheckedChangeListener(holder.onCheckedChangeListener);
      holder.radio10.setVisibility(View.VISIBLE);
    } else {
      holder.radio10.setVisibility(View.GONE);
    }

    // Each optional detail row appears only when its setting is on and the auction has a value.
    // Zone and stand must also be non-empty.
    if (NetCabSettings.showDestinationInAuctionDetails() && a.getCustomerDestination() != null /* Customer destination is optional so it can be null */) {
      holder.auctionArrayItemDetailDestination.setText(a.getCustomerDestination());
      holder.auctionArrayItemDetailDestinationHolder.setVisibility(View.VISIBLE);
    } else {
      holder.auctionArrayItemDetailDestinationHolder.setVisibility(View.GONE);
    }

    if (NetCabSettings.showRemarkInAuctionDetails() && a.getRemark() != null /* Remark is optional so it can be null */) {
      holder.auctionArrayItemDetailRemark.setText(a.getRemark());
      holder.auctionArrayItemDetailRemarkHolder.setVisibility(View.VISIBLE);
    } else {
      holder.auctionArrayItemDetailRemarkHolder.setVisibility(View.GONE);
    }

    if (NetCabSettings.showZoneInAuctionDetails() && a.getZone() != null && !a.getZone().isEmpty() /* Zone is optional so it can be null */) {
      holder.auctionArrayItemDetailZone.setText(a.getZone());
      holder.auctionArrayItemDetailZoneHolder.setVisibility(View.VISIBLE);
    } else {
      holder.auctionArrayItemDetailZoneHolder.setVisibility(View.GONE);
    }

    if (NetCabSettings.showStandInAuctionDetails() && a.getStand() != null && !a.getStand().isEmpty() /* Stand is optional so it can be null */) {
      holder.auctionArrayItemDetailStand.setText(a.getStand());
      holder.auctionArrayItemDetailStandHolder.setVisibility(View.VISIBLE);
    } else {
      holder.auctionArrayItemDetailStandHolder.setVisibility(View.GONE);
    }

    if (NetCabSettings.showPreorderTimeInAuctionDetails() && a.getPreorderTime() != null /* Preorder time is optional so it can be null */) {
      holder.auctionArrayItemDetailPreorderTime.setText(a.getPreorderTime());
      holder.auctionArrayItemDetailPreorderTimeHolder.setVisibility(View.VISIBLE);
    } else {
      holder.auctionArrayItemDetailPreorderTimeHolder.setVisibility(View.GONE);
    }

    if (NetCabSettings.showCompanyInAuctionDetails() && a.getCompany() != null /* Company is optional so it can be null */) {
      holder.auctionArrayItemDetailCompany.setText(a.getCompany());
      holder.auctionArrayItemDetailCompanyHolder.setVisibility(View.VISIBLE);
    } else {
      holder.auctionArrayItemDetailCompanyHolder.setVisibility(View.GONE);
    }

    if (NetCabSettings.showCategoriesInAuctionDetails() && a.getCategory() != null /* Categories is optional so it can be null */) {
      holder.auctionArrayItemDetailCategories.setText(a.getCategory());
      holder.auctionArrayItemDetailCategoriesHolder.setVisibility(View.VISIBLE);
    } else {
      holder.auctionArrayItemDetailCategoriesHolder.setVisibility(View.GONE);
    }

    // A customer count of -1 or below hides the row.
    if (NetCabSettings.showNumberOfCustomersInAuctionDetails() && a.getCustomerNumber() > -1 /* Number of customers is optional */) {
      holder.auctionArrayItemDetailNumberOfCustomers.setText(String.valueOf(a.getCustomerNumber()));
      holder.auctionArrayItemDetailNumberOfCustomersHolder.setVisibility(View.VISIBLE);
    } else {
      holder.auctionArrayItemDetailNumberOfCustomersHolder.setVisibility(View.GONE);
    }

    // Set before the new listener is attached. The old listener is still present, and it returns
    // because this change is not a press.
    holder.auctionArrayItemAppliedIndicator.setChecked(a.isSelected());

    holder.auctionArrayItemAppliedIndicator.setOnCheckedChangeListener((buttonView, isChecked) -> {

      // Only react to changes made by the user
      if (!buttonView.isPressed()) {
        return;
      }

      // With time selection off, the time panel stays hidden and the checkbox alone selects or
      // declines. A decline here passes the stored index as is.
      if (!NetCabSettings.getAuctionTimeSelectable() /* Deactivate time selection */) {

        holder.auctionArrayItemTimeSelectionViewHolder.setVisibility(View.GONE);

        a.setAuctionTimesExpanded(false);

        // Checking an auction that is already selected keeps it selected and sends nothing.
        if (a.isSelected()) {
          if (!isChecked) {
            a.setSelected(false);
            acceptanceInterface.onDeclined(a.getId(), a.getTimeSelected());
          } else {
            a.setSelected(true);
          }
        } else {
          // Stores index 0 and 0 minutes, so the auction reads as selected with an immediate
          // pickup.
          a.setTimeSelected(0, 0);
          a.setSelected(true);
          // Report 0 min as pickup time
          _listener.auctionStatusChange(a.getId(), 0);
          NetCabService.log.debug("LICITATION -- AuctionTimeSelectable is FALSE, 0 will be used for time");
          NetCabService.log.debug("LICITATION -- licitationStatusChange(" + a.getId() + ", 0)");
        }

        return;
      }

      if (a.isSelected()) {

        // Unchecking a selected auction declines it. notifyDataSetChanged rebinds every row, which
        // clears this row's radio buttons because the auction is no longer selected.
        if (!isChecked) {

          a.setSelected(false);
          acceptanceInterface.onDeclined(a.getId(), a.getTimeSelected());

          if (!alwaysExpandAuction) {
            holder.auctionArrayItemTimeSelectionViewHolder.setVisibility(View.GONE);
          }

          holder.auctionArrayItemAppliedIndicator.setChecked(false);
          notifyDataSetChanged();

        } else {

          // Checking an already selected auction only keeps the box checked and sends no bid.
          holder.auctionArrayItemAppliedIndicator.setChecked(true);
        }

      } else {

        // An unselected auction cannot be selected by the checkbox alone. In every case below the
        // box is set back to unchecked, and selection happens only when a time is picked.
        if (alwaysExpandAuction) {
          adapterItemClickInterface.itemMainViewClicked(position);
          holder.auctionArrayItemAppliedIndicator.setChecked(false);
          return;
        }

        // The condition holds whenever the time panel is not expanded, whatever the details state.
        // Both panels then open so that a time can be chosen.
        if (!a.isDetailsExpanded() && !a.isAuctionTimesExpanded() /* There is nothing expanded */ || a.isDetailsExpanded() && !a.isAuctionTimesExpanded() /* Auction details are expanded */) {

          holder.auctionArrayItemAppliedIndicator.setChecked(false);

          holder.auctionArrayItemDetailsViewHolder.setVisibility(View.VISIBLE);
          holder.auctionArrayItemDetailExpanderImageView.setImageResource(R.drawable.ic_keyboard_arrow_up_24);
          a.setDetailsExpanded(true);
          adapterItemClickInterface.itemMainViewClicked(position);

          holder.auctionArrayItemTimeSelectionViewHolder.setVisibility(View.VISIBLE);
          a.setAuctionTimesExpanded(true);

        } else {

          // The time panel is already open, so the same tap collapses both panels.
          if (a.isDetailsExpanded() || a.isAuctionTimesExpanded()) {
            holder.auctionArrayItemTimeSelectionViewHolder.setVisibility(View.GONE);
            a.setAuctionTimesExpanded(false);

            holder.auctionArrayItemDetailsViewHolder.setVisibility(View.GONE);
            holder.auctionArrayItemDetailExpanderImageView.setImageResource(R.drawable.ic_keyboard_arrow_down_24);
            a.setDetailsExpanded(false);
          }

          holder.auctionArrayItemAppliedIndicator.setChecked(false);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    // A null list counts as zero rows. The count is logged on every call.
    Integer size = auctions != null ? auctions.size() : 0;
    Log.d(TAG, size + "");
    return size;
  }

  /**
   * Selects the auction, records the button index and the minutes on it, and reports the minutes.
   * For example, with times 1,2,3,5 a tap on radio4 stores 5 minutes at index 3.
   */
  private void changeLicitationStatus(Auction auction, int time, int timePosition) {

    // Mode 0 is Context.MODE_PRIVATE. apply() writes to disk asynchronously, so the call returns
    // before the write completes.
    SharedPreferences.Editor ed = context.getSharedPreferences(PREFS_NAME, 0).edit();
    ed.putInt("estimatedPickupTime", time);
    ed.apply();

    if (!auction.isSelected()) {
      auction.setSelected(true); // Select the auction
    }

    auction.setTimeSelected(timePosition, time);

    _listener.auctionStatusChange(auction.getId(), time);

    NetCabService.log.debug("LICITATION -- licitationStatusChange(" + auction.getId() + ", " + time + ")");
  }

  /**
   * Looks up the row's views once per inflated layout, and also carries per-row state: the bound
   * auction, its time list and the shared radio listener.
   */
  static class ViewHolder extends RecyclerView.ViewHolder {

    TextView address;
    TextView customerDestination;
    TextView remark;
    TextView company;
    TextView category;
    TextView customerNumber;
    TextView timeToTarget;
    TextView preorderTime;
    ImageView ivCircle;
    ImageView ivTick;
    ImageView ivAuctionReject;
    LinearLayout llAuctionExtras;
    LinearLayout categoryLayout;
    LinearLayout customerNumberLayout;
    LinearLayout timeToTargetLayout;
    LinearLayout remarkLayout;
    LinearLayout customerDestinationLayout;
    LinearLayout companyLayout;
    LinearLayout preorderTimeLayout;
    FlexboxLayout fbAuctionExtras;
    RelativeLayout rlLicitationSelectables;
    ConstraintLayout llLicitationTimeContainer;

    ConstraintLayout auctionArrayItemMainViewHolder;
    ConstraintLayout auctionArrayItemTimeSelectionViewHolder;
    ConstraintLayout auctionArrayItemDetailsViewHolder;
    ConstraintLayout auctionArrayItemDetailDestinationHolder;
    ConstraintLayout auctionArrayItemDetailStandHolder;
    ConstraintLayout auctionArrayItemDetailZoneHolder;
    ConstraintLayout auctionArrayItemDetailRemarkHolder;
    ConstraintLayout auctionArrayItemDetailPreorderTimeHolder;
    ConstraintLayout auctionArrayItemDetailCompanyHolder;
    ConstraintLayout auctionArrayItemDetailCategoriesHolder;
    ConstraintLayout auctionArrayItemDetailNumberOfCustomersHolder;

    TextView auctionArrayItemAddressTextView;
    TextView auctionArrayItemDetailDestination;
    TextView auctionArrayItemDetailStand;
    TextView auctionArrayItemDetailZone;
    TextView auctionArrayItemDetailRemark;
    TextView auctionArrayItemDetailPreorderTime;
    TextView auctionArrayItemDetailCompany;
    TextView auctionArrayItemDetailCategories;
    TextView auctionArrayItemDetailNumberOfCustomers;
    ImageView auctionArrayItemDetailExpanderImageView;
    CheckBox auctionArrayItemAppliedIndicator;

    RadioGroup rgOne;
    RadioGroup rgTwo;
    RadioButton radio1;
    RadioButton radio2;
    RadioButton radio3;
    RadioButton radio4;
    RadioButton radio5;
    RadioButton radio6;
    RadioButton radio7;
    RadioButton radio8;
    RadioButton radio9;
    RadioButton radio10;

    Auction thisAuc; /* Stores the auction item for the ViewHolder */

    /**
     * Minutes shown on radio1 to radio10, where list index = radio number minus one. It is rebuilt
     * on every bind and read by the radio listener when a button is pressed.
     */
    private ArrayList<Integer> dispatchTimes;

    /**
     * Replaced on every bind, and attached only to the radio buttons that the bind makes visible.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public ViewHolder(View itemView) {
      super(itemView);

      auctionArrayItemMainViewHolder = itemView.findViewById(R.id.auctionArrayItemMainViewHolder);
      auctionArrayItemTimeSelectionViewHolder = itemView.findViewById(R.id.auctionArrayItemTimeSelectionViewHolder);
      auctionArrayItemDetailsViewHolder = itemView.findViewById(R.id.auctionArrayItemDetailsViewHolder);
      auctionArrayItemDetailDestinationHolder = itemView.findViewById(R.id.auctionArrayItemDetailDestinationHolder);
      auctionArrayItemDetailStandHolder = itemView.findViewById(R.id.auctionArrayItemDetailStandHolder);
      auctionArrayItemDetailZoneHolder = itemView.findViewById(R.id.auctionArrayItemDetailZoneHolder);
      auctionArrayItemDetailRemarkHolder = itemView.findViewById(R.id.auctionArrayItemDetailRemarkHolder);
      auctionArrayItemDetailPreorderTimeHolder = itemView.findViewById(R.id.auctionArrayItemDetailPreorderTimeHolder);
      auctionArrayItemDetailCompanyHolder = itemView.findViewById(R.id.auctionArrayItemDetailCompanyHolder);
      auctionArrayItemDetailCategoriesHolder = itemView.findViewById(R.id.auctionArrayItemDetailCategoriesHolder);
      auctionArrayItemDetailNumberOfCustomersHolder = itemView.findViewById(R.id.auctionArrayItemDetailNumberOfCustomersHolder);

      auctionArrayItemAddressTextView = itemView.findViewById(R.id.auctionArrayItemAddressTextView);
      auctionArrayItemDetailDestination = itemView.findViewById(R.id.auctionArrayItemDetailDestination);
      auctionArrayItemDetailStand = itemView.findViewById(R.id.auctionArrayItemDetailStand);
      auctionArrayItemDetailZone = itemView.findViewById(R.id.auctionArrayItemDetailZone);
      auctionArrayItemDetailRemark = itemView.findViewById(R.id.auctionArrayItemDetailRemark);
      auctionArrayItemDetailPreorderTime = itemView.findViewById(R.id.auctionArrayItemDetailPreorderTime);
      auctionArrayItemDetailCompany = itemView.findViewById(R.id.auctionArrayItemDetailCompany);
      auctionArrayItemDetailCategories = itemView.findViewById(R.id.auctionArrayItemDetailCategories);
      auctionArrayItemDetailNumberOfCustomers = itemView.findViewById(R.id.auctionArrayItemDetailNumberOfCustomers);
      auctionArrayItemDetailExpanderImageView = itemView.findViewById(R.id.auctionArrayItemDetailExpanderImageView);
      auctionArrayItemAppliedIndicator = itemView.findViewById(R.id.auctionArrayItemAppliedIndicator);

      rgOne = itemView.findViewById(R.id.rgOne);
      rgTwo = itemView.findViewById(R.id.rgTwo);
      radio1 = itemView.findViewById(R.id.radio1);
      radio2 = itemView.findViewById(R.id.radio2);
      radio3 = itemView.findViewById(R.id.radio3);
      radio4 = itemView.findViewById(R.id.radio4);
      radio5 = itemView.findViewById(R.id.radio5);
      radio6 = itemView.findViewById(R.id.radio6);
      radio7 = itemView.findViewById(R.id.radio7);
      radio8 = itemView.findViewById(R.id.radio8);
      radio9 = itemView.findViewById(R.id.radio9);
      radio10 = itemView.findViewById(R.id.radio10);
    }
  }
}
