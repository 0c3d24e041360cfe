/*
 * Stand-in for the treasury base module's application list.
 */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC, TDA;

    public String getId() {
        return name().toLowerCase();
    }
}
