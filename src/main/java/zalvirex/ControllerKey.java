/*
 * Assigns a controller's buttons to six role fields from one of four built-in layouts. The layout
 * is chosen by whether the app runs on Android and whether the controller's name looks like an
 * Xbox pad. isControllerConnectKey applies the same two tests to recognise the bottom face button
 * without building an instance. toShortString turns the general Android codes into button labels,
 * and the codes are plain ints compared with what the controller reports.
 */
package zalvirex;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.controllers.Controller;

/**
 * Extending Input.Keys inherits libGDX's keyboard key-code constants alongside these controller
 * constants.
 */
public class ControllerKey extends Input.Keys {
	private static final int XB1_DESKTOP_A = 0;
	private static final int XB1_DESKTOP_B = 1;
	private static final int XB1_DESKTOP_X = 2;
	private static final int XB1_DESKTOP_Y = 3;
	private static final int XB1_DESKTOP_LB = 4;
	private static final int XB1_DESKTOP_RB = 5;
	private static final String XB1_DESKTOP_USB_NAME = "Controller (Xbox One For Windows)";
	private static final String XB1_DESKTOP_USBWA_NAME = "Controller (Xbox One For Windows)";
	/**
	 * Matched by exact, case-sensitive equality in isXboxController, because this name does not
	 * contain "xbox".
	 */
	private static final String XB1_DESKTOP_BT_NAME = "Bluetooth XINPUT compatible input device";
	private static final int XB1_DESKTOP_START = 7;
	private static final int XB1_DESKTOP_SELECT = 6;

	private static final int PS4_DESKTOP_SQUARE = 0;
	private static final int PS4_DESKTOP_CROSS = 1;
	private static final int PS4_DESKTOP_CIRCLE = 2;
	private static final int PS4_DESKTOP_TRIANGLE = 3;
	private static final int PS4_DESKTOP_L1 = 4;
	private static final int PS4_DESKTOP_R1 = 5;
	private static final int PS4_DESKTOP_L2 = 6;
	private static final int PS4_DESKTOP_R2 = 7;
	private static final int PS4_DESKTOP_SHARE = 8;
	private static final int PS4_DESKTOP_OPTIONS = 9;
	private static final int PS4_DESKTOP_PS = 12;
	private static final int PS4_DESKTOP_TOUCHPAD = 13;

	private static final String PS4_DESKTOP_CABLE_NAME = "Wireless Controller";

	/**
	 * These are the desktop indices for pads not recognised as Xbox: 0 is the left face button and
	 * 1 the bottom one, whereas on an Xbox pad 0 is the bottom button A.
	 */
	private static final int GENERAL_DESKTOP_1 = 0;
	private static final int GENERAL_DESKTOP_2 = 1;
	private static final int GENERAL_DESKTOP_3 = 2;
	private static final int GENERAL_DESKTOP_4 = 3;
	private static final int GENERAL_DESKTOP_L1 = 4;
	private static final int GENERAL_DESKTOP_R1 = 5;

	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_1 = 0;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_2 = 1;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_3 = 2;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_4 = 3;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_L1 = 4;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_L2 = 6;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_R1 = 5;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_R2 = 7;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_START = 9;
	private static final int THRUSTMASTER_RUNNDRIVE_DESKTOP_SELECT = 8;

	private static final String THRUSTMASTER_RUNNDRIVE_ANDROID_NAME = "Thrustmaster Run'N' Drive";
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_1 = 96;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_2 = 97;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_3 = 98;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_4 = 99;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_L1 = 100;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_L2 = 102;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_R1 = 101;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_R2 = 103;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_START = 105;
	private static final int THRUSTMASTER_RUNNDRIVE_ANDROID_SELECT = 104;

	private static final String APOLLO_JS213_ANDROID_NAME = "5-Axis,12-Button with POV";
	private static final int APOLLO_JS213_ANDROID_BTN_1 = 188;
	private static final int APOLLO_JS213_ANDROID_BTN_2 = 189;
	private static final int APOLLO_JS213_ANDROID_BTN_3 = 190;
	private static final int APOLLO_JS213_ANDROID_BTN_4 = 191;
	private static final int APOLLO_JS213_ANDROID_BTN_5 = 192;
	private static final int APOLLO_JS213_ANDROID_BTN_6 = 193;
	private static final int APOLLO_JS213_ANDROID_BTN_7 = 194;
	private static final int APOLLO_JS213_ANDROID_BTN_8 = 195;
	private static final int APOLLO_JS213_ANDROID_BTN_9 = 196;
	private static final int APOLLO_JS213_ANDROID_BTN_10 = 197;
	private static final int APOLLO_JS213_ANDROID_BTN_11 = 198;
	private static final int APOLLO_JS213_ANDROID_BTN_12 = 199;

	private static final String GENIUS_GRANDIAS12V_ANDROID_XBOX_NAME = "Demo KeyBoard PS3/USB Corded Gamepad";
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_BTN_1 = 96;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_BTN_2 = 97;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_BTN_3 = 99;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_BTN_4 = 100;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_BTN_L1 = 102;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_BTN_L2 = 104;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_BTN_R1 = 103;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_BTN_R2 = 105;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_MODE = 0;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_START = 108;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_SELECT = 109;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_DPAD_UP = -1;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_DPAD_DOWN = -1;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_DPAD_LEFT = -1;
	private static final int GENIUS_GRANDIAS12V_ANDROID_XBOX_DPAD_RIGHT = -1;

	private static final int GENIUS_GRANDIAS12V_DESKTOP_BTN_2 = 13;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_BTN_1 = 14;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_BTN_4 = 12;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_BTN_3 = 15;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_BTN_R2 = 9;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_BTN_L2 = 8;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_BTN_R1 = 11;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_BTN_L1 = 10;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_MODE = 16;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_START = 3;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_SELECT = 0;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_DPAD_UP = 4;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_DPAD_DOWN = 6;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_DPAD_LEFT = 7;
	private static final int GENIUS_GRANDIAS12V_DESKTOP_DPAD_RIGHT = 5;

	private static final int XB1_ANDROID_A = 96;
	private static final int XB1_ANDROID_B = 97;
	private static final int XB1_ANDROID_X = 99;
	private static final int XB1_ANDROID_Y = 100;
	private static final int XB1_ANDROID_LB = 102;
	private static final int XB1_ANDROID_RB = 103;
	private static final String XB1_ANDROID_USB_NAME = "Generic X-Box pad";
	private static final String XBOX_ANDROID_NAME = "Xbox Wireless Controller";
	private static final int XB1_ANDROID_START = 108;
	private static final int XB1_ANDROID_SELECT = 4;

	private static final int PS4_ANDROID_SQUARE = 96;
	private static final int PS4_ANDROID_CROSS = 97;
	private static final int PS4_ANDROID_CIRCLE = 98;
	private static final int PS4_ANDROID_TRIANGLE = 99;
	private static final int PS4_ANDROID_L1 = 100;
	private static final int PS4_ANDROID_R1 = 101;
	private static final int PS4_ANDROID_L2 = 102;
	private static final int PS4_ANDROID_R2 = 103;
	private static final int PS4_ANDROID_SHARE = 104;
	private static final int PS4_ANDROID_OPTIONS = 105;
	private static final int PS4_ANDROID_PS = 110;
	private static final int PS4_ANDROID_TOUCHPAD = 106;

	private static final String PS4_ANDROID_NAME = "Wireless Controller";

	/**
	 * Being public and constant, these can serve as case labels in toShortString and be read by
	 * other classes.
	 */
	public static final int GENERAL_ANDROID_1 = 96;
	public static final int GENERAL_ANDROID_2 = 97;
	public static final int GENERAL_ANDROID_3 = 98;
	public static final int GENERAL_ANDROID_4 = 99;
	public static final int GENERAL_ANDROID_L1 = 100;
	public static final int GENERAL_ANDROID_R1 = 101;

	/**
	 * Button codes are set once by the constructor. rightDown, rightRight, rightUp and rightLeft
	 * name the face buttons by direction, while leftCenter and rightCenter take the left and right
	 * shoulder buttons.
	 */
	public int rightDown;
	public int rightRight;
	public int rightUp;
	public int rightLeft;
	public int leftCenter;
	public int rightCenter;

	/**
	 * True only for the bottom face button: Xbox A on Xbox pads, otherwise the second general
	 * button (97 on Android, 1 elsewhere). In each of the four cases this is the same code the
	 * constructor stores in rightDown, so change both together. Example: on Android, a pad not
	 * named as Xbox pressing 97 returns true and pressing 96 returns false.
	 */
	static boolean isControllerConnectKey(Controller controller, int buttonIndex) {
		// Every platform other than Android, not only desktop, takes the desktop indices.
		if (Gdx.app.getType() == Application.ApplicationType.Android) {
			if (isXboxController(controller)) {
				if (buttonIndex == XB1_ANDROID_A)
					return true;
			} else {
				if (buttonIndex == GENERAL_ANDROID_2) {
					return true;
				}
			}
		} else {
			if (isXboxController(controller)) {
				if (buttonIndex == XB1_DESKTOP_A)
					return true;
			} else {
				if (buttonIndex == GENERAL_DESKTOP_2) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The controller name must be non-null. After the exact Bluetooth match, the name is
	 * lower-cased and checked for "xbox" or "x-box", so "Generic X-Box pad" and "Xbox Wireless
	 * Controller" both count.
	 */
	private static boolean isXboxController(Controller controller){
		String name = controller.getName();
		if (name.equals(XB1_DESKTOP_BT_NAME)){
			return true;
		}
		name = name.toLowerCase();
		if (name.contains("xbox")){
			return true;
		}
		if (name.contains("x-box")){
			return true;
		}
		return false;
	}

	/**
	 * Any pad not recognised as Xbox gets the PS4 codes on Android and the general codes
	 * elsewhere. No branch tests for a PS4 name.
	 */
	public ControllerKey(Controller controller) {

		if (Gdx.app.getType() == Application.ApplicationType.Android) {
			if (isXboxController(controller)) {
				leftCenter = XB1_ANDROID_LB;
				rightLeft = XB1_ANDROID_X;
				rightDown = XB1_ANDROID_A;
				rightRight = XB1_ANDROID_B;
				rightUp = XB1_ANDROID_Y;
				rightCenter = XB1_ANDROID_RB;
			} else {
				// These PS4 codes 96 to 101 equal GENERAL_ANDROID_1 to GENERAL_ANDROID_R1, so
				// toShortString labels this layout X (left), A (down), B (right), Y (up), LB and
				// RB.
				leftCenter = PS4_ANDROID_L1;
				rightLeft = PS4_ANDROID_SQUARE;
				rightDown = PS4_ANDROID_CROSS;
				rightRight = PS4_ANDROID_CIRCLE;
				rightUp = PS4_ANDROID_TRIANGLE;
				rightCenter = PS4_ANDROID_R1;
			}
		} else {
			if (isXboxController(controller)) {
				// The desktop Xbox indices are A 0, B 1, X 2 and Y 3, so the bottom button is 0
				// and the left one 2.
				leftCenter = XB1_DESKTOP_LB;
				rightLeft = XB1_DESKTOP_X;
				rightDown = XB1_DESKTOP_A;
				rightRight = XB1_DESKTOP_B;
				rightUp = XB1_DESKTOP_Y;
				rightCenter = XB1_DESKTOP_RB;
			} else {
				leftCenter = GENERAL_DESKTOP_L1;
				rightLeft = GENERAL_DESKTOP_1;
				rightDown = GENERAL_DESKTOP_2;
				rightRight = GENERAL_DESKTOP_3;
				rightUp = GENERAL_DESKTOP_4;
				rightCenter = GENERAL_DESKTOP_R1;
			}
		}
	}

	/**
	 * Returns a label only for codes 96 to 101. Any other code, including every desktop index 0 to
	 * 5, yields null, which callers must handle.
	 */
	public static String toShortString(int button) {
		switch (button) {
			case GENERAL_ANDROID_1:
				return "X";
			case GENERAL_ANDROID_2:
				return "A";
			case GENERAL_ANDROID_3:
				return "B";
			case GENERAL_ANDROID_4:
				return "Y";
			case GENERAL_ANDROID_L1:
				return "LB";
			case GENERAL_ANDROID_R1:
				return "RB";
		}
		return null;
	}

}
