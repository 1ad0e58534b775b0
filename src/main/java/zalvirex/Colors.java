/*
 * Converts colours between float channels in 0..1, packed 0xRRGGBB and RRGGBBAA ints, HSV with hue
 * as a 0..1 fraction of a turn, CIE L*a*b*, hex strings and libGDX Color. Float inputs are scaled
 * by 255 and truncated before packing, and each channel is shifted into its own byte. The hex and
 * Color helpers build on those packed ints.
 */
package zalvirex;

import com.badlogic.gdx.graphics.Color;

public class Colors {
	/**
	 * These weights sum to 1.0, so getIntensity gives 1 for white (1, 1, 1) and 0 for black, with
	 * green counting most.
	 */
	static final float INTENSITY_BLUE = 0.114f;
	static final float INTENSITY_GREEN = 0.587f;
	static final float INTENSITY_RED = 0.299f;

	/**
	 * Truncates rather than rounds, so 0.5 becomes 127, and inputs outside 0..1 are not clamped
	 * before packing.
	 */
	public static int getRgbInt(float r, float g, float b) {
		return getRgbInt((int) (r * 255f), (int) (g * 255f), (int) (b * 255f));
	}

	/**
	 * Example: (1, 0.5, 0) has max 1, min 0 and delta 1 with red largest, so h = 0.5. Times 60
	 * that is 30 degrees, and divided by 360 about 0.083; s = 1 and v = 1.
	 */
	public static float[] getHsvFromRgb(float r, float g, float b) {
		float h, s, v;
		float delta;
		float max, min;
		min = Math.min(Math.min(r, g), b);
		max = Math.max(Math.max(r, g), b);
		v = max;
		delta = max - min;
		// A gray input has delta 0 but max above 0: it has no hue, so it gets hue 0 rather than
		// the 0/0 of the hue division.
		if (max != 0)
			s = delta / max;
		else {
			// r = g = b = 0
			s = 0;
			// A hue of -1 is outside the 0..1 range getRgbFromHsv accepts, so passing this result
			// for black back to it throws.
			h = -1;
			return new float[] {h, s, v};
		}
		if (delta == 0)
			h = 0;
		else if (r == max)
			h = (g - b) / delta; // between yellow & magenta
		else if (g == max)
			h = 2 + (b - r) / delta; // between cyan & yellow
		else
			h = 4 + (r - g) / delta; // between magenta & cyan
		h *= 60; // degrees
		// Only the red branch goes negative, when b exceeds g: (1, 0, 0.5) gives -0.5, then -30,
		// then 330 degrees.
		if (h < 0)
			h += 360;
		h/=360;
		return new float[]{h, s, v};
	}

	public static int getRgbIntFromHsv(float h, float s, float v) {
		float rgb[];
		rgb = getRgbFromHsv(h, s, v);
		return getRgbInt((int) ((rgb[0]) * 255f), (int) ((rgb[1]) * 255f), (int) ((rgb[2]) * 255f));
	}

	public static float[] getLabFromRgb(int r, int g, int b) {
		return getLabFromRgb((double)r/255,(double)g/255,(double)b/255);
	}

	public static float[] getLabFromRgb(double r, double g, double b) {
		// sRGB (0..1) -> XYZ (2° observer, D65 illuminant) -> CIE L*a*b*
		double Var_R = r;
		double Var_G = g;
		double Var_B = b;

		if ( Var_R > 0.04045 ) Var_R = Math.pow( ( Var_R + 0.055 ) / 1.055 , 2.4);
		else                   Var_R = Var_R / 12.92;
		if ( Var_G > 0.04045 ) Var_G = Math.pow(( Var_G + 0.055 ) / 1.055 , 2.4);
		else                   Var_G = Var_G / 12.92;
		if ( Var_B > 0.04045 ) Var_B = Math.pow(( Var_B + 0.055 ) / 1.055 , 2.4);
		else                   Var_B = Var_B / 12.92;

		Var_R = (float) (Var_R * 100);
		Var_G = Var_G * 100;
		Var_B = Var_B * 100;

		double X = Var_R * 0.4124 + Var_G * 0.3576 + Var_B * 0.1805;
		double Y = Var_R * 0.2126 + Var_G * 0.7152 + Var_B * 0.0722;
		double Z = Var_R * 0.0193 + Var_G * 0.1192 + Var_B * 0.9505;

		// Divides by the D65 white point, so white maps to 1, 1, 1.
		double Var_X = X / 95.047;
		double Var_Y = Y / 100.000;
		double Var_Z = Z / 108.883;

		// The straight segment replaces the cube root near zero. Black gives 16/116 on all three,
		// hence L, a and b of 0.
		if ( Var_X > 0.008856 ) Var_X = Math.pow(Var_X , 1.0 / 3 );
		else                    Var_X = ( 7.787 * Var_X ) + ( 16.0 / 116 );
		if ( Var_Y > 0.008856 ) Var_Y = Math.pow(Var_Y , 1.0 / 3 );
		else                    Var_Y = ( 7.787 * Var_Y ) + ( 16.0 / 116 );
		if ( Var_Z > 0.008856 ) Var_Z = Math.pow(Var_Z , 1.0 / 3 );
		else                    Var_Z = ( 7.787 * Var_Z ) + ( 16.0 / 116 );

		double CIE_L = ( 116 * Var_Y ) - 16;
		double CIE_a = 500 * ( Var_X - Var_Y );
		double CIE_b = 200 * ( Var_Y - Var_Z );

		return new float[]{(float)CIE_L, (float)CIE_a, (float)CIE_b};
	}

	/**
	 * Throws Error, not Exception, for any argument outside 0..1, so catch (Exception) blocks do
	 * not catch it.
	 */
	public static float[] getRgbFromHsv(float h, float s, float v) {
		float r, g, b;
		if (!(h >= 0 && h <= 1))
			throw new Error("Invalid hue=" + h);
		if (!(s >= 0 && s <= 1))
			throw new Error("Invalid saturation=" + s);
		if (!(v >= 0 && v <= 1))
			throw new Error("Invalid value=" + v);
		int i;
		float sector, f, p, q, t;
		sector = 6f * h % 6f; // sector 0 to 5
		// Hue 1.0 is the same colour as hue 0, so its sector 6 wraps to 0.
		i = (int) sector;
		f = sector - i; // fractional part of sector
		// p is the lowest channel, t climbs from p to v across a sector and q falls from v to p.
		// Example: h = 1/12 with s = v = 1 gives sector 0.5, so r = 1, g = t = 0.5 and b = p = 0.
		p = v * (1 - s);
		q = v * (1 - s * f);
		t = v * (1 - s * (1 - f));
		switch (i) {
		case 0:
			r = v;
			g = t;
			b = p;
			break;
		case 1:
			r = q;
			g = v;
			b = p;
			break;
		case 2:
			r = p;
			g = v;
			b = t;
			break;
		case 3:
			r = p;
			g = q;
			b = v;
			break;
		case 4:
			r = t;
			g = p;
			b = v;
			break;
		case 5:
			r = v;
			g = p;
			b = q;
			break;
		default:
			throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was "
					+ h + ", " + s + ", " + v);
		}
		return new float[]{r, g, b};
	}

	public static String getRgbHex(float[] rgb) {
		return getRgbHex(rgb[0], rgb[1], rgb[2]);
	}

	public static String getRgbHex(float r, float g, float b) {
		return getRgbHex(getRgbInt(r, g, b));
	}

	public static String getRgbHex(int rgbInt) {
		return String.format("#%06X", (0xFFFFFF & rgbInt));
	}

	public static String getRgbaHex(int rgbaInt) {
		return String.format("#%08X", (0xFFFFFFFF & rgbaInt));
	}

	/**
	 * Shifts the colour up one byte and puts opaque alpha 255 in the low byte, e.g. 0xFF8000
	 * becomes 0xFF8000FF, the RGBA8888 order that libGDX Color(int) reads.
	 */
	public static int getRgbaIntFromRgbInt(int rgbInt) {
		int[] rgb = getRgb(rgbInt);
		return getRgbaInt(rgb[0], rgb[1], rgb[2], 255);
	}

	public static Color getColor(int rgbInt) {
		return new Color(getRgbaIntFromRgbInt(rgbInt));
	}

	public static Color getColor(float[] rgbFrom) {
		return new Color(rgbFrom[0], rgbFrom[1], rgbFrom[2], 1);
	}

	static String getColorHex(Color color) {
		return getRgbHex(color.r, color.g, color.b);
	}

	public static float getIntensity(float r, float g, float b) {
		return r * INTENSITY_RED + g * INTENSITY_GREEN + b * INTENSITY_BLUE;
	}

	public static int[] getRgb(int rgbInt) {
		return new int[]{(rgbInt >> 16) & 0xFF, (rgbInt >> 8) & 0xFF, (rgbInt) & 0xFF};
	}

	/**
	 * Each channel must be 0..255, since larger values carry into the next channel's byte.
	 */
	public static int getRgbInt(int r, int g, int b) {
		return (((r << 8) + g) << 8) + b;
	}

	public static int[] getRgba(int rgbaInt) {
		return new int[]{(rgbaInt >> 16) & 0xFF, (rgbaInt >> 8) & 0xFF, (rgbaInt) & 0xFF, (rgbaInt >> 24) & 0xFF};
	}

	public static int getRgbaInt(int r, int g, int b, int alpha) {
		return (((((r << 8) + g) << 8) + b) << 8) + alpha;

	}
}
