package quararix;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The unchecked exception of the framework: an error code with its message, an optional detail
 * and an optional cause.
 */
public class QuararixException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final IErrorCode errorCode;
    /**
     * Not final, since setDetail fills it in after the exception is built.
     */
    private String detail;

    public QuararixException(IErrorCode errorCode) {
        this(errorCode, null);
    }

    public QuararixException(IErrorCode errorCode, Throwable cause) {
        // The message is the code's message; a null errorCode throws NullPointerException here.
        super(errorCode.getMsg(), cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns this, so the detail can be added where the exception is thrown.
     */
    public QuararixException setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public IErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return errorCode.getMsg();
    }

    public String getDetail() {
        return detail;
    }

    /** The stack trace, causes included, as text. */
    public String getStackTraceInfo() {
        StringWriter writer = new StringWriter();
        // printStackTrace also prints each cause in the chain.
        printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
