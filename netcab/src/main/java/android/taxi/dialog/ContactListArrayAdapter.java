/*
 * Adapts a list of ContactInfo entries for a list view, with each row showing a contact's
 * description and number from popup_contact_list_item. The adapter keeps the caller's list itself
 * rather than a copy of its entries, so changes to that list show on the next redraw. Rows are
 * inflated only when no recycled view is offered and are otherwise reused through convertView.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.ContactInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactListArrayAdapter extends BaseAdapter
{
    // constants
    private static final String TAG = "CallHistoryArrayAdapter";

    private Context             context;
    /**
     * The constructor replaces this initial empty list, so passing null there makes getCount
     * throw.
     */
    private List<ContactInfo>   contactInfoList = new ArrayList<ContactInfo>();

    public ContactListArrayAdapter(Context context, int textViewResourceId, List<ContactInfo> contactList)
    {
        this.context = context;
        this.contactInfoList = contactList;
    }

    @Override
    public int getCount()
    {
        return this.contactInfoList.size();
    }

    @Override
    public ContactInfo getItem(int index)
    {
        // Throws for an index outside the list; positions come from getCount, so they stay in
        // range while the list is unchanged.
        return this.contactInfoList.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* get contact item */
        ContactInfo contactInfo = getItem(position);

        // Both branches fill the same two text views and differ only in inflating a new row when
        // none is offered for reuse, so a recycled view always gets the data of its new position.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.popup_contact_list_item, parent, false);

            // Fill views with data
            TextView tvContactInfo = convertView.findViewById(R.id.tvContactListContactInfo);
            tvContactInfo.setText(contactInfo.getContactInfo());

            TextView tvContactNumber = convertView.findViewById(R.id.tvContactListContactNumber);
            tvContactNumber.setText(contactInfo.getNumber());
        }
        else
        {
            // Fill views with data
            TextView tvContactInfo = convertView.findViewById(R.id.tvContactListContactInfo);
            tvContactInfo.setText(contactInfo.getContactInfo());

            TextView tvContactNumber = convertView.findViewById(R.id.tvContactListContactNumber);
            tvContactNumber.setText(contactInfo.getNumber());
        }

        return convertView;
    }
}
