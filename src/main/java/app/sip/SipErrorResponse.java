package app.sip;

import app.SipMessage;
import app.SipRequest;
import app.SipSession;

/**
 * The <code>SipErrorResponse</code> class represents the SIP error response.
 */
public class SipErrorResponse {

  /** The version UID for this class. */
  private static final long VERSION = 1L;

  // Defined error codes:
  
  /** No error. */
  public static final int NONE = 0;
  
  /** The Constant BAD_REQUEST. */
  public static final int BAD_REQUEST = 400;
  
  /** The Constant FORBIDDEN. */
  public static final int FORBIDDEN = 403;
  
  /** The Constant PAYLOAD_TOO_LARGE. */
  public static final int PAYLOAD_TOO_LARGE = 413;
  
  /** The Constant UNSUPPORTED_MEDIA_TYPE. */
  public static final int UNSUPPORTED_MEDIA_TYPE = 415;
  
  /** The Constant CALL_OR_TRANSACTION_NOT_FOUND. */
  public static final int CALL_OR_TRANSACTION_NOT_FOUND = 481;

	/** The code. */
	private int code;
	
	/** The reason. */
	private String reason;
	
	/** The request. */
	private SipRequest request;
	
	/** The context. */
	private SipSession context;
	
	/** The parent. */
	private SipMessage parent;

  /**
   * Constructs the SIP error response for the given request.
   *
   * @param parentMessage the parent message
   * @param sipRequest the SIP request
   * @param errorCode the error code
   * @param reason the reason
   * @param context the context
   */
  public SipErrorResponse(SipMessage parentMessage, SipRequest sipRequest, int errorCode,
      String reason, SipSession context) {
    // errorCode is stored as given, with no check against the constants above, so any int,
    // including NONE (0), passes through.
    this.code = errorCode;
    this.reason = reason;
    this.request = sipRequest;
    this.parent = parentMessage;
  }

	/**
	 * Gets the code.
	 *
	 * @return the code
	 */
	public int getCode() {
    // Returns the code unchanged, which can be a value outside the defined constants.
    return code;
  }

  /**
   * Gets the parent message.
   *
   * @return the parent message
   */
  public SipMessage getParent() {
    return parent;
  }

  /**
   * Gets the reason.
   *
   * @return the reason
   */
  public String getReason() {
    return reason;
  }

  /**
   * Gets the SIP request.
   *
   * @return the SIP request
   */
  public SipRequest getRequest() {
    return request;
  }
}
