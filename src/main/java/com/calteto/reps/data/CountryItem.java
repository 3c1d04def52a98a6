/*
 * Holds one country name, built from a table row or from server JSON and shown by
 * CountryItemAdapter.
 */
package com.calteto.reps.data;

public class CountryItem implements Comparable<CountryItem> {
    public String sCountry;

    public CountryItem(String sCountry) {
        this.sCountry = sCountry;
    }

    @Override
    public String toString() {
        return "CountryItem: " +
                "Country = " + sCountry;
    }

    @Override
    public int compareTo(CountryItem another) {
        return 0;
    }
}
