package zalvirex;

import com.badlogic.gdx.Input;

/**
 * Keyboard and remote key codes, with the short labels drawn in the gamepad key badges.
 */
public class Key extends Input.Keys {
	/** Android KEYCODE_MEDIA_PLAY, which has no libGDX constant. */
	public static final int MEDIA_PLAY = 126;

	/**
	 * The name of any key code; Android codes that libGDX does not know (above 255) get their number.
	 */
	public static String toString(int keycode) {
		// libGDX names only codes 0 to 255; any other code, or one libGDX leaves unnamed, falls
		// back to its number.
		String name = keycode >= 0 && keycode <= 255 ? Input.Keys.toString(keycode) : null;
		return name != null ? name : String.valueOf(keycode);
	}

	/**
	 * A label of 1 to 3 characters for each keyboard and remote key that a gamepad button is mapped to,
	 * or null for a key that is not mapped.
	 */
	public static String toShortString(int keycode) {
		switch (keycode) {
			case CONTROL_RIGHT:
				return "CTR";
			case NUMPAD_2:
				return "2";
			case NUMPAD_4:
				return "4";
			case NUMPAD_6:
				return "6";
			case NUMPAD_8:
				return "8";
			case ENTER:
				return "ENT";
			case SHIFT_LEFT:
				return "SHF";
			case SPACE:
				return "SPC";
			case A:
			case D:
			case W:
			case S:
			case G:
			case J:
			case Y:
			case H:
				// A letter key labels itself, since its libGDX name is the single letter.
				return Input.Keys.toString(keycode);
			case MEDIA_PLAY_PAUSE:
				return "||";
			case MEDIA_PREVIOUS:
				return "<<";
			case MEDIA_NEXT:
				return ">>";
			case MEDIA_PLAY:
				return ">";
			case MEDIA_STOP:
				return "[]";
			case DPAD_CENTER:
				return "OK";
		}
		return null;
	}
}
