package com.norneVio;

/**
 * One ad request of the framework; the agent reports what became of it through the status calls.
 */
public class ADParam {
    /**
     * Holds only the latest report. No transition is checked, so any setter may follow any other.
     */
    public enum Status { NONE, LOAD_SUCCESS, LOAD_FAIL, OPEN_SUCCESS, OPEN_FAIL, CLOSED }

    private final int mId;
    private final String mType;
    private final String mCode;
    private Status mStatus = Status.NONE;
    /**
     * Kept apart from the status and never cleared once set.
     */
    private boolean mClicked = false;

    /**
     * @param type "splash", "plaque", "banner" or "video"
     * @param code the placement id
     */
    public ADParam(int id, String type, String code) {
        mId = id;
        mType = type;
        mCode = code;
    }

    public int getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getCode() {
        return mCode;
    }

    public Status getStatus() {
        return mStatus;
    }

    public boolean isClicked() {
        return mClicked;
    }

    public void setStatusLoadSuccess() {
        mStatus = Status.LOAD_SUCCESS;
    }

    public void setStatusLoadFail() {
        mStatus = Status.LOAD_FAIL;
    }

    public void openSuccess() {
        mStatus = Status.OPEN_SUCCESS;
    }

    public void openFail() {
        mStatus = Status.OPEN_FAIL;
    }

    public void setStatusClosed() {
        mStatus = Status.CLOSED;
    }

    /**
     * Leaves the status as it is, so a clicked banner stays OPEN_SUCCESS.
     */
    public void onClicked() {
        mClicked = true;
    }
}
