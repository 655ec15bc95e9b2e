/*
 * Maps each listed HTTP status number to its reason phrase. toString joins the two, for example
 * "404 Not Found". getStatusCode turns a number back into a constant by scanning values(). getFile
 * returns null for every constant.
 */
package elmelio.mws;

import java.io.File;

/**
 * The standard HTTP status codes. toString gives the text after "HTTP/1.1 " in the status line.
 */
public enum StatusCodes {
    Continue(100, "Continue"),
    SwitchingProtocols(101, "Switching Protocols"),
    Processing(102, "Processing"),
    EarlyHints(103, "Early Hints"),
    OK(200, "OK"),
    Created(201, "Created"),
    Accepted(202, "Accepted"),
    NonAuthoritativeInformation(203, "Non-Authoritative Information"),
    NoContent(204, "No Content"),
    ResetContent(205, "Reset Content"),
    PartialContent(206, "Partial Content"),
    MultiStatus(207, "Multi-Status"),
    AlreadyReported(208, "Already Reported"),
    IMUsed(226, "IM Used"),
    MultipleChoices(300, "Multiple Choices"),
    MovedPermanently(301, "Moved Permanently"),
    Found(302, "Found"),
    SeeOther(303, "See Other"),
    NotModified(304, "Not Modified"),
    UseProxy(305, "Use Proxy"),
    TemporaryRedirect(307, "Temporary Redirect"),
    PermanentRedirect(308, "Permanent Redirect"),
    BadRequest(400, "Bad Request"),
    Unauthorized(401, "Unauthorized"),
    PaymentRequired(402, "Payment Required"),
    Forbidden(403, "Forbidden"),
    NotFound(404, "Not Found"),
    MethodNotAllowed(405, "Method Not Allowed"),
    NotAcceptable(406, "Not Acceptable"),
    ProxyAuthenticationRequired(407, "Proxy Authentication Required"),
    RequestTimeout(408, "Request Timeout"),
    Conflict(409, "Conflict"),
    Gone(410, "Gone"),
    LengthRequired(411, "Length Required"),
    PreconditionFailed(412, "Precondition Failed"),
    ContentTooLarge(413, "Content Too Large"),
    URITooLong(414, "URI Too Long"),
    UnsupportedMediaType(415, "Unsupported Media Type"),
    RangeNotSatisfiable(416, "Range Not Satisfiable"),
    ExpectationFailed(417, "Expectation Failed"),
    MisdirectedRequest(421, "Misdirected Request"),
    UnprocessableContent(422, "Unprocessable Content"),
    Locked(423, "Locked"),
    FailedDependency(424, "Failed Dependency"),
    TooEarly(425, "Too Early"),
    UpgradeRequired(426, "Upgrade Required"),
    PreconditionRequired(428, "Precondition Required"),
    TooManyRequests(429, "Too Many Requests"),
    RequestHeaderFieldsTooLarge(431, "Request Header Fields Too Large"),
    UnavailableForLegalReasons(451, "Unavailable For Legal Reasons"),
    InternalServerError(500, "Internal Server Error"),
    NotImplemented(501, "Not Implemented"),
    BadGateway(502, "Bad Gateway"),
    ServiceUnavailable(503, "Service Unavailable"),
    GatewayTimeout(504, "Gateway Timeout"),
    HTTPVersionNotSupported(505, "HTTP Version Not Supported"),
    VariantAlsoNegotiates(506, "Variant Also Negotiates"),
    InsufficientStorage(507, "Insufficient Storage"),
    LoopDetected(508, "Loop Detected"),
    NotExtended(510, "Not Extended"),
    NetworkAuthenticationRequired(511, "Network Authentication Required");

    /**
     * Each constant has a distinct code, so the first match in getStatusCode is the only match.
     */
    private final int code;
    /**
     * Reason phrase that toString appends after a single space.
     */
    private final String reason;

    private StatusCodes(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    // No status has a page of its own, so Response writes its default page.
    public File getFile() {
        return null;
    }

    /**
     * The enum constant's own name never appears in the output: NotFound gives "404 Not Found",
     * not "NotFound".
     */
    public String toString() {
        return code + " " + reason;
    }

    // Null for a code that is not listed.
    public static StatusCodes getStatusCode(int code) {
        // values() builds a new array on every call, and the scan is linear over the 61 constants.
        for (StatusCodes status : values()) {
            if (status.code == code)
                return status;
        }
        // An unlisted number such as 418 or 209 falls through to here, so the caller has to check
        // for null before it uses getCode or toString.
        return null;
    }
}
