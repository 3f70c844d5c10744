/*
 * Describes one diagnostic test action, mapping its DiagCommand.Test kind to a label string
 * resource and marking the kinds that act as on/off toggles. The on state starts false and changes
 * only through setIsOn; the constructor reads no device data.
 */
package com.solbevio.android.hermes.diagnostics.structs;

import com.solbevio.android.R;

public class Test extends DiagStruct
{
    /**
     * -1 when the kind is not listed in the constructor's switch.
     */
    private int                 mStringId   = -1;
    private DiagCommand.Test    mId         = null;
    /**
     * Current on/off state; starts false for every kind and is written only by setIsOn.
     */
    private boolean             mIsOn       = false;
    /**
     * True only for PANIC, PARKING_LIGHTS, DEFROST, HEATED_SEATS, COOLED_SEATS and VALET; every
     * other kind leaves it false.
     */
    private boolean             mIsToggle   = false;

    /**
     * id must not be null, since switching on a null enum throws NullPointerException. One pass
     * over the switch fills both the label and the toggle flag.
     */
    public Test(DiagCommand.Test id)
    {
        mId         = id;

        int s;
        switch (mId)
        {
            case START:                 s = R.string.diagnostics_start;                 break;
            case STOP:                  s = R.string.diagnostics_stop;                  break;

            case ARM:                   s = R.string.diagnostics_arm;                   break;
            case DISARM:                s = R.string.diagnostics_disarm;                break;
            case LOCK:                  s = R.string.diagnostics_lock;                  break;
            case UNLOCK_DRIVER_DOOR:    s = R.string.diagnostics_unlock_driver_door;    break;
            case UNLOCK_ALL:            s = R.string.diagnostics_unlock_all;            break;
            case TRUNK:                 s = R.string.diagnostics_trunk;                 break;
            // Toggle kinds set mIsToggle before the label, then leave the switch through the same
            // break as the others.
            case PANIC:
                mIsToggle = true;
                s = R.string.diagnostics_panic;
                break;

            case HORN:                  s = R.string.diagnostics_horn;                  break;
            case SIREN:                 s = R.string.diagnostics_siren;                 break;
            case CAR_FINDER:            s = R.string.diagnostics_car_finder;            break;
            case LEFT_SLIDING_DOOR:     s = R.string.diagnostics_left_sliding_door;     break;
            case RIGHT_SLIDING_DOOR:    s = R.string.diagnostics_right_sliding_door;    break;
            case PARKING_LIGHTS:
                mIsToggle = true;
                s = R.string.diagnostics_parking_lights;
                break;

            case RAP_SHUTDOWN:          s = R.string.diagnostics_rap_shutdown;          break;

            case DEFROST:
                mIsToggle = true;
                s = R.string.diagnostics_defrost;
                break;

            case IGNITION_CYCLE:        s = R.string.diagnostics_ignition_cycle;        break;
            case SILENT_LOCK:           s = R.string.diagnostics_silent_lock;           break;
            case SILENT_UNLOCK:         s = R.string.diagnostics_silent_unlock;         break;

            case AUX1:                  s = R.string.diagnostics_aux1;                  break;
            case AUX2:                  s = R.string.diagnostics_aux2;                  break;
            case AUX3:                  s = R.string.diagnostics_aux3;                  break;
            case AUX4:                  s = R.string.diagnostics_aux4;                  break;
            case AUX5:                  s = R.string.diagnostics_aux5;                  break;

            case POC1:                  s = R.string.diagnostics_poc1;                  break;
            case POC2:                  s = R.string.diagnostics_poc2;                  break;
            case POC3:                  s = R.string.diagnostics_poc3;                  break;
            case POC4:                  s = R.string.diagnostics_poc4;                  break;

            case HEATED_SEATS:
                mIsToggle = true;
                s = R.string.diagnostics_heated_seats;
                break;

            case COOLED_SEATS:
                mIsToggle = true;
                s = R.string.diagnostics_cooled_seats;
                break;

            case EPOC1:                 s = R.string.diagnostics_epoc1;                 break;
            case EPOC2:                 s = R.string.diagnostics_epoc2;                 break;
            case EPOC3:                 s = R.string.diagnostics_epoc3;                 break;
            case EPOC4:                 s = R.string.diagnostics_epoc4;                 break;
            case EPOC5:                 s = R.string.diagnostics_epoc5;                 break;

            case VALET:
                mIsToggle = true;
                s = R.string.diagnostics_valet;
                break;

            // Unlisted kinds get -1 and stay non-toggle, so getStringId then returns -1.
            default:
                s = -1;
                break;
        }

        mStringId   = s;
    }

    public int getStringId()
    {
        return mStringId;
    }

    public DiagCommand.Test getId()
    {
        return mId;
    }

    public boolean isOn ()
    {
        return mIsOn;
    }

    public boolean isToggle()
    {
        return mIsToggle;
    }

    /**
     * Accepts any value for any kind, toggle or not, because nothing here checks mIsToggle.
     */
    public void setIsOn (boolean isOn)
    {
        mIsOn = isOn;
    }
}
