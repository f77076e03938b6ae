package org.welnetra.examples.lamp;

import com.zalnoren.util.ref.ManagedLog;

import org.welnetra.services.device.abstractdriver.AbstractDeviceController;
import org.welnetra.services.device.abstractdriver.AbstractDeviceDriver;

/**
 * The controller of a lamp: the actions <code>switchOn</code> and <code>switchOff</code>.
 */
public class LampController extends AbstractDeviceController {

	/**
	 * Constructor.
	 * @param lamp the managed lamp.
	 */
	public LampController(Object lamp) {
		super(lamp);
	}

	/**
	 * Switches the lamp on.
	 */
	public void _cu_switchOn() {
		switchTo(true);
	}

	/**
	 * Switches the lamp off.
	 */
	public void _cu_switchOff() {
		switchTo(false);
	}

	private void switchTo(boolean on) {
		ManagedLog log = AbstractDeviceDriver.log;
		if (log != null && log.getLevel(0) && log.getLevel(AbstractDeviceDriver.CONTROLLER_DEBUG_LEVEL)) {
			log.debug("[LampController] Switching " + DRIVER + (on ? " on" : " off"), null);
		}
		((Lamp)device).on = on;
		model.updateSV(LampModel.SVAR_ON, Boolean.valueOf(on));
	}
}
