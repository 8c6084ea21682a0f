/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.util.List;

/**
 * An amount with its currency code.
 */
public class CurrencyValue {

    private final BigDecimal value;

    private final String currencyCode;

    private final Timestamp conversionDate;

    private final List<?> functionalList;

    /**
     * Parses an amount and a currency code, e.g. "12.50 USD" or "USD;12.50".
     */
    public CurrencyValue(String text) {
        BigDecimal amount = null;
        String code = null;
        if (text != null) {
            for (String part : text.trim().split("[\\s;]+")) {
                if (part.isEmpty()) {
                    continue;
                }
                try {
                    if (amount == null) {
                        amount = new BigDecimal(part);
                        continue;
                    }
                } catch (NumberFormatException ex) {
                    // not the amount: the currency code
                }
                if (code == null) {
                    code = part;
                }
            }
        }
        this.value = amount;
        this.currencyCode = code;
        this.conversionDate = null;
        this.functionalList = null;
    }

    public CurrencyValue(BigDecimal value, String currencyCode, Timestamp conversionDate, List<?> functionalList) {
        this.value = value;
        this.currencyCode = currencyCode;
        this.conversionDate = conversionDate;
        this.functionalList = functionalList;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getValueString() {
        return (value == null) ? null : value.toPlainString();
    }

    /**
     * @return The amount in the given currency: the amount itself when the currency is its own, otherwise null
     *         (no conversion rates are held).
     */
    public BigDecimal toFunctionalValue(String code) {
        if (code != null && (code.equals(currencyCode) || currencyCode == null)) {
            return value;
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("%s %s", getValueString(), currencyCode == null ? "" : currencyCode).trim();
    }
}
