/*
 * Lists meter states with the numeric codes they carry and converts between codes and states. The
 * manual states share codes 1 to 3 with their automatic twins, so a code alone never yields a
 * manual state.
 */
package android.taxi.meterinterface;

public class SetMeterStatus {
	
	public static enum MeterStatus {
		Disconnected(0), 
		ForHire(1), 
		Hired(2), 
		Stopped(3), 
		SpecialFunction(4),
		ForHireManual(1),
		HiredManual(2),
		StoppedManual(3),
		Disabled(255),
		PaymentInProgress(5), 
		FixedPriceRoute(18);

		private int type;
		
		public static MeterStatus fromString(String value)
		{
			// Only the exact texts "01" to "04" and "255" are recognised. "1", "05", "00" and
			// anything else return null.
			if (value.equalsIgnoreCase("01"))
				return ForHire;
			if (value.equalsIgnoreCase("02"))
				return Hired;
			if (value.equalsIgnoreCase("03"))
				return Stopped;
			if (value.equalsIgnoreCase("04"))
				return SpecialFunction;
			if (value.equalsIgnoreCase("255"))
				return Disabled;
			
			return null;
		}

			// Custom ordinal method to get the custom defined ordinal values.
		public int getCustomOrdinal() {
			// Differs from getNumericValue: only Disconnected, ForHire and Hired have an ordinal
			// here. So Stopped gives -1 rather than 3, and ForHireManual gives -1 rather than 1.
			if(this == Disconnected) {
				return 0;
			}
			if(this == ForHire) {
				return 1;
			}
			if(this == Hired) {
				return 2;
			}
			return -1;
		}
		MeterStatus(int sValue) {
			this.type = sValue;
		}
		
		public int getNumericValue() {
			return this.type;
		}
	};
	
}
