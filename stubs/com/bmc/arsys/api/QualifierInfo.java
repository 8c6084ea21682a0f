/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * A parsed qualification (see {@link ARServerUser#parseQualification(String, String)}): an AND, OR or NOT of
 * qualifications, or a comparison ({@link RelationalOperationInfo}). The values in its operands may be replaced
 * before the qualification is passed back to the server in a query.
 */
public class QualifierInfo {

    /** Operations. */
    public static final int AR_COND_OP_NONE = 0;
    public static final int AR_COND_OP_AND = 1;
    public static final int AR_COND_OP_OR = 2;
    public static final int AR_COND_OP_NOT = 3;
    public static final int AR_COND_OP_REL_OP = 4;

    private final int operation;

    private final QualifierInfo leftOperand;

    private final QualifierInfo rightOperand;

    private final RelationalOperationInfo relationalOperationInfo;

    private String text;

    public QualifierInfo() {
        this(AR_COND_OP_NONE, null, null, null);
    }

    public QualifierInfo(int operation, QualifierInfo leftOperand, QualifierInfo rightOperand) {
        this(operation, leftOperand, rightOperand, null);
    }

    public QualifierInfo(RelationalOperationInfo relationalOperationInfo) {
        this(AR_COND_OP_REL_OP, null, null, relationalOperationInfo);
    }

    private QualifierInfo(int operation, QualifierInfo leftOperand, QualifierInfo rightOperand,
            RelationalOperationInfo relationalOperationInfo) {
        this.operation = operation;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        this.relationalOperationInfo = relationalOperationInfo;
    }

    public int getOperation() {
        return operation;
    }

    public QualifierInfo getLeftOperand() {
        return leftOperand;
    }

    public QualifierInfo getRightOperand() {
        return rightOperand;
    }

    public RelationalOperationInfo getRelationalOperationInfo() {
        return relationalOperationInfo;
    }

    void setText(String text) {
        this.text = text;
    }

    /**
     * @return True if the entry of the form meets the qualification (an empty qualification matches every entry).
     */
    boolean matches(FormStore form, Entry entry, String user) throws ARException {
        switch (operation) {
            case AR_COND_OP_AND:
                return leftOperand.matches(form, entry, user) && rightOperand.matches(form, entry, user);
            case AR_COND_OP_OR:
                return leftOperand.matches(form, entry, user) || rightOperand.matches(form, entry, user);
            case AR_COND_OP_NOT:
                return !leftOperand.matches(form, entry, user);
            case AR_COND_OP_REL_OP:
                return relationalOperationInfo.matches(form, entry, user);
            default:
                return true;
        }
    }

    /**
     * @return The qualification as it was parsed.
     */
    @Override
    public String toString() {
        return (text == null) ? "" : text;
    }
}
