/*
 * Describes a fuel type by its id, title and price, and holds a spinner adapter that shows those
 * titles. toString returns the title, and the adapter uses it as the row text for both the closed
 * spinner and its drop-down list. The adapter keeps its own array reference, so getCount and
 * getItem read that array and not the base adapter's storage. Both view methods reuse a recycled
 * row when one is given and only inflate the platform's simple spinner item otherwise.
 */
package android.taxi.model;

import android.content.Context;
import android.taxi.R;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FuelType{
	public int idFuelType;
	public String title;
	public double price;
	
	@Override
	public String toString(){
		// Used as the visible label, so a null title shows as empty text in the spinner.
		return this.title;
	}
	
	public static class FuelTypeArrayAdapter extends ArrayAdapter<FuelType> {
		private Context context;
		private FuelType[] values;
		
		public FuelTypeArrayAdapter(Context context, int textViewResourceId,
				FuelType[] objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.values = objects;
		}
		
		public int getCount() {
            // Counts come from the array passed to the constructor, so replacing its elements
            // changes what is shown, but adding through the base adapter does not.
            return values.length;
        }

        public FuelType getItem(int position) {
            return values[position];
        }

        public long getItemId(int position) {
            // The position itself serves as the id.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	FuelType rowItem = getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Inflated only when there is no recycled row to reuse.
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            
            TextView conditionTextView = (TextView) convertView.findViewById(android.R.id.text1);
            // Sets black text on every call, because a recycled row may come from elsewhere.
            conditionTextView.setTextColor(getContext().getResources().getColor(R.color.black));
            conditionTextView.setText(rowItem.toString());
            
            return convertView;
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            FuelType rowItem = getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            
            TextView conditionTextView = (TextView) convertView.findViewById(android.R.id.text1);
            conditionTextView.setTextColor(getContext().getResources().getColor(R.color.black));
            // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels, so the
            // dimension is not scaled a second time.
            conditionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.textsize40));
            conditionTextView.setText(rowItem.toString());
            
            return convertView;
        }	
	}
}
