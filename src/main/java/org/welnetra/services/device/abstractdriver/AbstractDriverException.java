package org.welnetra.services.device.abstractdriver;

/**
 * Class representing the 'Abstract Driver' framework exception.
 *
 */
public class AbstractDriverException extends Exception {

	/**
	 * Error IDs
	 */
	public static final int UNKNOWN = -1;
	public static final int META_DATA_XML_ERROR = 100;
	public static final int WRONG_NUMBER_OF_ARGS = 101;
	public static final int NO_SUCH_ACTION = 102;
	public static final int WRONG_INPUT_ARG_TYPE = 103;
	public static final int INPUT_ARG_OUT_OF_RANGE_ERROR = 104;
	public static final int METADATA_FORMAT_ERROR = 105;
	public static final int INVOCATION_TARGET_ERROR = 106;
	public static final int MODEL_ERROR = 107;
	public static final int ACTION_NOT_ALLOWED = 111;

	/**
	 * Exception id.
	 */
	protected int id = UNKNOWN; 
	
	/**
	 * Constructor.
	 * @see java.lang.Exception
	 */
	public AbstractDriverException(int _id) {
		id = _id;
	}
	
	/**
	 * Constructor.
	 * @see java.lang.Exception
	 */
	public AbstractDriverException(int _id, String msg) {
		super(msg);
		id = _id;
	}
	
	/**
	 * Gets exception id.
	 * @return exception id.
	 */
	public int getID() {
		return id;
	}
}
