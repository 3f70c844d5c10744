package com.solbevio.android.hermes.diagnostics.structs;

public abstract class DiagStruct
{
    /**
     * Result of the most recent copy; subclasses set it there.
     */
    protected boolean mHasChanged = false;

    public boolean hasChanged() { return mHasChanged; }
    public void setHasChanged(boolean hasChanged) { mHasChanged = hasChanged; }

    // Base implementation reports no change; subclasses compare their own fields
    public boolean copy(DiagStruct other) {
        return false;
    }
}
