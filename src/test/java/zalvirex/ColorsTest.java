package zalvirex;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Colour conversions, as the menus and icons use them; no Android or GL involved. */
public class ColorsTest {
	@Test
	public void grayAndHueOneConvertBetweenRgbAndHsv() {
		float[] gray = Colors.getHsvFromRgb(0.5f, 0.5f, 0.5f);
		// A gray has hue 0 and saturation 0, and its value is its level.
		assertArrayEquals(new float[] {0, 0, 0.5f}, gray, 0);
		// A delta of 0 asks for an exact round trip.
		assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, Colors.getRgbFromHsv(gray[0], gray[1], gray[2]), 0);
		// hue 1 is red, as hue 0 is
		assertArrayEquals(new float[] {1, 0, 0}, Colors.getRgbFromHsv(1, 1, 1), 0);
	}
}
