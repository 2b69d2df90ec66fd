package quararix;

/**
 * An error code that QuararixException carries; the enums of error codes implement it.
 */
public interface IErrorCode {
    /**
     * An enum's own name() fulfils this, so implementing enums never write it.
     */
    String name();

    /** The message of this error code. */
    String getMsg();
}
