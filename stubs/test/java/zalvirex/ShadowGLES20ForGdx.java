package zalvirex;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GPU driver under Robolectric: answers the status and limit queries that
 * libGDX makes through the IntBuffer overloads (Robolectric's own shadow answers only the int[] ones),
 * and hands out buffer names, the way a working GLES 2.0 driver would.
 */
@Implements(GLES20.class)
public class ShadowGLES20ForGdx extends ShadowGLES20 {
	private static int bufferCount;

	/** Vertex and index buffers: a mesh refuses handle 0. */
	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset) {
		for (int i = 0; i < n; i++) buffers[offset + i] = ++bufferCount;
	}

	@Implementation
	protected static void glGetIntegerv(int pname, IntBuffer params) {
		if (pname == GLES20.GL_MAX_TEXTURE_IMAGE_UNITS) params.put(params.position(), 16);
		if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params.put(params.position(), 4096);
	}

	@Implementation
	protected static String glGetString(int name) {
		return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
		if (pname == GLES20.GL_COMPILE_STATUS) params.put(params.position(), GLES20.GL_TRUE);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		if (pname == GLES20.GL_LINK_STATUS) params.put(params.position(), GLES20.GL_TRUE);
	}
}
