/*
 * Two signature kinds, each with a numeric id, plus a lookup from an id back to its kind.
 */
package cz.obvator.sdk.enums;

/**
 *
 * Class for solving types biometric & digital signature.
 *
 */
public enum SignType {
    BIOMETRIC(1), DIGITAL(2);

    private int id;

    SignType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setRoleId(int id) {
        this.id = id;
    }

    /**
     * Matches the fixed literals 1 and 2. getTypeById(2) gives DIGITAL, while any other value,
     * such as 0 or 3, gives null.
     */
    public static SignType getTypeById(int id) {
        switch (id) {
            case 1:
                return BIOMETRIC;
            case 2:
                return DIGITAL;
            default:
                return null;
        }
    }
}
