/*
 * Decodes one diagnostic error log reply into display data. The log kind picks a title string
 * resource, and each data byte is looked up in that kind's own table of codes to build a
 * LogMessage pairing the raw code with a message string resource. Codes with no entry are dropped,
 * so the message list may be shorter than the data. copy merges another ErrorLog into this one and
 * reports through setHasChanged whether anything differed, while equals treats two logs as equal
 * when their kinds match, whatever their messages.
 */
package com.solbevio.android.hermes.diagnostics.structs;

import com.solbevio.android.R;
import com.solbevio.android.hermes.diagnostics.status.LogMessage;

import java.util.ArrayList;
import java.util.List;

public class ErrorLog extends DiagStruct
{
    /**
     * Title string resource for the log kind; -1 when the kind has no title, and also for logs
     * built without data.
     */
    private int                     mStringId                   = -1;
    /**
     * Log kind; every lookup table below is chosen by this value.
     */
    private DiagCommand.ErrorLogs   mId                         = null;
    /**
     * Decoded entries in the order their bytes arrived; stays empty for the id-only constructors.
     */
    private List<LogMessage>        mMessages                   = new ArrayList<>();

    /**
     * Builds an empty entry for a log kind, with no title (-1) and no messages, which copy can
     * fill later.
     */
    public ErrorLog(DiagCommand.ErrorLogs id)
    {
        mId         = id;
    }

    /**
     * Same as the enum constructor, with the raw id byte mapped through
     * DiagCommand.ErrorLogs.fromValue.
     */
    public ErrorLog(byte id)
    {
        this(DiagCommand.ErrorLogs.fromValue(id));
    }

    /**
     * id and data must not be null, since a switch on a null enum and a for-each over a null array
     * both throw NullPointerException.
     */
    public ErrorLog(DiagCommand.ErrorLogs id, byte[] data)
    {
        mId = id;
        int s;
        // Only these five kinds get a title; any other kind leaves -1 in mStringId.
        switch (mId)
        {
            case LAST_RS_ERRORS:                s = R.string.diagnostics_rs_errors;             break;
            case LAST_ALARM_SOURCES:            s = R.string.diagnostics_alarm_sources;         break;
            case LAST_VALET_SOURCE_ON_OFF:      s = R.string.diagnostics_valet_source_on_off;   break;
            case LAST_BYPASS_ERRORS:            s = R.string.diagnostics_bypass_errors;         break;
            case LAST_LEARN_ERRORS:             s = R.string.diagnostics_learn_errors;          break;

            default:
                s = -1;
                break;
        }

        mStringId   = s;
        // Each byte is an error code; unknown codes are skipped
        for (byte b : data)
        {
            // -1 means no message was found; it stays whenever the kind has no table or the code
            // is missing from the kind's table.
            int m = -1;
            // The same byte means different things per kind: 0x02 maps to
            // R.string.rs_error_key_in_ignition under LAST_RS_ERRORS but to
            // R.string.alarm_source_door under LAST_ALARM_SOURCES.
            switch (mId)
            {
                case LAST_RS_ERRORS:
                    // Java bytes are signed, so a code of 0x80 or above arrives as a negative
                    // value, matches no case and is skipped; the same holds for every table below.
                    switch (b)
                    {
                        // Code 0x00 has an entry here, so a zero byte still adds a message; this
                        // table covers 0x00 to 0x22 with no gaps.
                        case 0x00:  m = R.string.rs_error_none;                             break;
                        case 0x01:  m = R.string.rs_error_no_tach;                          break;
                        case 0x02:  m = R.string.rs_error_key_in_ignition;                  break;
                        case 0x03:  m = R.string.rs_error_door_open;                        break;
                        case 0x04:  m = R.string.rs_error_trunk_open;                       break;
                        case 0x05:  m = R.string.rs_error_brake;                            break;
                        case 0x06:  m = R.string.rs_error_hood_open;                        break;
                        case 0x07:  m = R.string.rs_error_reservation_canceled;             break;
                        case 0x08:  m = R.string.rs_error_tach_timeout;                     break;
                        case 0x09:  m = R.string.rs_error_das_event;                        break;
                        case 0x0A:  m = R.string.rs_error_valet;                            break;
                        case 0x0B:  m = R.string.rs_error_shutdown_tach_lost;               break;
                        case 0x0C:  m = R.string.rs_error_shutdown_ebrake_lost;             break;
                        case 0x0D:  m = R.string.rs_error_shutdown_brake;                   break;
                        case 0x0E:  m = R.string.rs_error_shutdown_hood_open;               break;
                        case 0x0F:  m = R.string.rs_error_shutdown_tach_over_rev;           break;
                        case 0x10:  m = R.string.rs_error_shutdown_glow_plug_timeout;       break;
                        case 0x11:  m = R.string.rs_error_shutdown_vehicle_moving;          break;
                        case 0x12:  m = R.string.rs_error_shutdown_check_engine_lamp_on;    break;
                        case 0x13:  m = R.string.rs_error_shutdown_low_fuel;                break;
                        case 0x14:  m = R.string.rs_error_shutdown_can_failure;             break;
                        case 0x15:  m = R.string.rs_error_rs_not_synch;                     break;
                        case 0x16:  m = R.string.rs_error_shutdown_door_open;               break;
                        case 0x17:  m = R.string.rs_error_shutdown_remote_stop;             break;
                        case 0x18:  m = R.string.rs_error_shutdown_running_time;            break;
                        case 0x19:  m = R.string.rs_error_bypass_not_learned;               break;
                        case 0x1A:  m = R.string.rs_error_immo;                             break;
                        case 0x1B:  m = R.string.rs_error_disabled;                         break;
                        case 0x1C:  m = R.string.rs_error_shutdown_takeover_not_allowed;    break;
                        case 0x1D:  m = R.string.rs_error_board_overheat;                   break;
                        case 0x1E:  m = R.string.rs_error_shutdown_board_overheat;          break;
                        case 0x1F:  m = R.string.rs_error_no_idle_mode;                     break;
                        case 0x20:  m = R.string.rs_error_shutdown_vehicle_comm;            break;
                        case 0x21:  m = R.string.rs_error_shutdown_bypass;                  break;
                        case 0x22:  m = R.string.rs_error_shutdown_reservation_done;        break;

                        default:
                            break;
                    }
                    break;

                case LAST_ALARM_SOURCES:
                    switch (b)
                    {
                        // Codes 0x00 to 0x0A; for example data {0x03, 0x40} under this kind yields
                        // one message (0x03, alarm_source_trunk) and drops 0x40.
                        case 0x00:  m = R.string.alarm_source_not_applicable;   break;
                        case 0x01:  m = R.string.alarm_source_shock;            break;
                        case 0x02:  m = R.string.alarm_source_door;             break;
                        case 0x03:  m = R.string.alarm_source_trunk;            break;
                        case 0x04:  m = R.string.alarm_source_hood;             break;
                        case 0x05:  m = R.string.alarm_source_input;            break;
                        case 0x06:  m = R.string.alarm_source_brake;            break;
                        case 0x07:  m = R.string.alarm_source_ignition;         break;
                        case 0x08:  m = R.string.alarm_source_motion;           break;
                        case 0x09:  m = R.string.alarm_source_tilt;             break;
                        case 0x0A:  m = R.string.alarm_source_warn_away;        break;

                        default:
                            break;
                    }
                    break;

                case LAST_VALET_SOURCE_ON_OFF:
                    switch (b)
                    {
                        // Codes 0x00 to 0x05 only; 0x06 and above are dropped.
                        case 0x00:  m = R.string.valet_source_not_applicable;   break;
                        case 0x01:  m = R.string.valet_source_remote;           break;
                        case 0x02:  m = R.string.valet_source_telematics;       break;
                        case 0x03:  m = R.string.valet_source_5x_ignition;      break;
                        case 0x04:  m = R.string.valet_source_2x_ignition_3x_brake;break;
                        case 0x05:  m = R.string.valet_source_antenna;          break;

                        default:
                            break;
                    }
                    break;

                case LAST_BYPASS_ERRORS:
                    switch (b)
                    {
                        // Codes 0x00 to 0x11; here 0x00 maps to an error string of its own like
                        // the others.
                        case 0x00:  m = R.string.bypass_error_starter_on_when_gwr_off;   break;
                        case 0x01:  m = R.string.bypass_error_key_sn_message;            break;
                        case 0x02:  m = R.string.bypass_error_check_ignition_input;      break;
                        case 0x03:  m = R.string.bypass_error_idle_mode_not_allowed;     break;
                        case 0x04:  m = R.string.bypass_error_same_start_wire;           break;
                        case 0x05:  m = R.string.bypass_error_bad_car;                   break;
                        case 0x06:  m = R.string.bypass_error_brake_or_door_open;        break;
                        case 0x07:  m = R.string.bypass_error_no_new_key_request;        break;
                        case 0x08:  m = R.string.bypass_error_init_frame_but_no_question;   break;
                        case 0x09:  m = R.string.bypass_error_no_question;               break;
                        case 0x0A:  m = R.string.bypass_error_bad_frame;                 break;
                        case 0x0B:  m = R.string.bypass_error_data_collision;            break;
                        case 0x0C:  m = R.string.bypass_error_unknown_frame;             break;
                        case 0x0D:  m = R.string.bypass_error_no_data;                   break;
                        case 0x0E:  m = R.string.bypass_error_no_data_oem;               break;
                        case 0x0F:  m = R.string.bypass_error_no_init_frame;             break;
                        case 0x10:  m = R.string.bypass_error_factory_key_too_close;     break;
                        case 0x11:  m = R.string.bypass_error_wires_reserved;            break;

                        default:
                            break;
                    }
                    break;

                case LAST_LEARN_ERRORS:
                    switch (b)
                    {
                        // Codes 0x00 to 0x17; anything above 0x17 is dropped.
                        case 0x00:  m = R.string.learn_error_no_can1;                       break;
                        case 0x01:  m = R.string.learn_error_no_can2;                       break;
                        case 0x02:  m = R.string.learn_error_no_swc;                        break;
                        case 0x03:  m = R.string.learn_error_no_j1850;                      break;
                        case 0x04:  m = R.string.learn_error_no_immo;                       break;
                        case 0x05:  m = R.string.learn_error_passlock;                      break;
                        case 0x06:  m = R.string.learn_error_no_tharness;                   break;
                        case 0x07:  m = R.string.learn_error_no_push;                       break;
                        case 0x08:  m = R.string.learn_error_no_brake;                      break;
                        case 0x09:  m = R.string.learn_error_no_bean;                       break;
                        case 0x0A:  m = R.string.learn_error_bad_cut_on_immo;               break;
                        case 0x0B:  m = R.string.learn_error_no_keysense;                   break;
                        case 0x0C:  m = R.string.learn_error_no_blade;                      break;
                        case 0x0D:  m = R.string.learn_error_no_vin;                        break;
                        case 0x0E:  m = R.string.learn_error_unknown_vin;                   break;
                        case 0x0F:  m = R.string.learn_error_incomplete_vin;                break;
                        case 0x10:  m = R.string.learn_error_invalid_klon_data;             break;
                        case 0x11:  m = R.string.learn_error_no_klon_data;                  break;
                        case 0x12:  m = R.string.learn_error_klon_validation_failed;        break;
                        case 0x13:  m = R.string.learn_error_klon_impossible;               break;
                        case 0x14:  m = R.string.learn_error_unknown;                       break;
                        case 0x15:  m = R.string.learn_error_keyless;                       break;
                        case 0x16:  m = R.string.learn_error_invalid_learn_sequence;        break;
                        case 0x17:  m = R.string.learn_error_update_required;               break;

                        default:
                            break;
                    }
                    break;

                // Kinds without a table keep m at -1, so every byte is dropped and the list stays
                // empty.
                default:
                    break;
            }

            // Only matched codes are stored; LogMessage keeps the raw byte alongside the string id
            // so the code itself stays available.
            if (m != -1)
            {
                mMessages.add(new LogMessage(b, m));
            }
        }
    }

    /**
     * Byte-id form of the decoding constructor; the enum returned by fromValue must be non-null
     * for the switches to run.
     */
    public ErrorLog(byte id, byte[] data)
    {
        this(DiagCommand.ErrorLogs.fromValue(id), data);
    }

    /**
     * Takes on the other log's title, kind and messages, and returns true when the base-class copy
     * reported a change or any of those three differed. The comparison runs before the
     * assignments, so it sees this log's old values. When other is not an ErrorLog these fields
     * are left as they are and only the base-class result is used.
     */
    @Override
    public boolean copy(DiagStruct other)
    {
        boolean changed = super.copy(other);
        if (other instanceof ErrorLog)
        {
            ErrorLog log    = (ErrorLog) other;
            // Messages are compared with List.equals, element by element in order, so the same
            // codes in a different order count as a change.
            changed         = changed || mStringId != log.mStringId || mId != log.mId || !mMessages.equals(log.mMessages);

            mStringId       = log.mStringId;
            mId             = log.mId;
            // A new ArrayList is made so later adds or removes on either log's list do not affect
            // the other; the LogMessage objects themselves are shared.
            mMessages       = new ArrayList<> (log.mMessages);
        }

        // Called on every path, so a copy that found no difference passes false.
        setHasChanged(changed);
        return changed;
    }

    public int getStringId()
    {
        return mStringId;
    }

    public DiagCommand.ErrorLogs getId()
    {
        return mId;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show up in this log.
     */
    public List<LogMessage> getMessages()
    {
        return mMessages;
    }

    /**
     * Equality looks only at the log kind, so copy compares mMessages separately.
     * SupportedCommand.filter removes by equals, so for ErrorLog entries it removes the first
     * entry of the same kind.
     */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof ErrorLog && mId == ((ErrorLog) other).getId ();
    }
}
