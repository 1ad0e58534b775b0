/*
 * A resolution file resolver whose choose picks the descriptor whose portraitWidth is the smallest
 * that still covers the screen's shorter side. resolve(String) looks up the given path through the
 * base resolver, and if nothing exists there, it resolves the name again through the base
 * resolver.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.ResolutionFileResolver;
import com.badlogic.gdx.files.FileHandle;

public class GameResolutionFileResolver extends ResolutionFileResolver {
	public GameResolutionFileResolver(FileHandleResolver baseResolver, Resolution[] descriptors) {
		super(baseResolver, descriptors);
	}

	@Override
	protected String resolve (FileHandle baseFileHandle, String originalFileName) {
		return super.resolve(baseFileHandle, originalFileName);
	}
	@Override
	public FileHandle resolve(String fileName) {
		// The returned descriptor is not kept; the lookup below uses fileName's own path.
		choose(descriptors);
		final FileHandle baseFileHandle = new FileHandle(fileName);
		final FileHandle fileHandle = baseResolver.resolve(baseFileHandle.path());
		if (!fileHandle.exists()){
			return baseResolver.resolve(fileName);
		} else
			return fileHandle;
	}
	/**
	 * If no descriptor covers the screen, descriptors[0] is returned. An empty array throws
	 * ArrayIndexOutOfBoundsException at the next line.
	 */
	public static Resolution choose(final Resolution... descriptors) {
		if (descriptors == null) {
			throw new IllegalArgumentException("descriptors cannot be null.");
		}
		int w=Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
		Resolution best = descriptors[0];
		if (w<h){
			for (int i = 0, n = descriptors.length; i < n; i++) {
				// A covering width replaces a best that does not cover, or a wider one. For
				// portrait 720x1280 with widths 480, 800 and 1080, this picks 800 in any order.
				if (w <= descriptors[i].portraitWidth
					&& (best.portraitWidth < w || descriptors[i].portraitWidth <= best.portraitWidth)
						) {
					best = descriptors[i];
				}
			}
		} else {
			// In landscape, the height is the shorter side; for 1280x720 with widths 320 and 480,
			// none covers 720, so descriptors[0] is kept.
			for (int i = 0, n = descriptors.length; i < n; i++) {
				if (h <= descriptors[i].portraitWidth
					&& (best.portraitWidth < h || descriptors[i].portraitWidth <= best.portraitWidth)
						) {
					best = descriptors[i];
				}
			}
		}
		return  best;
	}
}
