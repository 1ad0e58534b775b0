package com.badlogic.gdx.controllers.android;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.ControllerManager;
import com.badlogic.gdx.utils.Array;

/**
 * Stand-in for gdx-controllers-android (served at no version), which Controllers.initialize() loads by
 * name on Android. It stands for the device's controllers: none is attached at start; it keeps the
 * listeners, and a controller counts as attached once the listeners were told it connected.
 */
public class AndroidControllers implements ControllerManager {
	private final Array<Controller> controllers = new Array<>();
	private final Array<ControllerListener> listeners = new Array<>();

	public AndroidControllers() {
		listeners.add(new ControllerAdapter() {
			@Override
			public void connected(Controller controller) {
				controllers.add(controller);
			}

			@Override
			public void disconnected(Controller controller) {
				controllers.removeValue(controller, true);
			}
		});
	}

	@Override
	public Array<Controller> getControllers() {
		return controllers;
	}

	@Override
	public void addListener(ControllerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ControllerListener listener) {
		listeners.removeValue(listener, true);
	}

	@Override
	public Array<ControllerListener> getListeners() {
		return listeners;
	}

	@Override
	public void clearListeners() {
		listeners.clear();
	}
}
