/*
 * Maps each abnormal vehicle-status code to a named constant and back, through a map filled once
 * when the enum class loads.
 */
package com.belmevex.vn.utils;

import java.util.HashMap;
import java.util.Map;

public enum AbnormalCarStatusType  {
    None(0),
    OverSpeed(1),
    Idling(2), // Stalled
    AbnormalTemperature(3),
    Fence(4),
    UnusualStay(5),
    DrivingTime(6),
    UseCarTime(7),
    Tire(8),
    TireMaintenance(9),
    FuelPour(10),
    FuelWithdraw(11),
    ContinuousDrivingTime(12),
    DayDrivingTime(13),
    SpecialFenceArea(14),
    LostSignalCamera(15),
    LostTemperature(16);


    private int value;

    private static final Map<Integer, AbnormalCarStatusType> lookup = new HashMap<Integer, AbnormalCarStatusType>();
    static {
        // Built from values(), so adding a constant with its number is enough to make get find it.
        for (AbnormalCarStatusType s : AbnormalCarStatusType.values())
            lookup.put(s.getValue(), s);
    }

    private AbnormalCarStatusType(int value){
        this.value = value;
    }

    public int getValue() { return value; }

    /**
     * For example, get(5) gives UnusualStay, while a number with no constant, such as 17, gives
     * null.
     */
    public static AbnormalCarStatusType get(int value) {
        return lookup.get(value);
    }

}
