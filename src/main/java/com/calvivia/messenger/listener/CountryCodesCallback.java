/*
 * Callback through which a country picker hands back the CountryCode the user chose.
 */
package com.calvivia.messenger.listener;

import com.calvivia.messenger.model.CountryCode;

public interface CountryCodesCallback {
    void onCountrySelected(CountryCode selectedCountry);
}
