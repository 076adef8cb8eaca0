/*
 * Aggregates a list of shift events into totals. The shift duration runs from SHIFT_START to
 * SHIFT_END. For each TRIP or CANCEL event that has an invoice, it sums the distance, trip count,
 * fares, extras, tips and total, and it sums the contained VAT keyed by the formatted VAT rate.
 * After the loop, rates lists the VAT keys from highest to lowest, and workMillis is derived from
 * shift and pause time.
 */
package at.hale.fiscalslovenia.models;

import at.hale.appcommon.Formatter;
import at.hale.fiscalslovenia.Metadata;
import at.hale.fiscalslovenia.db.Event;
import at.hale.fiscalslovenia.db.EventLog;
import at.hale.fiscalslovenia.db.Invoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShiftSums {
	public final List<String> rates;

	public double distance = 0;
	public int trips = 0;
	public double fares = 0;
	public double extras = 0;
	public double tips = 0;
	public double total = 0;
	public long shiftMillis = 0;
	public long pauseMillis = 0;
	public long workMillis = 0;
	public final Map<String, Double> vatTotals = new HashMap<>();

	public ShiftSums(List<Event> events) {
		// An empty list leaves every sum at zero, with no VAT entries and an empty rate list. It
		// also avoids reading the context from events.get(0).
		if (events.size() < 1) {
			rates = new ArrayList<>();
			return;
		}

		// Seeds the configured VAT rate with zero, so that rate appears in rates even when no
		// invoice uses it.
		vatTotals.put(fmt(Metadata.getInstance(events.get(0).getContext()).getVatRate()), 0d);

		long shiftStart = -1;
		for (Event event : events) {
			switch (event.getType()) {
				case SHIFT_START:
					shiftStart = event.getTimestamp().getTimeInMillis();
					break;
				case SHIFT_END:
					// A SHIFT_END before any SHIFT_START is ignored. When there are several ends,
					// the last one, measured from the latest start, wins.
					if (shiftStart >= 0)
						shiftMillis = event.getTimestamp().getTimeInMillis() - shiftStart;
					break;
				case TRIP:
				case CANCEL:
			    	final Invoice invoice = event.getInvoice();
			        if (invoice != null) {
			            // A cancel subtracts the cancelled invoice's trip distance and adds no
			            // trip. Fares, extras, tips and total are added as stored for both types.
			            distance += event.getType() == EventLog.Type.CANCEL ? -1d * (invoice.getCancels().getTrip().getDistance()): invoice.getTrip().getDistance();
			            trips += event.getType() == EventLog.Type.CANCEL ? 0 : 1;
			            fares += invoice.getTrip().getFare();
			            extras += invoice.getTrip().getExtras();
			 			tips += invoice.getTip() == null ? 0 : invoice.getTip();
						total += invoice.getTotal();
						final String rate = fmt(invoice.getVatRate());
			            final Double old = vatTotals.get(rate);
			            vatTotals.put(rate, (old == null ? 0d : old) + invoice.getContainedVatAmount());
			        }
			        break;
			}
		}
		rates = getRates(vatTotals);
		// Nothing in this class sets pauseMillis, so workMillis ends up as shiftMillis, floored at
		// zero.
		workMillis = Math.max(0, shiftMillis - pauseMillis);
	}

	/**
	 * Multiplies by 100 before formatting, so a rate of 0.22 is passed as 22 to Formatter.currency
	 * and the result is used as the map key.
	 */
	private String fmt(double value) {
		return Formatter.currency(value * 100d);
	}

	public static List<String> getRates(Map<String, Double> vatTotals) {
		List<String> rates = new ArrayList<>(vatTotals.keySet());
		// Parses each key back to a number with either decimal separator and compares b to a,
		// which gives descending order.
		Collections.sort(rates, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Double.compare(
					Formatter.parseValueWithUnknownDecimalSeparatorType(b),
					Formatter.parseValueWithUnknownDecimalSeparatorType(a));
			}
		});
		return rates;
	}
}
