/*
 * Static utilities used across the program: reflective lookup and creation of nested classes up a
 * superclass chain, reading and writing fields by name, Java serialization to and from bytes,
 * scene2d list and label helpers, font and texture loading, and numeric range arithmetic. Texture
 * scale is derived from screen resolution relative to MIN_SCREEN_RES and turned into file name
 * suffixes with two decimals. The methods share no state except MIN_SCREEN_RES. Reflection and
 * serialization failures are either printed and returned as null or wrapped in Error, depending on
 * the method.
 */
package zalvirex;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import zalvirex.model.Cache;

public class Helper {
	/**
	 * Base resolution for getTextureScale; it is public and not final, so changing it changes
	 * every later scale.
	 */
	public static int MIN_SCREEN_RES = 480 ;
	
	/**
	 * Null types and arguments select the no-argument constructor, as Class.getConstructor and
	 * Constructor.newInstance treat null arrays as empty.
	 */
	public static Object getNewRecursiveObject(Class aClass, String className) {
		return getNewRecursiveObject(aClass, className, null, null);
	}

	/**
	 * Any failure, including no nested class being found, ends as an Error; the
	 * NullPointerException from a null class is raised inside the try.
	 */
	public static Object getNewRecursiveObject(Class aClass, String className, Class<?>[] classes, Object[] objects) {
		Class classAux = getNestedClassRecursively(aClass, className);
		try {
			Constructor<?> c;
			c = classAux.getConstructor(classes);
			return c.newInstance(objects);
		} catch (Throwable e1) {
			e1.printStackTrace();
			throw new Error(e1);
		}
	}

	/**
	 * Tries Name nested in aClass, then in each superclass up to Object; the first class found
	 * wins, null if none exists.
	 */
	public static Class<?> getNestedClassRecursively(Class aClass, String nestedClassName) {
		Class<?> result = null;
		while (aClass != null) {
			result = getClass(getNestedClassName(aClass, nestedClassName));
			if (result != null)
				break;
			aClass = aClass.getSuperclass();
		}
		return result;
	}

	/**
	 * A missing class gives null, while other failures such as an error in a static initializer
	 * become an Error.
	 */
	public static Class<?> getClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e1) {
			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new Error(e);
		}
	}

	public static boolean isSubClassOfSuperClass(Class<?> subClass, Class<?> superClass) {
		if (subClass == null || superClass == null)
			return false;
		return superClass.isAssignableFrom(subClass);
	}

	/**
	 * Uses the binary name form Outer$Inner, which Class.forName expects for nested classes.
	 */
	public static String getNestedClassName(Class aClass, String nestedClassName) {
		return aClass.getName() + "$" + nestedClassName;
	}

	/**
	 * ISO-8859-1 maps each byte 0-255 to one char, so getObject(String) recovers the same bytes.
	 */
	@Deprecated
	public static String getBytesString(Serializable object) {
		byte[] bytes = getBytes(object);
		if (bytes == null)
			return null;
		return new String(bytes, Charset.forName("ISO-8859-1"));
	}

	/**
	 * A null object or a failed serialization throws Error rather than returning null.
	 */
	public static byte[] getBytes(Serializable object) {
		if (object == null)
			throw new Error("Invalid object=" + object);
		byte[] result = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream;

			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(object);
			objectOutputStream.close();

			result = byteArrayOutputStream.toByteArray();
		} catch (Throwable e) {
			D.w("ERROR e=" + e);
			e.printStackTrace();
		}
		if (result == null)
			throw new Error("Invalid bytes=" + result + ", for object=" + object + ", maybe object's class is not public or not static?");
		return result;
	}

	@Deprecated
	public static Object getObject(String bytesString) {
		if (bytesString == null)
			return null;
		return getObject(bytesString.getBytes(Charset.forName("ISO-8859-1")));
	}

	/**
	 * Returns null when reading fails; an EOFException, e.g. from truncated bytes, is logged
	 * without a stack trace.
	 */
	public static Object getObject(byte[] bytes) {
		if (bytes == null)
			throw new Error("Invalid bytes=" + bytes);

		Object result = null;
		try {
			result = new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (Throwable e) {
			D.w("ERROR e=" + e);
			D.w("ERROR bytes.length=" + bytes.length);
			D.w("ERROR bytes=@" + new String(bytes) + "@");
			if (!(e instanceof EOFException))
				e.printStackTrace();
		}
		return result;
	}

	/**
	 * Wraps around: moving left from index 0 selects the last item, moving right from the last
	 * selects index 0.
	 */
	public static void changeListSelection(List selectBox, boolean left) {
		int value = selectBox.getSelectedIndex();
		if (left)
			value--;
		else
			value++;
		if (value >= selectBox.getItems().size)
			value = 0;

		if (value < 0)
			value = selectBox.getItems().size - 1;
		selectBox.setSelectedIndex(value);
	}

	/**
	 * getField finds public fields only, including inherited ones; any failure gives null.
	 */
	public static Object getClassField(Object object, String fieldName) {
		try {
			return object.getClass().getField(fieldName).get(object);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * getDeclaredField sees fields of the runtime class only, not of its superclasses;
	 * setAccessible allows private ones.
	 */
	public static Object getClassDeclaredField(Object object, String fieldName) {
		try {
			Field field = object.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(object);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void setClassDeclaredField(Object object, String fieldName, Object value) {
		try {
			Field field = object.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(object, value);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void setClassField(Object object, String fieldName, Object value) {
		try {
			Field field = object.getClass().getField(fieldName);
			field.setAccessible(true);
			field.set(object, value);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null receiver works because the field is static.
	 */
	public static Object getClassStaticField(Class<?> class1, String fieldName) {
		try {
			Field field = class1.getField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * fontSize must exceed 1; the font is read from the internal fonts folder, and the generator
	 * is disposed on both success and failure.
	 */
	public static BitmapFont getBitmapFont( int fontSize, String fontName )
	{
		if ( fontSize <= 1 )
			throw new Error( "invalid fontSize=" + fontSize );
		FreeTypeFontParameter parameters = new FreeTypeFontParameter();
		parameters.size = fontSize;
		parameters.borderWidth = 0;
		parameters.color = Color.WHITE;
		String fontPath = "fonts/" + fontName;
		FileHandle fileHandle = Gdx.files.internal( fontPath );
		FreeTypeFontGenerator generator = new FreeTypeFontGenerator( fileHandle );
		try
		{
			BitmapFont bitmapFont = generator.generateFont( parameters );
			generator.dispose();
			return bitmapFont;
		}
		catch ( Throwable e )
		{
			D.w( "ERROR e=" + e + ", fontSize=" + fontSize );
			generator.dispose();
			throw e;
		}
	}

	/**
	 * The label is added to the stage, then sized, placed and centered; the listener is optional.
	 */
	public static Label addLabel( Stage stage, Skin skin, String text, int x, int y, int width, int height, ClickListener listener )
	{
		Label result = new Label( text, skin );
		stage.addActor( result );
		result.setSize( width, height );
		result.setPosition( x, y );
		result.setAlignment( Align.center, Align.center );
		if ( listener != null )
			result.addListener( listener );
		return result;
	}

	public static void setSmoothResize( Texture texture )
	{
		setSmoothResize( texture, false );
	}

	public static void setSmoothResize( Texture texture, boolean mipMapped )
	{
		// Mipmap filtering applies only to minification; magnification always uses Linear, since
		// OpenGL's magnification filter has no mipmap mode.
		texture.setFilter( mipMapped ? Texture.TextureFilter.MipMapLinearLinear : Texture.TextureFilter.Linear, Texture.TextureFilter.Linear );
	}

	/**
	 * Filtering is set only for mipmapped textures; others keep the Texture default.
	 */
	public static Texture getTexture( String path, boolean mipMapped )
	{
		FileHandle fileHandle = Gdx.files.internal( path );
		Texture result = new Texture( fileHandle, mipMapped );
		if ( mipMapped )
		{
			setSmoothResize( result, true );
		}
		return result;
	}

	/**
	 * E.g. 720 / 480 gives 1.5.
	 */
	public static double getTextureScale( int screenResolution )
	{
		if ( screenResolution <= 0 )
			throw new Error( "Invalid screenResolution=" + screenResolution );

		double result = (double) screenResolution / (double) MIN_SCREEN_RES;

		if ( result <= 0 )
			throw new Error( "Invalid screenScale=" + result );
		return result;
	}
	
	public static ZalvirexTextureAtlas getScreenTextureAtlas( String screenPackName , int screenResolution, float textureScale, com.badlogic.gdx.graphics.Color color, boolean mipMapping, Cache cache)
	{
		return ZalvirexTextureAtlas.getNewZalvirexTextureAtlas( screenPackName, getTextureScale( screenResolution ), true, textureScale, color, mipMapping, cache );
	}

	public static String getTextureFilename( double textureScale )
	{
		// E.g. 1.5 gives "x1.50"; Locale.US keeps the decimal separator a dot.
		return "x" +Helper.getTwoDecimalsNumber( textureScale );
	}

	public static String getTwoDecimalsNumber( double textureScale )
	{
		DecimalFormat df = new DecimalFormat( "#0.00" , new DecimalFormatSymbols( Locale.US ) );
		return df.format( textureScale );
	}
	public static Thread getNewThread( String name, Runnable runnable)
	{
		// A stack size of 0 lets the JVM use its default, per the Thread constructor.
		return new Thread( null, runnable, "Thread-"+name, 0);
	}
	/**
	 * E.g. start 10, end 20, value 25 gives 1.5, capped to 1.
	 */
	public static double getCappedValuePercent( double start, double value, double end )
	{
		return cap(0, getValuePercent( start, value, end ), 1 ) ;
	}
	/**
	 * Assumes start is not above end; otherwise a value below start returns start even when above
	 * end.
	 */
	public static double cap( double start, double value, double end )
	{
		if (value < start)
			return start;
		else if (value > end)
			return end;
			
		return value;
	}

	/**
	 * Unlike getValuePercent there is no check for start == end, so double division then gives NaN
	 * or Infinity.
	 */
	static double getPercent(double start, double value, double end) {
		return (value - start) / (end - start);
	}
	public static double getPercentValue(double start, double percent, double end) {
		if (start == end) return start;
		return start + percent * (end - start);
	}
	static double getValue(double start, double percent, double end) {
		return start + percent * (end - start);
	}
	public static double getValuePercent(double start, double value, double end) {
		// Equal bounds give 0 instead of dividing by zero.
		if (start == end) return 0;
		return (value - start) / (end - start);
	}
	/**
	 * Shifts by one period (end - start) at most once, e.g. with 0 and 360, -30 gives 330 and 400
	 * gives 40, but 800 gives 440.
	 */
	public static double wrap(double start, double value, double end) {
		if (value < start)
			return value + end - start;
		if (value > end)
			return value + start - end;
		return value;
	}
}
