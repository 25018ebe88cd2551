package ru.alrolor.bp.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it the IabResult (return code)
 * which originated the exception.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The result's message becomes the exception message; cause may be null.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (and therefore the response code) that was the underlying
     * cause of this exception. */
    public IabResult getResult() { return mResult; }
};
