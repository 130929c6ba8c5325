/*
 * Small stand-in for the rilixtech CountryCodePicker 1.x library, which no package registry
 * serves. It is written from this app's calls only: a "+code" label that opens a short country
 * list, a change listener and getSelectedCountryCode.
 */
package com.rilixtech;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

/**
 * Shows the selected country's dialling code. A tap opens a list of a few countries; picking one
 * selects it and tells the listener. It starts on the phone's country if listed, else the US.
 */
public class CountryCodePicker extends RelativeLayout {

    /**
     * Called after the user picks a country from the list.
     */
    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private static final String[][] COUNTRIES = {
            {"US", "1"}, {"GB", "44"}, {"DE", "49"}, {"FR", "33"},
            {"IN", "91"}, {"JP", "81"}, {"AU", "61"}, {"CA", "1"}};

    private final Country[] countries = new Country[COUNTRIES.length];
    private final TextView codeView;
    private Country selectedCountry;
    private OnCountryChangeListener onCountryChangeListener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < COUNTRIES.length; i++) {
            String iso = COUNTRIES[i][0];
            countries[i] = new Country(iso, COUNTRIES[i][1], new Locale("", iso).getDisplayCountry());
        }
        codeView = new TextView(context);
        addView(codeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        Country initial = countries[0];
        for (Country country : countries) {
            if (country.getIso().equals(Locale.getDefault().getCountry())) {
                initial = country;
                break;
            }
        }
        select(initial);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryList();
            }
        });
    }

    public void setOnCountryChangeListener(OnCountryChangeListener onCountryChangeListener) {
        this.onCountryChangeListener = onCountryChangeListener;
    }

    /**
     * The selected country's dialling code, digits only.
     */
    public String getSelectedCountryCode() {
        return selectedCountry.getPhoneCode();
    }

    private void select(Country country) {
        selectedCountry = country;
        codeView.setText("+" + country.getPhoneCode());
    }

    private void showCountryList() {
        String[] labels = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            labels[i] = countries[i].getName() + " (+" + countries[i].getPhoneCode() + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(countries[which]);
                        if (onCountryChangeListener != null) {
                            onCountryChangeListener.onCountrySelected(countries[which]);
                        }
                    }
                })
                .show();
    }
}
