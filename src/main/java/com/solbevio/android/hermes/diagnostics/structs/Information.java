/*
 * Holds one diagnostic information item identified by its DiagCommand.Info kind; the byte
 * constructors map a raw id through fromValue, and the kind sits in a protected field that
 * subclasses such as SupportedCommand read.
 */
package com.solbevio.android.hermes.diagnostics.structs;

public class Information extends DiagStruct
{
    protected DiagCommand.Info mId  = null;

    public Information(DiagCommand.Info id)
    {
        mId = id;
    }

    public Information(DiagCommand.Info id, byte[] data)
    {
        mId = id;
        switch (mId)
        {
            case SUPPORTED_COMMANDS:
                break;

            default:
                break;
        }
    }

    public Information(byte id)
    {
        this(DiagCommand.Info.fromValue(id));
    }

    public Information(byte id, byte[] data)
    {
        this(DiagCommand.Info.fromValue(id), data);
    }

    public DiagCommand.Info getId()
    {
        return mId;
    }
}
