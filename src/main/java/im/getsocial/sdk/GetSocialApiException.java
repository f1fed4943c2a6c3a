package im.getsocial.sdk;

/**
 * An error the API reported, with its code; -1 marks a local or parse failure.
 */
public class GetSocialApiException extends Exception {
    private final int errorCode;

    public GetSocialApiException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
