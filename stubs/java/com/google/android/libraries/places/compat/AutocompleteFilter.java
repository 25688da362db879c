// Stand-in for places-compat's AutocompleteFilter (com.google.android.libraries.places.compat),
// which no registry here serves: holds the country code (ISO 3166, e.g. "PT") that the place entry
// screen pre-fills as the country.
package com.google.android.libraries.places.compat;

public class AutocompleteFilter {
    private final String country;

    private AutocompleteFilter(String country) { this.country = country; }

    /** Read by PlaceAutocomplete.IntentBuilder; null when no country was set. */
    public String getCountry() { return country; }

    public static class Builder {
        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() { return new AutocompleteFilter(country); }
    }
}
