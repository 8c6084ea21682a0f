/*
 * Holds licence details and turns a 26-character licence key into a verified licence type, host
 * address, active and expiry dates, and option flags. applyKey stores a key and resets
 * verification. activate then runs validateKey, which decodes and decrypts the key through
 * LicenceKeys, checks the embedded host address, type bits, version and dates, fills the fields
 * and sets a status message. verified becomes true only if validateKey returns without throwing.
 * Static maps translate types and option flags to and from display labels, and TermOption lists
 * the rental terms offered in a JavaFX list.
 */
package mapping;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.LicenceKeys;

public class Licence
{

    /**
     * Licence types as decoded from the low three bits of the key's type byte; TYPE_NONE is the
     * state before a key has been validated.
     */
    public static final byte TYPE_FULL              = 3;
    public static final byte TYPE_RENTAL            = 2;
    public static final byte TYPE_EVALUATION        = 1;
    public static final byte TYPE_NONE              = 0;

    public static final String OPTION_SAME_TYPE_LABEL   = "Restrict to Same Server Type Migrations";
    public static final String OPTION_SAME_SERVER_LABEL = "Restrict to Same Server Migrations";
    public static final String OPTION_DB_SOURCE_LABEL   = "Enable DB Source Server Addon";

    /**
     * Single-bit flags combined in optionFlags and each tested with a bitwise AND; for example,
     * optionFlags 5 enables the same-type restriction and the DB source addon but not the
     * same-server restriction.
     */
    public static final byte FLAG_SAME_TYPE     = 1;
    public static final byte FLAG_SAME_SERVER   = 2;
    public static final byte FLAG_DB_SOURCE     = 4;

    /**
     * Label-to-flag map read by optionFlagStates; its iteration order follows the insertion order
     * in createOptionFlagsByLabel.
     */
    public static final Map<String, Byte> OPTION_FLAGS_BY_LABEL = createOptionFlagsByLabel();

    public static final String FULL_PRODUCT_LABEL       = "Full Production";
    public static final String EVALUATION_LABEL         = "Evaluation";
    public static final String RENTAL_LABEL             = "Rental";

    public static final String MSG_FULLY_LICENSED       = "Product is Fully Licenced";
    /**
     * Templates whose placeholders setStatus fills in; setStatus matches them by string value in a
     * switch, so only these exact constants get their placeholders filled.
     */
    public static final String MSG_EVALUATION_REMAINING = "Product is Licenced - Evaluation Licence - %d day%s remaining";
    public static final String MSG_RENTAL_REMAINING     = "Product is Licenced - Rental Licence - %d day%s remaining";
    public static final String MSG_NOT_LICENSED         = "Product is not Licenced";
    public static final String MSG_KEY_NOT_APPLIED      = "Licence Key not yet applied";
    public static final String MSG_INVALID_KEY          = "Invalid Licence Key";
    public static final String MSG_HOST_MISMATCH        = "Licence Key does not match Host ID";
    public static final String MSG_EVALUATION_EXPIRED   = "Evaluation Licence expired on %s";
    public static final String MSG_RENTAL_EXPIRED       = "Rental Licence expired on %s";
    public static final String MSG_EVALUATION_NOT_ACTIVE= "Evaluation Licence is not active until %s";
    public static final String MSG_TYPE_UNKNOWN         = "Licence Type not recognised";
    public static final String MSG_VERSION_MISMATCH     = "Licence is not valid for the current product version";

    /**
     * Maps each known type to its label; TYPE_NONE has no entry, so typeName returns an empty
     * string for it and typeFromName falls back to TYPE_NONE for unknown labels.
     */
    private static final Map<Byte,String> TYPE_NAMES = buildTypeNames();

    /**
     * Read-only view of the fixed rental terms; findTermOption matches a computed month span
     * against their months values.
     */
    public static ObservableList<TermOption> TERM_OPTIONS = FXCollections.unmodifiableObservableList(createTermOptions());

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private String  licenceKey;
    private String  company;
    private String  contactName;
    private String  contactPhone;
    private LocalDate activeDate;
    private LocalDate expiryDate;
    private byte type = TYPE_NONE;
    private String macAddress;
    /**
     * Human-readable result of the last key application or validation, read through
     * getStatusMessage.
     */
    private String statusMessage;
    /**
     * Set only by activate after validateKey succeeds, and cleared by applyKey; isLicensed
     * requires it together with a non-empty key.
     */
    private boolean verified;
    private byte optionFlags;

    public Licence(String company, String contactName, String contactPhone,
            String macAddress, byte type, LocalDate activeDate, LocalDate expiryDate, byte optionFlags)
    {
        this.activeDate = activeDate;
        this.expiryDate = expiryDate;
        this.type = type;
        this.macAddress = macAddress;
        this.statusMessage = Licence.MSG_NOT_LICENSED;
        this.company        = company;
        this.contactName    = contactName ;
        this.contactPhone   = contactPhone;
        this.optionFlags    = optionFlags;
        this.verified       = false;
    }

    /**
     * Default constructor
     */
    public Licence()
    {
        this.statusMessage = Licence.MSG_NOT_LICENSED;
        this.verified = false;
        this.type = TYPE_NONE;
        this.activeDate = LocalDate.now();
        this.optionFlags = 0;
        this.expiryDate = null;
        this.company = "";
        this.contactName = "";
        this.contactPhone = "";
        this.licenceKey = "";
        // The host address comes from LicenceKeys; a failure there stores a marker text in
        // macAddress instead of propagating out of the constructor.
        try
        {
            this.macAddress    = LicenceKeys.getLocalMacAddress();
        } catch (Exception ex)
        {
            this.macAddress    = "##ERROR##";
        }
    }

    private static String encodeKeySeed()
    {
        try
        {
            return Base64.getEncoder().encodeToString("<key-seed>".getBytes("UTF-8"));
        } catch (Exception ex)
        {
            return "Invalid";
        }
    }

    private static Map<Byte,String> buildTypeNames()
    {
        Map<Byte,String> map = new HashMap<>();
        map.put(TYPE_EVALUATION, "Evaluation");
        map.put(TYPE_RENTAL,     "Rental");
        map.put(TYPE_FULL,       "Full Production");
        return map;
    }

    protected static Map<Byte,String> typeNames()
    {
        return TYPE_NAMES;
    }

    public static List<String> typeNameList()
    {
        return new ArrayList<>(TYPE_NAMES.values());
    }

    public static String typeName(byte licenceType)
    {
        String name = TYPE_NAMES.get(licenceType);
        if (name == null)
            return "";
        return name;
    }

    /**
     * Linear search of the type map for an exact, case-sensitive label match; returns TYPE_NONE
     * when no label matches, including for null.
     */
    public static byte typeFromName(String name)
    {
        for (byte type : TYPE_NAMES.keySet())
            if (TYPE_NAMES.get(type).equals(name))
                return type;
        return TYPE_NONE;
    }

    public String getLicenceKey()
    {
        return licenceKey;
    }

    public String getCompany()
    {
        return company;
    }

    public String getContactName()
    {
        return contactName;
    }

    public String getContactPhone()
    {
        return contactPhone;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public byte getType()
    {
        return type;
    }

    public LocalDate getActiveDate()
    {
        return activeDate;
    }

    public byte getOptionFlags()
    {
        return optionFlags;
    }

    /**
     * The flags are positive single bits, so the masked result is greater than zero exactly when
     * that bit is set.
     */
    public boolean isRestrictSameType()
    {
        return (optionFlags & FLAG_SAME_TYPE) > 0;
    }

    public boolean isRestrictSameServer()
    {
        return (optionFlags & FLAG_SAME_SERVER) > 0;
    }

    public boolean isDbSourceAddon()
    {
        return (optionFlags & FLAG_DB_SOURCE) > 0;
    }

    public LocalDate getExpiryDate()
    {
        return expiryDate;
    }

    public String getActiveDateText()
    {
        if (activeDate != null)
        {
            return String.format(activeDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")));
        } else
        {
            return "";
        }
    }

    public String getExpiryDateText()
    {
        if (expiryDate != null)
        {
            return String.format(expiryDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")));
        } else
        {
            return "";
        }
    }

    public void setMacAddress(String mac)
    {
        this.macAddress = mac;
    }
    
    public void setCompany(String companyName)
    {
        company = companyName;
    }
    
    public void setContactName(String contactName)
    {
        this.contactName = contactName;
    }

    public void setContactPhone(String contactPhone)
    {
        this.contactPhone = contactPhone;
    }

    public void setType(byte type)
    {
        this.type = type;
    }

    public void setActiveDate(LocalDate activeDate)
    {
        this.activeDate = activeDate;
    }

    public void setExpiryDate(LocalDate expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public void setOptionFlags(byte options)
    {
        optionFlags = options;
    }

    /**
     * Builds a fresh label-to-enabled map from the current flags; for example, optionFlags 2 maps
     * the same-server label to true and the other two labels to false.
     */
    public Map<String, Boolean> optionFlagStates()
    {
        Map<String, Boolean> states = new HashMap<>();
        for (Map.Entry<String, Byte> entry : OPTION_FLAGS_BY_LABEL.entrySet())
        {
            states.put(entry.getKey(), (optionFlags & entry.getValue()) > 0 );
        }
        return states;
    }

    /**
     * Chooses the TermOption for a licence span based on the type field, not on the dates passed
     * in. Evaluation gets a fixed 11-day option, rental looks for a listed whole-month term, and
     * other types get null. Active on the 10th and expiring on the 10th three months later gives
     * months 3 and the 3 months option; expiring on the 12th instead gives a Custom option with
     * the exact day count.
     */
    public TermOption findTermOption(LocalDate activeDate, LocalDate expiryDate)
    {
        switch (type)
        {
            case TYPE_EVALUATION:
                return new TermOption(String.format("%d days", 11), 0, 1);
            case TYPE_RENTAL:
                // Month difference ignores days: the year difference times 12 plus the month
                // difference, so November of one year to February of the next gives 12 + 2 - 11 =
                // 3.
                int months = (expiryDate.getYear() - activeDate.getYear()) * 12 
                            + expiryDate.getMonthValue() - activeDate.getMonthValue();
                if (expiryDate.getDayOfMonth() == activeDate.getDayOfMonth())
                {
                    for (TermOption option : TERM_OPTIONS)
                    {
                        if (option.months == months)
                        {
                            return option;
                        }
                    }
                }
                long days = expiryDate.toEpochDay() - activeDate.toEpochDay();
                // The label is singular only for exactly 1 day; the option carries 0 months and
                // the day count narrowed to int.
                return new TermOption(String.format("Custom: %d day%s",days, days > 1 ? "s" : ""), 0, (int)days);
            default:
                    return null;
        }
    }

    /**
     * validateKey must succeed before verified is set; any exception it throws propagates and
     * leaves verified unchanged.
     */
    public void activate() throws Exception
    {
        validateKey();
        verified = true;
    }

    /**
     * Storing a new key always clears verification, so activate must run again before isLicensed
     * can be true. The status separates a null or empty key from a key that is waiting for
     * validation.
     */
    public void applyKey(String key)
    {        
        if (key ==  null || key.isEmpty())
        {
            statusMessage = Licence.MSG_NOT_LICENSED;
        } else
        {
            statusMessage = Licence.MSG_KEY_NOT_APPLIED;
        }
        verified = false;
        licenceKey = key;
    }

    public boolean isLicensed()
    {
        return hasKey() && verified;
    }

    public boolean hasKey()
    {
        return licenceKey != null && !licenceKey.isEmpty();
    }

    /**
     * Fills template placeholders from the current dates and stores any other text as given. The
     * evaluation count is the days from today to activeDate plus 11, so a licence activated 3 days
     * ago gives -3 + 11 = 8 days. The word day is singular only when the count is exactly 1.
     */
    private void setStatus(String statusMsg)
    {
        switch(statusMsg)
        {
            case MSG_EVALUATION_REMAINING:
                long daysLeft = LocalDate.now().until(activeDate, ChronoUnit.DAYS) + 11;
                statusMessage = String.format(statusMsg, daysLeft, daysLeft == 1 ? "" : "s");
                break;
            case MSG_RENTAL_REMAINING:
                daysLeft = LocalDate.now().until(expiryDate, ChronoUnit.DAYS);
                statusMessage = String.format(statusMsg, daysLeft, daysLeft == 1 ? "" : "s");
                break;
            case MSG_RENTAL_EXPIRED:
            case MSG_EVALUATION_EXPIRED:
                // Both expired templates show expiryDate; validateKey sets it, including
                // activeDate plus 11 for evaluation, before either status is used.
                statusMessage = String.format(statusMsg, expiryDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")));
                break;
            case MSG_EVALUATION_NOT_ACTIVE:
                statusMessage = String.format(statusMsg, activeDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")));
                break;
            default:
                statusMessage = statusMsg;
        }
    }

    public boolean isEvaluation()
    {
        return this.type == TYPE_EVALUATION;
    }

    /**
     * Whether executions run in the limited evaluation mode (chunks of 50, at most 50 records written
     * per form mapping, see DataMigrateStep): under an evaluation licence, and whenever there is no
     * verified, unexpired licence. Rental and full licences run without the limit.
     */
    public boolean isTraceEnabled()
    {
        return !isLicensed() || isEvaluation();
    }

    /**
     * Decodes, decrypts and checks licenceKey, throwing with a user-facing message at the first
     * failed check; for most failures it first sets the matching status. The checks run in this
     * order: key present, length 26, allowed characters, decryption, decoded length 16, host
     * address, type bits, version 4, then the evaluation or rental date window. Fields assigned
     * before a later check fails keep their new values. On success it returns true with type,
     * dates, optionFlags and macAddress filled.
     */
    public boolean validateKey() throws Exception
    {
        try
        {
            if (licenceKey == null)
                throw new Exception("No Licence Key was provided");
            // Length is checked before any decoding; the ParseException carries the actual length
            // as its error offset.
            if (licenceKey.length() != 26 )
            {
                setStatus(MSG_INVALID_KEY);
                throw new ParseException(String.format("Licence Key must be %s characters long", 26), licenceKey.length());
            }

            LicenceKeys.validateKeyCharacters(licenceKey);

            byte[] keyBytes = LicenceKeys.decodeKey(licenceKey);

            Cipher cipher = LicenceKeys.createCipher(Cipher.DECRYPT_MODE);

            byte[] decrypted;
            try
            {
                // Block-size and padding failures are reported as a key error with a generic
                // message instead of being rethrown as they are.
                decrypted = cipher.doFinal(keyBytes);
            } catch (IllegalBlockSizeException | BadPaddingException ex)
            {
                setStatus(MSG_INVALID_KEY);
                throw new Exception("Licence Key Error. Please check and try again");
            }
            if (keyBytes.length != 16)
            {
                setStatus(MSG_INVALID_KEY);
                throw new Exception("Licence Key Format Error [1]");
            }

            // Bytes 0-5 hold the licensed host MAC address
            byte[] keyMac = new byte[6];
            keyMac[0] = decrypted[0];
            keyMac[1] = decrypted[1];
            keyMac[2] = decrypted[2];
            keyMac[3] = decrypted[3];
            keyMac[4] = decrypted[4];
            keyMac[5] = decrypted[5];
            // findMatchingMac returns null when no local interface has the address carried in the
            // key; otherwise its result replaces macAddress.
            macAddress = LicenceKeys.findMatchingMac(LicenceKeys.macBytesToHex(keyMac));
            if (macAddress == null)
            {
                setStatus(MSG_HOST_MISMATCH);
                throw new Exception(String.format("Host ID Check failed.\nThe Licenced Host ID was not found on this machine [%s].",
                        LicenceKeys.macBytesToHex(keyMac)));
            }

            // Byte 6: low 3 bits are the licence type, the remaining bits the major version
            int lType = decrypted[6] & 7;
            // Only type values 1, 2 and 3 are accepted; 0 and 4 to 7 set the unknown-type status,
            // and the message shows the whole byte, not just the type bits.
            switch (lType)
            {
                case TYPE_EVALUATION:
                    type = TYPE_EVALUATION;
                    break;
                case TYPE_RENTAL:
                    type = TYPE_RENTAL;
                    break;
                case TYPE_FULL:
                    type = TYPE_FULL;
                    break;
                default:
                    setStatus(MSG_TYPE_UNKNOWN);
                    throw new Exception(String.format("Licence type not recognised [%d]", decrypted[6]));
            }
            // Shifting the signed byte leaves the upper five bits as the version; for example,
            // byte 0x23 gives type 3 (full) and version 4, which is the only accepted value.
            int ver = decrypted[6] >> 3;
            if (ver != 4)
            {
                setStatus(MSG_VERSION_MISMATCH);
                throw new Exception(String.format("Current version is %d.%d.%d. Licence is only valid for version %d.x.x",
                        4, 1, 16, ver));
            }

            // Dates are stored as days since 1 Jan 2015
            long daysPassed = (long)(decrypted[7] & 0xff) 
                    + (decrypted[8] & 0x3f) * 256;
            activeDate = LocalDate.of(2015, Month.JANUARY, 1).plus(daysPassed, ChronoUnit.DAYS);
            // Byte 9 is stored as it is, so bits outside the three known flags are kept too.
            optionFlags = decrypted[9];

            // Evaluation always ends 11 days after activation; rental reads a full two-byte day
            // offset from bytes 10 and 11 from the same base date; a full licence has no expiry.
            switch (type)
            {
                case TYPE_EVALUATION:
                    expiryDate = activeDate.plusDays(11);
                    break;
                case TYPE_RENTAL:
                    daysPassed = (long)(decrypted[10] & 0xff) 
                            + (decrypted[11] & 0xff) * 256;
                    expiryDate = LocalDate.of(2015, Month.JANUARY, 1).plus(daysPassed, ChronoUnit.DAYS);
                    break;
                default:
                    expiryDate = null;
            }

            if (type == TYPE_EVALUATION)
            {
                LocalDate now;
                try
                {
                    // Today is obtained by formatting the current time as yyyy-MM-dd and parsing
                    // the result back as an ISO date.
                    now = LocalDate.parse(DATE_FORMAT.format(new Date()), DateTimeFormatter.ISO_LOCAL_DATE);
                } catch (Exception ex)
                {
                    setStatus(MSG_INVALID_KEY);
                    throw new Exception("Licence Key Format Error [2]");
                }
                // The evaluation window is inclusive: a key still passes on the eleventh day after
                // activation and fails from the twelfth.
                if (activeDate.isAfter(now))
                {
                    setStatus(MSG_EVALUATION_NOT_ACTIVE);
                    throw new Exception(String.format("Licence is not active until %s",
                            activeDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))));
                }
                if (activeDate.plusDays(11).isBefore(now))
                {
                    setStatus(MSG_EVALUATION_EXPIRED);
                    throw new Exception(String.format("Licence activated on %s, and has expired",
                            activeDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))));
                }
            }
            if (type == TYPE_RENTAL)
            {
                LocalDate now;
                try
                {
                    now = LocalDate.parse(DATE_FORMAT.format(new Date()), DateTimeFormatter.ISO_LOCAL_DATE);
                } catch (Exception ex)
                {
                    setStatus(MSG_INVALID_KEY);
                    throw new Exception("Licence Key Format Error [3]");
                }
                // A rental key stays valid through its expiry day and fails only from the
                // following day.
                if (expiryDate.isBefore(now))
                {
                    setStatus(MSG_RENTAL_EXPIRED);
                    throw new Exception(String.format("Rental Licence expired on %s",
                            expiryDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))));
                }
            }
            // Every type reaching this point is 1, 2 or 3, because the earlier switch throws on
            // any other value.
            switch (type)
            {
                case TYPE_FULL:
                    setStatus(MSG_FULLY_LICENSED);
                    break;
                case TYPE_RENTAL:
                    setStatus(MSG_RENTAL_REMAINING);
                    break;
                case TYPE_EVALUATION:
                    setStatus(MSG_EVALUATION_REMAINING);
                    break;
            }
            setActiveDate(activeDate);
            setMacAddress(macAddress);
            setType(type);
            return true;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex)
        {
            throw ex;
        }
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * Compares the whole days left with the limit: the end is activeDate plus 11 for evaluation
     * and expiryDate for rental. Full licences, and licences missing the needed dates, give false.
     * A rental expiring in 5 days with days 7 gives true, and an end already passed gives a
     * negative count, so also true.
     */
    public boolean expiresWithin(int days)
    {
        switch (type)
        { 
            case TYPE_EVALUATION:
                if (activeDate != null)
                    return  (activeDate.plusDays(11).toEpochDay() - LocalDate.now().toEpochDay()) <= days;
            case TYPE_RENTAL:
                if (activeDate != null && expiryDate != null)
                    return  (expiryDate.toEpochDay() - LocalDate.now().toEpochDay()) <= days;
            default:
                return false;
        }
    }

    /**
     * Uses the same end dates as expiresWithin and returns -1 for other types or missing dates. An
     * expired licence also returns zero or a negative count, for example -1 the day after a rental
     * expiry.
     */
    public int daysRemaining()
    {
        switch (type)
        { 
            case TYPE_EVALUATION:
                if (activeDate != null)
                    return  (int)(activeDate.plusDays(11).toEpochDay() - LocalDate.now().toEpochDay());
            case TYPE_RENTAL:
                if (activeDate != null && expiryDate != null)
                    return  (int)(expiryDate.toEpochDay() - LocalDate.now().toEpochDay());
            default:
                return -1;
        }
    }

    /**
     * A licence term option with its display label
     */
    public static class TermOption
    {

        /**
         * The listed terms set months and leave days at 0; options built in findTermOption set
         * months to 0 and put a value in days. The label is what toString shows in the list.
         */
        public final String label;
        public final int months;
        public final int days;

        protected TermOption(String label, int months, int days)
        {
            this.label = label;
            this.months = months;
            this.days = days;
        }

        @Override
        public String toString()
        {
            return this.label;
        }
    }

    /**
     * Fixed list of thirteen whole-month terms; findTermOption returns the first entry whose
     * months equals the computed span.
     */
    private static ObservableList<TermOption> createTermOptions()
    {
        ObservableList<TermOption> options = FXCollections.observableArrayList();
        options.add(new TermOption("1 month", 1, 0));
        options.add(new TermOption("2 months", 2, 0));
        options.add(new TermOption("3 months", 3, 0));
        options.add(new TermOption("4 months", 4, 0));
        options.add(new TermOption("5 months", 5, 0));
        options.add(new TermOption("6 months", 6, 0));
        options.add(new TermOption("7 months", 7, 0));
        options.add(new TermOption("8 months", 8, 0));
        options.add(new TermOption("9 months", 9, 0));
        options.add(new TermOption("10 months", 10, 0));
        options.add(new TermOption("11 months", 11, 0));
        options.add(new TermOption("1 year", 12, 0));
        options.add(new TermOption("2 years", 24, 0));
        return options;
    }

    private static Map<String, Byte> createOptionFlagsByLabel()
    {
        // LinkedHashMap preserves insertion order, so the option list order is deterministic
        Map<String, Byte> map = new LinkedHashMap<>();
        map.put(Licence.OPTION_SAME_TYPE_LABEL,   Licence.FLAG_SAME_TYPE);
        map.put(Licence.OPTION_SAME_SERVER_LABEL, Licence.FLAG_SAME_SERVER);
        map.put(Licence.OPTION_DB_SOURCE_LABEL,   Licence.FLAG_DB_SOURCE);
        return map;
    }
}
