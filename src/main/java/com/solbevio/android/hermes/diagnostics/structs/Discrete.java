/*
 * Decodes one discrete input's status byte into flags, a source, a three-state value and a label
 * string id, and lets a held instance absorb a newer reading through copy, which reports whether
 * anything changed. The constructor reads the flag and source bits, picks the state type and label
 * by id, and applies the state bit last. The byte constructors map wire ids through
 * DiagCommand.Discrete.fromValue.
 */
package com.solbevio.android.hermes.diagnostics.structs;

import com.solbevio.android.R;
import com.solbevio.android.hermes.diagnostics.status.OnOff;
import com.solbevio.android.hermes.diagnostics.status.OpenClosed;
import com.solbevio.android.hermes.diagnostics.status.Source;
import com.solbevio.android.hermes.diagnostics.status.YesNo;

public class Discrete extends DiagStruct
{
    // Bit indices and masks
    private static final int STATE_OFFSET = 0;
    /**
     * Status byte layout as read below: bit 0 is the on/off state, bit 1 triggered, bits 3 and 4
     * the source, bit 5 real, bit 6 new and bit 7 on-change.
     */
    private static final int IS_TRIGGERED_MASK = 0x02;
    private static final int SOURCE_OFFSET = 3;
    private static final int SOURCE_MASK = 0x18;
    private static final int STATE_MASK = 0x01;
    private static final int IS_REAL_MASK = 0x20;
    private static final int IS_NEW_MASK = 0x40;
    private static final int IS_ON_CHANGE_MASK = 0x80;

    private boolean mIsOnChange = false;
    private boolean mIsNew = false;
    private boolean mIsReal = false;
    private boolean mIsTriggered = false;
    /**
     * The constructor always replaces this from the source bits.
     */
    private Source mSource = Source.UNKNOWN;
    /**
     * A plain OnOff unless the id switch picks OpenClosed or YesNo; it stays UNKNOWN until the
     * state bit is applied.
     */
    private OnOff mState = new OnOff();
    private DiagCommand.Discrete mId = null;
    private int mStringId = -1;

    public Discrete(DiagCommand.Discrete discreteId, byte statusByte)
    {
        mId = discreteId;

        // The byte is sign-extended to int before masking, which does no harm because each mask
        // keeps only its own bit: (byte)0x80 & 0x80 is 0x80, so the test is true.
        mIsOnChange = (statusByte & IS_ON_CHANGE_MASK) > 0;
        mIsNew = (statusByte & IS_NEW_MASK) > 0;
        mIsReal = (statusByte & IS_REAL_MASK) > 0;
        // Bits 3 and 4 give 0 to 3: 0x08 yields 1, DATA; 0x18 yields 3, which Source maps to
        // NOT_APPLICABLE; a zero byte yields ANALOG.
        mSource = Source.fromInt((statusByte & SOURCE_MASK) >> SOURCE_OFFSET);
        mIsTriggered = (statusByte & IS_TRIGGERED_MASK) > 0;

        // mId must not be null, because switching on a null enum throws NullPointerException; a
        // byte id that fromValue cannot map therefore makes the byte constructors throw.
        switch (mId) {
            case DOOR:
                // Door, trunk and hood show as open or closed, the activity ids below use YesNo,
                // and all other ids keep the plain on/off labels.
                mState = new OpenClosed();
                mStringId = R.string.diagnostics_door;
                break;
            case TRUNK:
                mState = new OpenClosed();
                mStringId = R.string.diagnostics_trunk;
                break;
            case HOOD:
                mState = new OpenClosed();
                mStringId = R.string.diagnostics_hood;
                break;
            case E_BRAKE:
                mStringId = R.string.diagnostics_e_brake;
                break;
            case BRAKE:
                mStringId = R.string.diagnostics_brake;
                break;
            case RS:
                mStringId = R.string.diagnostics_rs;
                break;
            case GWR:
                mStringId = R.string.diagnostics_gwr;
                break;
            case VALET:
                mStringId = R.string.diagnostics_valet;
                break;
            case PK_LIGHTS:
                mStringId = R.string.diagnostics_pk_lights;
                break;
            case STARTER_KILL:
                mStringId = R.string.diagnostics_starter_kill;
                break;
            case RS_START:
                mStringId = R.string.diagnostics_rs_start;
                break;
            case RS_IGN:
                mStringId = R.string.diagnostics_rs_ign;
                break;
            case RS_ACC:
                mStringId = R.string.diagnostics_rs_acc;
                break;
            case GLOW_PLUG:
                mStringId = R.string.diagnostics_glow_plug;
                break;
            case VSS_ACTIVITY:
                mState = new YesNo();
                mStringId = R.string.diagnostics_vss_activity;
                break;
            case TACH_OVER_LEARNED:
                mStringId = R.string.diagnostics_tach_over_learned;
                break;
            case TACH_ACTIVITY:
                mState = new YesNo();
                mStringId = R.string.diagnostics_tach_activity;
                break;
            case X_TRIGGER:
                mStringId = R.string.diagnostics_x_trigger;
                break;
            case OEM_ALARM_ARMED:
                mStringId = R.string.diagnostics_oem_alarm_armed;
                break;
            case OEM_RS_START:
                mStringId = R.string.diagnostics_oem_rs_start;
                break;
            case OEM_UNLOCK:
                mStringId = R.string.diagnostics_oem_unlock;
                break;
            case OEM_LOCK:
                mStringId = R.string.diagnostics_oem_lock;
                break;
            case J1850_ACTIVITY:
                mState = new YesNo();
                mStringId = R.string.diagnostics_j1850_activity;
                break;
            case BEAN_ACTIVITY:
                mState = new YesNo();
                mStringId = R.string.diagnostics_bean_activity;
                break;
            case SWC_ACTIVITY:
                mState = new YesNo();
                mStringId = R.string.diagnostics_swc_activity;
                break;
            case CAN1_ACTIVITY:
                mState = new YesNo();
                mStringId = R.string.diagnostics_can1_activity;
                break;
            case CAN2_ACTIVITY:
                mState = new YesNo();
                mStringId = R.string.diagnostics_can2_activity;
                break;
            case AFTERMARKET_ALARM_ENABLED:
                mStringId = R.string.diagnostics_aftermarket_alarm_enabled;
                break;
            case WARN_TRIGGERED:
                mStringId = R.string.diagnostics_warn_triggered;
                break;
            case SHOCK_TRIGGERED:
                mStringId = R.string.diagnostics_shock_triggered;
                break;
            case ZONE2_ARMED:
                mStringId = R.string.diagnostics_zone2_armed;
                break;
            case ZONE2_TRIGGERED:
                mStringId = R.string.diagnostics_zone2_triggered;
                break;
            case CAR_FINDER:
                mStringId = R.string.diagnostics_car_finder;
                break;
            case PANIC:
                mStringId = R.string.diagnostics_panic;
                break;
            case SENSOR_IN:
                mStringId = R.string.diagnostics_sensor_in;
                break;
            case VEHICLE_START:
                mStringId = R.string.diagnostics_vehicle_start;
                break;
            case VEHICLE_IGN:
                mStringId = R.string.diagnostics_vehicle_ign;
                break;
            case VEHICLE_ACC:
                mStringId = R.string.diagnostics_vehicle_acc;
                break;
            case MANUAL_LOOP:
                mStringId = R.string.diagnostics_manual_loop;
                break;
            case FTCAN_ACTIVITY:
                mState = new YesNo();
                mStringId = R.string.diagnostics_ftcan_activity;
                break;
            case AFTERMARKET_LOCK:
                mStringId = R.string.diagnostics_aftermarket_lock;
                break;
            case AFTERMARKET_UNLOCK:
                mStringId = R.string.diagnostics_aftermarket_unlock;
                break;
            case AFTERMARKET_TRUNK:
                mStringId = R.string.diagnostics_aftermarket_trunk;
                break;
            case AFTERMARKET_AUX1:
                mStringId = R.string.diagnostics_aftermarket_aux1;
                break;
            case AFTERMARKET_AUX2:
                mStringId = R.string.diagnostics_aftermarket_aux2;
                break;
            case AFTERMARKET_AUX3:
                mStringId = R.string.diagnostics_aftermarket_aux3;
                break;
            case AFTERMARKET_AUX4:
                mStringId = R.string.diagnostics_aftermarket_aux4;
                break;
            case AFTERMARKET_AUX5:
                mStringId = R.string.diagnostics_aftermarket_aux5;
                break;
            case AFTERMARKET_START_STOP:
                mStringId = R.string.diagnostics_aftermarket_start_stop;
                break;
            case DOOR_LOCKED:
                mStringId = R.string.diagnostics_door_locked;
                break;
            case TACH_OVER_REV:
                mStringId = R.string.diagnostics_tach_over_rev;
                break;
            default:
                mStringId = -1;
                break;
        }

        // The state bit counts only when the real bit is set, and it must be applied after the
        // switch, which may have replaced mState with a fresh object. For example, 0x21 sets real
        // and state 1, so a DOOR reads open, while 0x01 leaves it unknown.
        if (mIsReal) {
            // The masked value is 0 or 1, always inside the range fromInt accepts; fromInt updates
            // and returns the same object.
            mState = mState.fromInt((statusByte & STATE_MASK) >> STATE_OFFSET);
        }
    }

    public Discrete(byte discreteId, byte statusByte)
    {
        // Accepts a command id or its response id, because fromValue adds 0x80 to a negative byte,
        // so (byte)0x80 and 0x00 both give DOOR.
        this(DiagCommand.Discrete.fromValue(discreteId), statusByte);
    }

    public Discrete(byte discreteId)
    {
        this(DiagCommand.Discrete.fromValue(discreteId));
    }

    public Discrete(DiagCommand.Discrete discreteId)
    {
        // A zero status clears every flag, sets the source to ANALOG and leaves the state unknown,
        // because the real bit is clear.
        this(discreteId, (byte) 0);
    }

    @Override
    public boolean copy(DiagStruct other)
    {
        // DiagStruct.copy returns false, so the outcome rests on the comparison; a non-Discrete
        // argument copies nothing and clears the flag.
        boolean hasChanged = super.copy(other);

        if (other instanceof Discrete) {
            final Discrete disc = (Discrete)other;

            // Compares before overwriting. The incoming triggered flag must be false rather than
            // merely equal, so every triggered report counts as a change. Sources compare by
            // identity, which holds because Source.fromInt hands out shared constants, and states
            // compare by value through OnOff.equals, which ignores the subclass.
            if (!hasChanged
                    && mIsOnChange == disc.mIsOnChange
                    && mIsNew == disc.mIsNew
                    && mIsReal == disc.mIsReal
                    && disc.mIsTriggered == false
                    && mSource == disc.mSource
                    && mState.equals(disc.mState)
                    && mId == disc.mId
                    && mStringId == disc.mStringId) {
                hasChanged = false;
            } else {
                hasChanged = true;
            }

            mIsOnChange = disc.mIsOnChange;
            mIsNew = disc.mIsNew;
            mIsReal = disc.mIsReal;
            mIsTriggered = disc.mIsTriggered;
            mSource = disc.mSource;
            // Takes the other's OnOff object itself, so after the copy both instances refer to one
            // state object.
            mState = disc.mState;
            mId = disc.mId;
            mStringId = disc.mStringId;
        }

        // Stored for hasChanged() callers as well as returned.
        setHasChanged(hasChanged);

        return hasChanged;
    }

    /**
     * Bit 7 of the status byte.
     */
    public boolean isOnChange()
    {
        return mIsOnChange;
    }

    /**
     * Bit 6 of the status byte.
     */
    public boolean isNew()
    {
        return mIsNew;
    }

    /**
     * Bit 5 of the status byte; when it was clear at construction, getState() reports unknown.
     */
    public boolean isReal()
    {
        return mIsReal;
    }

    /**
     * Bit 1 of the status byte.
     */
    public boolean isTriggered()
    {
        return mIsTriggered;
    }

    public Source getSource()
    {
        return mSource;
    }

    /**
     * Returns the held object itself, and its subclass decides the label.
     */
    public OnOff getState()
    {
        return mState;
    }

    public DiagCommand.Discrete getId()
    {
        return mId;
    }

    public int getStringId()
    {
        return mStringId;
    }

    /**
     * Equality uses the id alone, so readings of one input with different status bytes are equal.
     */
    @Override
    public boolean equals(Object other)
    {
        return (other instanceof Discrete && mId == ((Discrete) other).getId());
    }
}
