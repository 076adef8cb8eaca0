package at.hale.appcommon;

public final class R {
    private R() {

    }

    public static final class string {
        private string() {
        }

        public static final int BEG_ = 2131296273;
        public static final int BEG_END_OCC_TOTAL = 2131296274;
        public static final int Back = 2131296275;
        public static final int Leave = 2131296347;
        public static final int Logout = 2131296349;
        public static final int Logout_and_Print_Shift_Receipt = 2131296350;
        public static final int Need_Bluetooth_ = 2131296353;
        public static final int Print_Shift_Receipt = 2131296370;
        public static final int Set_up_printer_ = 2131296394;
        public static final int Shift_Logout = 2131296396;
        public static final int Turn_on_Bluetooth_ = 2131296427;
        public static final int connected = 2131296455;
        public static final int disconnected = 2131296473;

        public static final int DATE_ = 2131296296;
        public static final int END_ = 2131296306;
        public static final int FARES = 2131296326;
        public static final int HIRED = 2131296332;
        public static final int SHIFT_CONTROL_COUNTER = 2131296383;
        public static final int SHIFT_RECEIPT = 2131296384;
        public static final int SURCHARGES = 2131296385;
        public static final int TIPS = 2131296402;
        public static final int TOTAL = 2131296403;
        public static final int TRIPS = 2131296404;
        public static final int VAT_ = 2131296431;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2130968576;
        public static final int activity_vertical_margin = 2130968577;
        public static final int button_container_height_port = 2130968578;
        public static final int button_container_width_land = 2130968579;
        public static final int button_height_land = 2130968580;
        public static final int button_width_port = 2130968581;
        public static final int et_font_size = 2130968582;
        public static final int invoice_icon_size = 2130968583;
        public static final int main_font_size = 2130968584;
        public static final int main_top_container_width_land = 2130968585;
        public static final int margin_large_helper_vertical = 2130968586;
        public static final int margin_medium_horizontal = 2130968587;
        public static final int margin_medium_vertical = 2130968588;
        public static final int margin_small_horizontal = 2130968589;
        public static final int margin_small_vertical = 2130968590;
        public static final int margin_undercut_vertical = 2130968591;
        public static final int unit_sign_width = 2130968592;
    }

    public static final class id {
        private id() {
        }

        public static final int back = 2131099660;
        public static final int connection_state = 2131099677;
        public static final int connection_state_image = 2131099678;
        public static final int logout = 2131099701;
        public static final int print_progress = 2131099709;
        public static final int print_shift_receipt = 2131099710;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_logout = 2131165188;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int stat_sys_data_bluetooth = 2131034133;
    }

    public static final class color {
        private color() {
        }

        public static final int blue = 2130903040;
        public static final int dark_blue = 2130903045;
        public static final int green = 2130903045 + 1;
        public static final int orange = 2130903045 + 1 + 1;
        public static final int red = 2130903045 + 1 + 1 + 1;
    }

    public static final class styleable {

        private styleable() {
        }

        /**
         * Attributes that can be used with a NumberPickerPreference.
         *
         * @see #NumberPickerPreference_max
         * @see #NumberPickerPreference_min
         * @see #NumberPickerPreference_values
         * @see #NumberPickerPreference_wrap
         */
        public static final int[] NumberPickerPreference = {
                2130837504, 2130837505, 2130837506, 2130837507
        };

        /**
         * Offset of the {@link R.attr#max} attribute in the {@link #NumberPickerPreference} array.
         */
        public static final int NumberPickerPreference_max = 0;
        /**
         * Offset of the {@link R.attr#min} attribute in the {@link #NumberPickerPreference} array.
         */
        public static final int NumberPickerPreference_min = 1;
        /**
         * Offset of the {@link R.attr#values} attribute in the {@link #NumberPickerPreference} array.
         */
        public static final int NumberPickerPreference_values = 2;
        /**
         * Offset of the {@link R.attr#wrap} attribute in the {@link #NumberPickerPreference} array.
         */
        public static final int NumberPickerPreference_wrap = 3;
    }

    public static final class attr {


        private attr() {
        }

        public static final int max = 2130837504;
        public static final int min = 2130837505;
        public static final int values = 2130837506;
        public static final int wrap = 2130837507;
    }
}
