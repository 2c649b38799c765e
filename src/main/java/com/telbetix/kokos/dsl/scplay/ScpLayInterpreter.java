package com.telbetix.kokos.dsl.scplay;

import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.dsl.scplay.converter.LayoutConverter;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/*
  SCP Language
  Interpreter
*/

/**
 * This class abstract the logic to run a 'SCP Layout'
 */
public class ScpLayInterpreter {

	/**
	 * Shared across calls, so its LayoutContext keeps section entries from every layout this
	 * instance builds.
	 */
	private final LayoutConverter converter = new LayoutConverter();

	/**
	 * Method to run a SCP layout script
	 * 
	 * @param fun function whose second object holds the layout name
	 * @param context execution context
	 * @return TelbetixLayout
	 * @throws Exception error during the run of SCP layout script
	 */
	public TelbetixLayout buildLayout(Fun fun, final ExecutionContext context) throws Exception {

		// The layout name is the key of the function's second object, and ".lay" is appended to
		// form the file name.
		String scpLayName = fun.getObj2().getK();

		Path layFolder = Paths.get(KokosScpConfiguration.SCP_LAY_SOURCE_PATH);
		// Normalizing and then checking the prefix keeps the path inside SCP_LAY. A name like ../X
		// resolves to X.lay and is reported as not found.
		Path layRelativePath = layFolder.resolve(scpLayName + ".lay").normalize();
		if (!layRelativePath.startsWith(layFolder)) {
			throw new Exception("Layout " + scpLayName + " not found");
		}

		// The relative path is looked up among the app's libraries, and null means no library has
		// it.
		Path filePath = SourceManager.findFilePath(
				context.getApp().getLibraries(),
				layRelativePath
		);

		if (filePath == null) {
			throw new Exception("Layout " + scpLayName + " not found");
		}

		List<String> layoutLines = Files.readAllLines(filePath);

		// Converting lines to TelbetixLayout type
		return converter.parseLayout(layoutLines, fun);
	}

	public LayoutConverter getLayoutConverter() {
		return converter;
	}
}
