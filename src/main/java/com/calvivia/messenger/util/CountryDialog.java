/*
 * Builds a country list from a fixed table of ISO code, name and dialing code, shows it in a list
 * dialog, and passes the tapped country back to the host activity. The constructor does the whole
 * setup and calls show(), so creating an instance is enough to display it. CountryCodesAdapter
 * gets this dialog as its callback, and onCountrySelected forwards the same CountryCode to the
 * activity. The activity is cast to CountryCodesCallback only at that moment, so an activity that
 * lacks it fails with ClassCastException on the first tap, not at construction.
 */
package com.calvivia.messenger.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ListView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.CountryCodesAdapter;
import com.calvivia.messenger.listener.CountryCodesCallback;
import com.calvivia.messenger.model.CountryCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Country chooser of the sign-in screen. Created and shown by its constructor; a tap on a country
 * closes it and hands the country to the activity, which must implement CountryCodesCallback.
 */
public class CountryDialog extends Dialog implements CountryCodesCallback {

    /**
     * The country list shared by this dialog and the sign-in screen: ISO 3166 code (as
     * TelephonyManager reports it, upper case), name, dialing code without "+".
     */
    public static final String[][] COUNTRIES = {
            {"AF", "Afghanistan", "93"},
            {"AL", "Albania", "355"},
            {"DZ", "Algeria", "213"},
            {"AR", "Argentina", "54"},
            {"AM", "Armenia", "374"},
            {"AU", "Australia", "61"},
            {"AT", "Austria", "43"},
            {"AZ", "Azerbaijan", "994"},
            {"BH", "Bahrain", "973"},
            {"BD", "Bangladesh", "880"},
            {"BY", "Belarus", "375"},
            {"BE", "Belgium", "32"},
            {"BR", "Brazil", "55"},
            {"BG", "Bulgaria", "359"},
            {"CA", "Canada", "1"},
            {"CN", "China", "86"},
            {"HR", "Croatia", "385"},
            {"CY", "Cyprus", "357"},
            {"CZ", "Czech Republic", "420"},
            {"DK", "Denmark", "45"},
            {"EG", "Egypt", "20"},
            {"EE", "Estonia", "372"},
            {"FI", "Finland", "358"},
            {"FR", "France", "33"},
            {"GE", "Georgia", "995"},
            {"DE", "Germany", "49"},
            {"GR", "Greece", "30"},
            {"HU", "Hungary", "36"},
            {"IN", "India", "91"},
            {"ID", "Indonesia", "62"},
            {"IR", "Iran", "98"},
            {"IQ", "Iraq", "964"},
            {"IE", "Ireland", "353"},
            {"IL", "Israel", "972"},
            {"IT", "Italy", "39"},
            {"JP", "Japan", "81"},
            {"JO", "Jordan", "962"},
            {"KZ", "Kazakhstan", "7"},
            {"KW", "Kuwait", "965"},
            {"KG", "Kyrgyzstan", "996"},
            {"LV", "Latvia", "371"},
            {"LB", "Lebanon", "961"},
            {"LT", "Lithuania", "370"},
            {"MY", "Malaysia", "60"},
            {"MX", "Mexico", "52"},
            {"MD", "Moldova", "373"},
            {"NL", "Netherlands", "31"},
            {"NZ", "New Zealand", "64"},
            {"NO", "Norway", "47"},
            {"OM", "Oman", "968"},
            {"PK", "Pakistan", "92"},
            {"PL", "Poland", "48"},
            {"PT", "Portugal", "351"},
            {"QA", "Qatar", "974"},
            {"RO", "Romania", "40"},
            {"RU", "Russia", "7"},
            {"SA", "Saudi Arabia", "966"},
            {"RS", "Serbia", "381"},
            {"SG", "Singapore", "65"},
            {"SK", "Slovakia", "421"},
            {"KR", "South Korea", "82"},
            {"ES", "Spain", "34"},
            {"SE", "Sweden", "46"},
            {"CH", "Switzerland", "41"},
            {"SY", "Syria", "963"},
            {"TJ", "Tajikistan", "992"},
            {"TH", "Thailand", "66"},
            {"TR", "Turkey", "90"},
            {"TM", "Turkmenistan", "993"},
            {"UA", "Ukraine", "380"},
            {"AE", "United Arab Emirates", "971"},
            {"GB", "United Kingdom", "44"},
            {"US", "United States", "1"},
            {"UZ", "Uzbekistan", "998"}
    };

    /**
     * Kept only to forward the selection, and typed as a plain Activity.
     */
    private Activity activity;

    public CountryDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Dialog only accepts a window feature before content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_country);
        // The list exists only once the layout above is set; before that findViewById would return
        // null.
        ListView countryListView = (ListView) findViewById(R.id.countryListView);
        // The adapter gets this dialog, not the activity, as its callback, so every tap passes
        // through onCountrySelected below and closes the dialog.
        countryListView.setAdapter(new CountryCodesAdapter(activity, getCountryCodes(), this));
        show();
    }

    /**
     * Maps each COUNTRIES row to a CountryCode of name and dialing code in table order, dropping
     * the ISO code; for example {"AZ", "Azerbaijan", "994"} becomes a CountryCode of "Azerbaijan"
     * and "994". Dialing codes repeat: Canada and United States both give "1", and Kazakhstan and
     * Russia both give "7", so a code alone does not pick one row. Each call builds a new list.
     */
    public static List<CountryCode> getCountryCodes() {
        List<CountryCode> countryCodes = new ArrayList<>();
        for (String[] country : COUNTRIES) {
            countryCodes.add(new CountryCode(country[1], country[2]));
        }
        return countryCodes;
    }

    @Override
    public void onCountrySelected(CountryCode selectedCountry) {
        // The dialog is dismissed before the activity is told, so it is already closing even if
        // the activity's handler throws.
        dismiss();
        ((CountryCodesCallback) activity).onCountrySelected(selectedCountry);
    }
}
