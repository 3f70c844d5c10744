/*
 * Holds one continuous reading: an id, an integer value, and a label and a unit string id chosen
 * from the id, with the two temperature ids shifted by -40 at construction. copy lets a held
 * instance take on a newer reading and reports whether any field differed, both as its result and
 * through the inherited flag.
 */
package com.solbevio.android.hermes.diagnostics.structs;

import com.solbevio.android.R;
import com.solbevio.android.hermes.resources.ArrayUtils;

public class Continuous extends DiagStruct
{
    private int mValue = 0;
    private int mStringId = -1;
    private int mUnitStringId = -1;
    private DiagCommand.Continuous mId = null;

    public Continuous(DiagCommand.Continuous continuousId, int rawValue)
    {
        mId = continuousId;
        mValue = rawValue;

        // Switching on a null enum throws NullPointerException, so a null id, as from a byte that
        // fromValue cannot map, takes the else branch: both string ids stay -1 and the raw value
        // is kept.
        if (null != mId) {
            switch (mId) {
                case RUNNING_TIME:
                    mStringId = R.string.diagnostics_running_time;
                    mUnitStringId = R.string.diagnostics_sec;
                    break;
                case TEMP_SENSOR:
                    mStringId = R.string.diagnostics_temp_sensor;
                    mUnitStringId = R.string.diagnostics_celcius;
                    // Temperatures are stored offset by -40, so a raw 65 becomes 25 and a raw 0
                    // becomes -40.
                    mValue -= 40;
                    break;
                case BATT_VOLTAGE:
                    mStringId = R.string.diagnostics_batt_voltage;
                    mUnitStringId = R.string.diagnostics_voltage;
                    break;
                case RELAY_TEMP:
                    mStringId = R.string.diagnostics_relay_temp;
                    mUnitStringId = R.string.diagnostics_celcius;
                    mValue -= 40;
                    break;
                case TACH:
                    mStringId = R.string.diagnostics_tach;
                    mUnitStringId = R.string.diagnostics_rpm;
                    break;
                case VSS:
                    mStringId = R.string.diagnostics_vss;
                    mUnitStringId = R.string.diagnostics_kmph;
                    break;
                case ODO:
                    mStringId = R.string.diagnostics_odo;
                    mUnitStringId = R.string.diagnostics_km;
                    break;
                case TACH_LEARNED:
                    mStringId = R.string.diagnostics_tach_learned;
                    mUnitStringId = R.string.diagnostics_rpm;
                    break;
                default:
                    mStringId = -1;
                    mUnitStringId = -1;
                    break;
            }
        } else {
            mStringId = -1;
            mUnitStringId = -1;
        }
    }

    public Continuous(byte continuousId, byte[] payloadBytes)
    {
        // The id byte may be the command id or its response id, because fromValue adds 0x80 to a
        // negative byte.
        this(DiagCommand.Continuous.fromValue(continuousId), ArrayUtils.bytes2Int(payloadBytes));
    }

    public Continuous(byte continuousId)
    {
        this(DiagCommand.Continuous.fromValue(continuousId));
    }

    public Continuous(DiagCommand.Continuous continuousId)
    {
        // Builds a reading with value 0; for a temperature id this stores -40 after the offset.
        this(continuousId, 0);
    }

    @Override
    public boolean copy(DiagStruct other)
    {
        // DiagStruct.copy returns false, so the result rests on the comparison below; if other is
        // not a Continuous, nothing is copied and the flag is cleared.
        boolean hasChanged = super.copy(other);

        if (other instanceof Continuous) {
            final Continuous cont = (Continuous)other;

            if (!hasChanged
                    && mValue == cont.mValue
                    && mStringId == cont.mStringId
                    && mUnitStringId == cont.mUnitStringId
                    && mId == cont.mId) {

                hasChanged = false;
            } else {
                hasChanged = true;
            }

            // getValue already carries the temperature offset, so copying it does not subtract 40
            // a second time.
            mValue = cont.getValue();
            mStringId = cont.getStringId();
            mUnitStringId = cont.getUnitStringId();
            mId = cont.getId();
        }

        setHasChanged(hasChanged);

        return hasChanged;
    }

    public int getStringId()
    {
        return mStringId;
    }

    public int getUnitStringId()
    {
        return mUnitStringId;
    }

    public int getValue()
    {
        return mValue;
    }

    public DiagCommand.Continuous getId()
    {
        return mId;
    }

    /**
     * Equality uses the id alone, so an older and a newer reading of the same quantity are equal,
     * and two instances with null ids are equal too.
     */
    @Override
    public boolean equals(Object other)
    {
        return (other instanceof Continuous && mId == ((Continuous)other).getId());
    }
}
