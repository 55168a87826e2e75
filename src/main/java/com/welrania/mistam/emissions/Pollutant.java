/*
 * Lists the pollutants that emission events carry values for, each with a display text and
 * optional alternative names, both fixed when the constant is created.
 */
package com.welrania.mistam.emissions;

public enum Pollutant {
    CO("CO"),

    CO2_TOTAL("CO2(total)"),

    FC("FC [g/km]"),

    HC("HC"),

    NMHC("NMHC"),

    /**
     * NOX is the only constant given an alternative name, and it equals its text; every other
     * constant gets an empty varargs array.
     */
    NOX("NOx", "NOx"),

    NO2("NO2"),

    PM("PM"),

    SO2("SO2"),

    FC_MJ("FC [MJ/km]"),

    /**
     * Reported CO_2 emissions
     */
    CO2_rep("CO2(reported)"),

    /**
     * Total CO_2 equivalent emissions
     */
    CO2e("CO2 equivalents"),

    PM2_5("PM 2.5µm"),

    PM2_5_non_exhaust("PM 2.5µm non-exhaust"),

    PM_non_exhaust("PM non-exhaust"),

    BC_exhaust("BC exhaust"),

    BC_non_exhaust("BC non-exhaust"),

    Benzene("Benzene"),

    PN("PN"),

    Pb("Pb"),

    CH4("CH4"),

    /**
     * Nitrous Oxide
     */
    N2O("N2O"),

    NH3("NH3");



    private final String text;

    private String[] alternativeNames;

    Pollutant(final String text, final String... alternativeNames) {
        this.text = text;
        this.alternativeNames = alternativeNames;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Returns the stored array itself, so writes to it by a caller change the names this constant
     * reports afterwards.
     */
    public String[] getAlternativeNames() {
        return this.alternativeNames;
    }

}
