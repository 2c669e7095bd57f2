/*
 * Maps two-letter country codes to string resource IDs, and uses that table to give a Country a
 * display name in the user's language and to sort countries by that name. The table is built once
 * in a static initializer and frozen, so getLocalizedName and CountryComparator only ever read it.
 * CountryComparator calls getLocalizedName on both operands, so a country whose code has no entry
 * gets no name and is ordered like a missing country. Resolved names are not cached, and every
 * lookup goes back to the Context's resources.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.Country;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * All shared state is static and read-only after class initialization; the nested comparator is
 * the only part that carries its own field.
 */
public class CountryUtils {

    /**
     * Keys are upper-case codes such as "US", and values are R.string IDs rather than text, so one
     * table serves every locale and the text is resolved only when getLocalizedName asks a
     * Context. Lookups are exact String matches, so "us" or " US" finds nothing.
     */
    private static final Map<String, Integer> COUNTRY_MAP;

    static {
        // The table is filled through a local HashMap and published to the static field only after
        // the last put, so COUNTRY_MAP never refers to a half-built table. The order of the puts
        // has no effect, because nothing iterates the map.
        Map<String, Integer> countryMap = new HashMap<>();
        countryMap.put("AF", R.string.country_afghanistan);
        countryMap.put("AL", R.string.country_albania);
        countryMap.put("DZ", R.string.country_algeria);
        countryMap.put("AS", R.string.country_american_samoa);
        countryMap.put("AD", R.string.country_andorra);
        countryMap.put("AO", R.string.country_angola);
        countryMap.put("AI", R.string.country_anguilla);
        countryMap.put("AQ", R.string.country_antarctica);
        countryMap.put("AG", R.string.country_antigua_and_barbuda);
        countryMap.put("AR", R.string.country_argentina);
        countryMap.put("AM", R.string.country_armenia);
        countryMap.put("AW", R.string.country_aruba);
        countryMap.put("AU", R.string.country_australia);
        countryMap.put("AT", R.string.country_austria);
        countryMap.put("AZ", R.string.country_azerbaijan);
        countryMap.put("BS", R.string.country_bahamas);
        countryMap.put("BH", R.string.country_bahrain);
        countryMap.put("BD", R.string.country_bangladesh);
        countryMap.put("BB", R.string.country_barbados);
        countryMap.put("BY", R.string.country_belarus);
        countryMap.put("BE", R.string.country_belgium);
        countryMap.put("BZ", R.string.country_belize);
        countryMap.put("BJ", R.string.country_benin);
        countryMap.put("BM", R.string.country_bermuda);
        countryMap.put("BT", R.string.country_bhutan);
        countryMap.put("BO", R.string.country_bolivia);
        countryMap.put("BQ", R.string.country_bonaire);
        countryMap.put("BA", R.string.country_bosnia_and_herzegovina);
        countryMap.put("BW", R.string.country_botswana);
        countryMap.put("BR", R.string.country_brazil);
        countryMap.put("IO", R.string.country_british_indian_ocean_territory);
        countryMap.put("BN", R.string.country_brunei_darussalam);
        countryMap.put("BG", R.string.country_bulgaria);
        countryMap.put("BF", R.string.country_burkina_faso);
        countryMap.put("BI", R.string.country_burundi);
        countryMap.put("KH", R.string.country_cambodia);
        countryMap.put("CM", R.string.country_cameroon);
        countryMap.put("CA", R.string.country_canada);
        countryMap.put("CV", R.string.country_cape_verde);
        countryMap.put("KY", R.string.country_cayman_islands);
        countryMap.put("CF", R.string.country_central_african_republic);
        countryMap.put("TD", R.string.country_chad);
        countryMap.put("CL", R.string.country_chile);
        countryMap.put("CN", R.string.country_china);
        countryMap.put("CX", R.string.country_christmas_island);
        countryMap.put("CC", R.string.country_cocos_islands);
        countryMap.put("CO", R.string.country_colombia);
        countryMap.put("KM", R.string.country_comoros);
        countryMap.put("CG", R.string.country_congo);
        countryMap.put("CD", R.string.country_congo_republic);
        countryMap.put("CK", R.string.country_cook_islands);
        countryMap.put("CR", R.string.country_costa_rica);
        countryMap.put("HR", R.string.country_croatia);
        countryMap.put("CI", R.string.country_cote_divoire);
        countryMap.put("CU", R.string.country_cuba);
        countryMap.put("CW", R.string.country_curacao);
        countryMap.put("CY", R.string.country_cyprus);
        countryMap.put("CZ", R.string.country_czech_republic);
        countryMap.put("DK", R.string.country_denmark);
        countryMap.put("DJ", R.string.country_djibouti);
        countryMap.put("DM", R.string.country_dominica);
        countryMap.put("DO", R.string.country_dominican_republic);
        countryMap.put("EC", R.string.country_ecuador);
        countryMap.put("EG", R.string.country_egypt);
        countryMap.put("SV", R.string.country_el_salvador);
        countryMap.put("GQ", R.string.country_equatorial_guinea);
        countryMap.put("ER", R.string.country_eritrea);
        countryMap.put("EE", R.string.country_estonia);
        countryMap.put("ET", R.string.country_ethiopia);
        countryMap.put("FK", R.string.country_falkland_islands);
        countryMap.put("FO", R.string.country_faroe_islands);
        countryMap.put("FJ", R.string.country_fiji);
        countryMap.put("FI", R.string.country_finland);
        countryMap.put("FR", R.string.country_france);
        countryMap.put("GF", R.string.country_french_guiana);
        countryMap.put("PF", R.string.country_french_polynesia);
        countryMap.put("GA", R.string.country_gabon);
        countryMap.put("GM", R.string.country_gambia);
        countryMap.put("GE", R.string.country_georgia);
        countryMap.put("DE", R.string.country_germany);
        countryMap.put("GH", R.string.country_ghana);
        countryMap.put("GI", R.string.country_gibraltar);
        countryMap.put("GR", R.string.country_greece);
        countryMap.put("GL", R.string.country_greenland);
        countryMap.put("GD", R.string.country_grenada);
        countryMap.put("GP", R.string.country_guadeloupe);
        countryMap.put("GU", R.string.country_guam);
        countryMap.put("GT", R.string.country_guatemala);
        countryMap.put("GN", R.string.country_guinea);
        countryMap.put("GW", R.string.country_guinea_bissau);
        countryMap.put("GY", R.string.country_guyana);
        countryMap.put("HT", R.string.country_haiti);
        countryMap.put("HN", R.string.country_honduras);
        countryMap.put("HK", R.string.country_hong_kong);
        countryMap.put("HU", R.string.country_hungary);
        countryMap.put("IS", R.string.country_iceland);
        countryMap.put("IN", R.string.country_india);
        countryMap.put("ID", R.string.country_indonesia);
        countryMap.put("IR", R.string.country_iran);
        countryMap.put("IQ", R.string.country_iraq);
        countryMap.put("IE", R.string.country_ireland);
        countryMap.put("IL", R.string.country_israel);
        countryMap.put("IT", R.string.country_italy);
        countryMap.put("JM", R.string.country_jamaica);
        countryMap.put("JP", R.string.country_japan);
        countryMap.put("JO", R.string.country_jordan);
        countryMap.put("KZ", R.string.country_kazakhstan);
        countryMap.put("KE", R.string.country_kenya);
        countryMap.put("KI", R.string.country_kiribati);
        countryMap.put("KP", R.string.country_korea_north);
        countryMap.put("KR", R.string.country_korea_south);
        countryMap.put("KW", R.string.country_kuwait);
        countryMap.put("KG", R.string.country_kyrgyzstan);
        countryMap.put("LA", R.string.country_lao_peoples_democratic_republic);
        countryMap.put("LV", R.string.country_latvia);
        countryMap.put("LB", R.string.country_lebanon);
        countryMap.put("LS", R.string.country_lesotho);
        countryMap.put("LR", R.string.country_liberia);
        countryMap.put("LY", R.string.country_libya);
        countryMap.put("LI", R.string.country_liechtenstein);
        countryMap.put("LT", R.string.country_lithuania);
        countryMap.put("LU", R.string.country_luxembourg);
        countryMap.put("MO", R.string.country_macao);
        countryMap.put("MK", R.string.country_macedonia);
        countryMap.put("MG", R.string.country_madagascar);
        countryMap.put("MW", R.string.country_malawi);
        countryMap.put("MY", R.string.country_malaysia);
        countryMap.put("MV", R.string.country_maldives);
        countryMap.put("ML", R.string.country_mali);
        countryMap.put("MT", R.string.country_malta);
        countryMap.put("MH", R.string.country_marshall_islands);
        countryMap.put("MQ", R.string.country_martinique);
        countryMap.put("MR", R.string.country_mauritania);
        countryMap.put("MU", R.string.country_mauritius);
        countryMap.put("YT", R.string.country_mayotte);
        countryMap.put("MX", R.string.country_mexico);
        countryMap.put("FM", R.string.country_micronesia);
        countryMap.put("MD", R.string.country_moldova);
        countryMap.put("MC", R.string.country_monaco);
        countryMap.put("MN", R.string.country_mongolia);
        countryMap.put("ME", R.string.country_montenegro);
        countryMap.put("MS", R.string.country_montserrat);
        countryMap.put("MA", R.string.country_morocco);
        countryMap.put("MM", R.string.country_myanmar);
        countryMap.put("NA", R.string.country_namibia);
        countryMap.put("NR", R.string.country_nauru);
        countryMap.put("NP", R.string.country_nepal);
        countryMap.put("NL", R.string.country_netherlands);
        countryMap.put("NC", R.string.country_new_caledonia);
        countryMap.put("NZ", R.string.country_new_zealand);
        countryMap.put("NI", R.string.country_nicaragua);
        countryMap.put("NE", R.string.country_niger);
        countryMap.put("NG", R.string.country_nigeria);
        countryMap.put("NU", R.string.country_niue);
        countryMap.put("NF", R.string.country_norfolk_island);
        countryMap.put("MP", R.string.country_northern_mariana_islands);
        countryMap.put("NO", R.string.country_norway);
        countryMap.put("OM", R.string.country_oman);
        countryMap.put("PK", R.string.country_pakistan);
        countryMap.put("PW", R.string.country_palau);
        countryMap.put("PS", R.string.country_palestine);
        countryMap.put("PA", R.string.country_panama);
        countryMap.put("PG", R.string.country_papua_new_guinea);
        countryMap.put("PY", R.string.country_paraguay);
        countryMap.put("PE", R.string.country_peru);
        countryMap.put("PH", R.string.country_philippines);
        countryMap.put("PL", R.string.country_poland);
        countryMap.put("PT", R.string.country_portugal);
        countryMap.put("PR", R.string.country_puerto_rico);
        countryMap.put("QA", R.string.country_qatar);
        countryMap.put("RO", R.string.country_romania);
        // The resource name contains a non-ASCII letter, which Java identifiers allow; the
        // generated R class must declare the field under exactly this name for the line to
        // compile.
        countryMap.put("RE", R.string.country_réunion);
        countryMap.put("RU", R.string.country_russian_federation);
        countryMap.put("RW", R.string.country_rwanda);
        countryMap.put("SH", R.string.country_saint_helena);
        countryMap.put("KN", R.string.country_saint_kitts_and_nevis);
        countryMap.put("WS", R.string.country_samoa);
        countryMap.put("SM", R.string.country_san_marino);
        countryMap.put("SA", R.string.country_saudi_arabia);
        countryMap.put("SN", R.string.country_senegal);
        countryMap.put("RS", R.string.country_serbia);
        countryMap.put("SC", R.string.country_seychelles);
        countryMap.put("SL", R.string.country_sierra_leone);
        countryMap.put("SG", R.string.country_singapore);
        countryMap.put("SX", R.string.country_sint_maarten);
        countryMap.put("SK", R.string.country_slovakia);
        countryMap.put("SI", R.string.country_slovenia);
        countryMap.put("SB", R.string.country_solomon_islands);
        countryMap.put("ZA", R.string.country_south_africa);
        countryMap.put("GS", R.string.country_south_georgia_and_the_south_sandwich_islands);
        countryMap.put("ES", R.string.country_spain);
        countryMap.put("LK", R.string.country_sri_lanka);
        countryMap.put("SD", R.string.country_sudan);
        countryMap.put("SR", R.string.country_suriname);
        countryMap.put("SZ", R.string.country_swaziland);
        countryMap.put("SE", R.string.country_sweden);
        countryMap.put("CH", R.string.country_switzerland);
        countryMap.put("SY", R.string.country_syrian_arab_republic);
        countryMap.put("TW", R.string.country_taiwan);
        countryMap.put("TJ", R.string.country_tajikistan);
        countryMap.put("TZ", R.string.country_tanzania);
        countryMap.put("TH", R.string.country_thailand);
        countryMap.put("TL", R.string.country_timor_leste);
        countryMap.put("TG", R.string.country_togo);
        countryMap.put("TK", R.string.country_tokelau);
        countryMap.put("TO", R.string.country_tonga);
        countryMap.put("TT", R.string.country_trinidad_and_tobago);
        countryMap.put("TN", R.string.country_tunisia);
        countryMap.put("TR", R.string.country_turkey);
        countryMap.put("TM", R.string.country_turkmenistan);
        countryMap.put("TC", R.string.country_turks_and_caicos_islands);
        countryMap.put("TV", R.string.country_tuvalu);
        countryMap.put("UG", R.string.country_uganda);
        countryMap.put("UA", R.string.country_ukraine);
        countryMap.put("AE", R.string.country_united_arab_emirates);
        countryMap.put("GB", R.string.country_united_kingdom);
        countryMap.put("US", R.string.country_united_states);
        countryMap.put("UY", R.string.country_uruguay);
        countryMap.put("UZ", R.string.country_uzbekistan);
        countryMap.put("VU", R.string.country_vanuatu);
        countryMap.put("VE", R.string.country_venezuela);
        countryMap.put("VN", R.string.country_viet_nam);
        countryMap.put("VG", R.string.country_virgin_islands_british);
        countryMap.put("VI", R.string.country_virgin_islands_us);
        countryMap.put("WF", R.string.country_wallis_and_futuna);
        countryMap.put("YE", R.string.country_yemen);
        countryMap.put("ZM", R.string.country_zambia);
        countryMap.put("ZW", R.string.country_zimbabwe);

        // The unmodifiable view makes any later put or remove through COUNTRY_MAP throw
        // UnsupportedOperationException. The backing HashMap is referenced nowhere else, so the
        // contents are fixed from here on.
        COUNTRY_MAP = Collections.unmodifiableMap(countryMap);
    }

    /**
     * Orders countries by their translated names rather than by code. For example, by code "DE"
     * sorts before "DZ", but by English name Algeria ("DZ") sorts before Germany ("DE"). Null
     * countries, and countries without a known name, come first in an ascending sort.
     */
    public static class CountryComparator implements Comparator<Country> {

        private Context context;

        /**
         * The context may be null; the comparator then reports every pair as equal rather than
         * failing.
         */
        public CountryComparator(Context context) {
            this.context = context;
        }

        @Override
        public int compare(Country c1, Country c2) {
            // The result stays 0 whenever no branch below sets it: when both countries are null,
            // when there is no context, or when both names resolve to null.
            int compareResult = 0;

            // With a null context nothing is ranked, so a stable sort such as Collections.sort
            // leaves the list in its input order.
            if (context != null && (c1 != null || c2 != null)) {
                // A null country ranks below any non-null one: comparing a country with null gives
                // 1, so nulls gather at the start of an ascending sort.
                if (c1 != null && c2 == null) {
                    compareResult = 1;
                } else if (c1 == null) {
                    compareResult = -1;
                } else {
                    // A name is null when the country's code is null or absent from COUNTRY_MAP.
                    // For example, a country with code "XK" has no entry, so it sorts with the
                    // nulls, ahead of every named country.
                    String c1Name = CountryUtils.getLocalizedName(context, c1);
                    String c2Name = CountryUtils.getLocalizedName(context, c2);

                    // The same null-first rule now applies to the names. Two unnamed countries
                    // compare as 0 and keep their relative order in a stable sort.
                    if (c1Name != null || c2Name != null) {
                        if (c1Name != null && c2Name == null) {
                            compareResult = 1;
                        } else if (c1Name == null) {
                            compareResult = -1;
                        } else {
                            // Collator compares in the default locale's collation order, so
                            // case and accented initials keep names alphabetical, for example
                            // "Österreich" before "Zambia".
                            compareResult = Collator.getInstance().compare(c1Name, c2Name);
                        }
                    }
                }
            }

            // Callers rely only on the sign of the result, so the Collator's value is passed
            // through unchanged rather than clamped to -1, 0 or 1.
            return compareResult;
        }
    }

    /**
     * Returns the name in the language of the given Context's resources, or null when the country
     * is null, has no code, or has a code missing from COUNTRY_MAP. The Context is touched only
     * when a code is found, so a null Context fails only for known codes; CountryComparator checks
     * its context before calling.
     */
    public static String getLocalizedName(Context context, Country country) {

        // Checking containsKey before get keeps a null Integer out of getString's int parameter,
        // where auto-unboxing would throw NullPointerException.
        if (country != null && country.getAlpha2() != null && COUNTRY_MAP.containsKey(country.getAlpha2())) {
            // getString resolves the ID against the Context's current configuration, so the same
            // code can yield different text after the app's language changes.
            return context.getString(COUNTRY_MAP.get(country.getAlpha2()));
        } else {
            return null;
        }
    }
}
