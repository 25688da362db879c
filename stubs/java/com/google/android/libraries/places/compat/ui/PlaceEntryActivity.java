// Part of the stand-in for places-compat (com.google.android.libraries.places.compat), which no
// registry here serves: a screen built in code where the user types a place's name, address (road,
// optional postal code and city, optional country), optional phone and optional latitude/longitude.
// The address is returned as "road, postal code and city, country", without the parts left empty.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

/**
 * Unlike the places-compat autocomplete screen, which returns a place found through Google's
 * places service together with its position, this stub returns only what the user types, and a
 * latitude or longitude left empty comes back as 0.
 */
public class PlaceEntryActivity extends Activity {
    private EditText name, road, city, country, phone, lat, lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Place");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        name = field(form, "Name", InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        road = field(form, "Street and number", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        city = field(form, "Postal code and city (optional)", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        country = field(form, "Country (optional)", InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        phone = field(form, "Phone (optional)", 0);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        lat = field(form, "Latitude (optional)", 0);
        lng = field(form, "Longitude (optional)", 0);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        lat.setInputType(number);
        lng.setInputType(number);
        String code = getIntent().getStringExtra(PlaceAutocomplete.EXTRA_COUNTRY);
        if (savedInstanceState == null && code != null && !code.isEmpty()) {
            country.setText(new Locale("", code).getDisplayCountry());
        }

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> done());
        buttons.addView(cancel);
        buttons.addView(ok);
        form.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private EditText field(LinearLayout parent, String hint, int flags) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | flags);
        parent.addView(e);
        return e;
    }

    /** Name and road are required; a bad latitude/longitude is refused. */
    private void done() {
        boolean ok = true;
        for (EditText e : new EditText[]{name, road}) {
            if (e.getText().toString().trim().isEmpty()) {
                e.setError("Required");
                ok = false;
            }
        }
        double la = number(lat), ln = number(lng);
        if (Double.isNaN(la) || la < -90 || la > 90) { lat.setError("-90 to 90"); ok = false; }
        if (Double.isNaN(ln) || ln < -180 || ln > 180) { lng.setError("-180 to 180"); ok = false; }
        if (!ok) return;
        StringBuilder address = new StringBuilder(road.getText().toString().trim());
        for (EditText e : new EditText[]{city, country}) {
            if (!e.getText().toString().trim().isEmpty()) address.append(", ").append(e.getText().toString().trim());
        }
        Intent result = new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_NAME, name.getText().toString().trim())
                .putExtra(PlaceAutocomplete.EXTRA_ADDRESS, address.toString())
                .putExtra(PlaceAutocomplete.EXTRA_PHONE, phone.getText().toString().trim())
                .putExtra(PlaceAutocomplete.EXTRA_LAT, la)
                .putExtra(PlaceAutocomplete.EXTRA_LNG, ln);
        setResult(RESULT_OK, result);
        finish();
    }

    /** 0 when empty, NaN when not a number. */
    private static double number(EditText e) {
        String s = e.getText().toString().trim().replace(',', '.');
        if (s.isEmpty()) return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException x) {
            return Double.NaN;
        }
    }
}
