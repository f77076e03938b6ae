// Small replacement for outside code that can't be had: a control unit with a token lock, held by one token
// at a time.
package org.welnetra.services.cu.generator;

/**
 * A control unit with a token lock. The actions <code>lock</code> (parameters: Object[] {token id, Number priority}),
 * <code>unlock</code> and <code>check</code> (parameter: token id) answer a Boolean; the state variables
 * <code>tokenId</code> and <code>tokenPriority</code> name the holder and are null while the lock is free.
 * Other actions and state variables are those of {@link DefaultControlUnit}.
 */
public class TokenControlUnit extends DefaultControlUnit {

	private Object tokenId;
	private Number tokenPriority;

	/**
	 * Constructor.
	 * @param model the model.
	 * @param controller the controller.
	 */
	public TokenControlUnit(DefaultControlUnitModel model, Object controller) {
		super(model, controller);
	}

	/**
	 * {@inheritDoc}
	 * The lock is taken when it is free, held by the same token or held with a lower priority.
	 */
	public synchronized Object invokeAction(String action, Object params) throws Exception {
		if ("lock".equals(action)) {
			Object[] args = (Object[])params;
			Number priority = (Number)args[1];
			if (tokenId != null && !tokenId.equals(args[0]) && tokenPriority.intValue() >= priority.intValue()) {
				return Boolean.FALSE;
			}
			tokenId = args[0];
			tokenPriority = priority;
			return Boolean.TRUE;
		} else if ("unlock".equals(action)) {
			if (tokenId == null || !tokenId.equals(params)) {
				return Boolean.FALSE;
			}
			tokenId = tokenPriority = null;
			return Boolean.TRUE;
		} else if ("check".equals(action)) {
			return Boolean.valueOf(tokenId != null && tokenId.equals(params));
		}
		return super.invokeAction(action, params);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Object queryStateVariable(String name) {
		if ("tokenId".equals(name)) {
			return tokenId;
		} else if ("tokenPriority".equals(name)) {
			return tokenPriority;
		}
		return super.queryStateVariable(name);
	}
}
