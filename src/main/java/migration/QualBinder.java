package migration;

import com.bmc.arsys.api.Value;

/**
 * Fills the value slots of a Remedy qualification template with the values of the current entry. ArServer parses a
 * lookup qualification once; each value taken from the current entry (or a temporary variable) becomes a
 * {@link ValueSlot} in its QualifierInfo, and the template's EvaluatedValue for it holds that slot.
 */
public final class QualBinder {

    /**
     * A value operand of a parsed qualification, set per entry.
     */
    public static class ValueSlot {

        private Value value = null;

        /**
         * @return the value bound for the current entry, or null if none is bound yet
         */
        public Value getValue() {
            return value;
        }
    }

    private QualBinder() {
    }

    /**
     * Writes the entry's value into the slot the template value points at.
     */
    public static void bindValue(MigrationServer.EvaluatedValue qualComponent, Value value) {
        ((ValueSlot) qualComponent.value).value = value;
    }
}
