/*
 * Exposes cube services: querying a cube class into a paged table, building one in the background,
 * and listing or clearing cubes cached in Redis. Query and build both locate the cube's Java
 * source by walking the application's source libraries. They resolve a folder taken from obj1's P,
 * or SCP_277 when it is blank, append the class name plus ".java", and keep the first class
 * EntityDefinitionManager returns. Paths that leave the library or folder are skipped through
 * isWithin. Every service except cache clearing first checks the calling component and answers a
 * mismatch with an error message.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.cube.CubeManager;
import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.cube.providers.RedisDataSourceProvider;
import com.telbetix.kokos.entities.EntityDefinitionManager;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_202_03", description = "Cubes Handling")
public class KS_202_03 extends KokosService {
	/**
	 * Default source folder, used under each library when obj1 gives no folder.
	 */
	public static final String TELBETIX_CUBES_SOURCES_PATH = "SCP_277";
	private static final Logger LOGGER = LoggerFactory.getLogger(KS_202_03.class.getName());
	/**
	 * Maximum rows one query writes before the truncation warning.
	 */
	public static final int DFT_ROWS_PER_PAGE = 3000;
	/**
	 * Key of the optional P argument. Only the text "true", in any case, turns cache-only querying
	 * on.
	 */
	public final static String CACHE_ARGUMENT = "CACHE_ONLY";

	@DocsServiceMethod(
			component = "EXB", 
			function = "CUB.QRY", 
			obj1 = @DocsServiceParam(
					param = "MB;SCP_277;[ENTITY_CLASS]"
					),
			p = @DocsServiceParam(
					param = CACHE_ARGUMENT + "([BOOLEAN_VALUE])",
					optional = true,
					description = "defaults to false"
					),
			description = "Query the Cube provided"
			)
	@ServiceMethod("CUB.QRY")
	public void queryCube(final Fun fun, ExecutionContext context) throws Exception {
		String dslFolder = fun.getObj1().getP();
		String entityClass = fun.getObj1().getK();
		String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
		String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";
		// Case-insensitive keys let P spell the argument as cache_only or CACHE_ONLY.
		TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getP()));
		int rowsPerPage = DFT_ROWS_PER_PAGE;
		boolean isCacheOnly = args.containsKey(CACHE_ARGUMENT) 
				&& Boolean.parseBoolean(args.get(CACHE_ARGUMENT));
		try (CubeManager cm = new CubeManager(context)) {
			// Only the EXB component gets a table; any other gets an error message.
			if (fun.getComponent().equals("EXB")) {
				Class<?> cubeClass = null;
				Collection<SourceLibrary> libraries = context.getApp().getLibraries().values();
				for (SourceLibrary lib : libraries) {
					Path library = lib.getPath().resolve(dslFolder.isBlank() ? TELBETIX_CUBES_SOURCES_PATH : dslFolder);
					// The found check sits at the top of the next pass, so the first library that
					// yields a class wins and later ones are not read.
					if (cubeClass != null) {
						break;
					}
					Path source = library.resolve(entityClass + ".java");
					// Skips a library whose resolved folder or source file would fall outside it,
					// for example a folder of "../x". An exception from getClassByPath here
					// reaches the caller.
					if (!isWithin(lib.getPath(), library) || !isWithin(library, source)) {
						continue;
					}
					cubeClass = EntityDefinitionManager.getClassByPath(
								source, context);
				}
				Iterator<CubeEntity> it = isCacheOnly ? 
						cm.queryCacheOnly(cubeClass) : 
						cm.query(cubeClass);
				int i;
				// Stops after rowsPerPage entities even if the iterator has more, leaving the rest
				// unread.
				for (i = 0; it.hasNext() && i < rowsPerPage; i++) {
					CubeEntity entity = it.next();
					// Add row
					TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
					// Columns come only from the first entity's OAV names and types; with no
					// entities at all, neither columns nor rows are written.
					if (i == 0) {
						for (String oavName : entity.getOavs().keySet()) {
							String oavObj = entity.getOavs().get(oavName).getType();
							writeDataColumn(
									TelbetixDataColumnBuilder.builder()
									.name(oavName)
									.title(oavName)
									.obj(oavObj)
									.build());
						}
					}
					// A null value becomes an empty cell rather than failing on toString.
					entity.getOavs().forEach((oavName, oav) -> 
					rowBuilder.cell(oavName,
							TelbetixDataCellBuilder.builder()
							.obj(
									oav.getType(), 
									oav.getParameter(),
									oav.getValue()!= null ? oav.getValue().toString() : "")
							.build()));
					writeDataRow(rowBuilder.build());
				}
				// i equals rowsPerPage whenever 3000 rows were written, including when exactly
				// 3000 entities existed.
				if (i == rowsPerPage) {
					TelbetixMessage message = new TelbetixMessage();
					message.setGravity(TelbetixMessage.TelbetixMessageGravity.WARNING);
					message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
					message.setMessage("Data can be truncated, " + i + " records loaded!");
					writeMessage(message);
				}
				return;
			} else {
				TelbetixMessage message = new TelbetixMessage();
				message.setGravity(TelbetixMessage.TelbetixMessageGravity.ERROR);
				message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
				message.setMessage("Unable to return requested component");
				writeMessage(message);
			}
		}
	}

	@DocsServiceMethod(
			component = "FBK", 
			function = "CUB.BLD", 
			obj1 = @DocsServiceParam(
					param = "MB;SCP_277;[ENTITY_CLASS]"
					),
			description = "Trigger Cube Build in separate Thread"
			)
	@ServiceMethod("CUB.BLD")
	public void buildCube(final Fun fun, ExecutionContext context) throws Exception {
		String dslFolder = fun.getObj1().getP();		
		String entityClass = fun.getObj1().getK();
		String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
		String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";
		// Only FBK triggers a build. The call returns after scheduling, and the build's outcome is
		// only logged, never written back.
		if (fun.getComponent().equals("FBK")) {
			ThreadFactory namedThreadFactory = Executors.defaultThreadFactory();
			// The delayed task still runs after shutdown, which does not wait for it, so the start
			// message is written while the build waits to begin.
			ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(namedThreadFactory);
			executorService.schedule(
					() -> {
						this.buildCubeTask(dslFolder, entityClass, context);
					}, 
					1, 
					TimeUnit.SECONDS);
			executorService.shutdown();
			writeMessage(TelbetixMessageBuilder.builder()
					.message("Building task for Cube " + entityClass + " started!")
					.gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
					.mode(TelbetixMessage.TelbetixMessageMode.TN)
					.build());
		} else {
			TelbetixMessage message = new TelbetixMessage();
			message.setGravity(TelbetixMessage.TelbetixMessageGravity.ERROR);
			message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
			message.setMessage("Unable to return requested component");
			writeMessage(message);
		}

	}

	/**
	 * Repeats the source lookup of queryCube, but a library that fails is logged and the search
	 * moves on. Because the task runs on its own thread, every failure, including the build
	 * itself, is logged rather than thrown.
	 */
	private void buildCubeTask(String dslFolder, String entityClass, ExecutionContext context) {
		Class<?> cubeClass = null;
		Collection<SourceLibrary> libraries = context.getApp().getLibraries().values();
		for (SourceLibrary lib : libraries) {
			Path library = lib.getPath().resolve(dslFolder.isBlank() ? TELBETIX_CUBES_SOURCES_PATH : dslFolder);
			if (cubeClass != null) {
				break;
			}
			Path source = library.resolve(entityClass + ".java");
			if (!isWithin(lib.getPath(), library) || !isWithin(library, source)) {
				continue;
			}
			try {
				cubeClass = EntityDefinitionManager.getClassByPath(
						source, context);
			} catch (Exception e) {
				LOGGER.error("KS_202_03 exception", e);
			}
		}
		try (CubeManager cm = new CubeManager(context)) {
			cm.build(cubeClass);
		} catch (Exception e) {
			LOGGER.error("KS_202_03 exception", e);
		}
	}

	/**
	 * Compares absolute, normalized paths element by element. /lib/../other normalizes to /other
	 * and fails, and /lib2 is not within /lib even though its text starts with it.
	 */
	private static boolean isWithin(Path base, Path candidate) {
		Path normalizedBase = base.toAbsolutePath().normalize();
		return candidate.toAbsolutePath().normalize().startsWith(normalizedBase);
	}

	@DocsServiceMethod(
			component = "EXB", 
			function = "CCH.LIS", 
			description = "List Cubes in Redis cache"
			)
	@ServiceMethod("CCH.LIS")
	public void listCachedCubes(final Fun fun, ExecutionContext context) throws Exception {
		// Non-EXB callers get an error and no table.
		if (!fun.getComponent().equals("EXB")) {
			TelbetixMessage message = new TelbetixMessage();
			message.setGravity(TelbetixMessage.TelbetixMessageGravity.ERROR);
			message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
			message.setMessage("Unable to return requested component");
			writeMessage(message);
			return;
		}
		// A set keeps each listed key once.
		Set<String> keysSet = new HashSet<>();
		try (RedisDataSourceProvider redisProvider = new RedisDataSourceProvider(context)) {
			keysSet.addAll(redisProvider.listKeys());
		} finally {
			// The finally block writes the column and any keys gathered even when opening the
			// provider or listing fails; that failure then propagates after the table.
			writeDataColumn(
					TelbetixDataColumnBuilder.builder()
					.name("Cube ID")
					.title("Cube ID")
					.build()
					);
			for (String cubeId : keysSet) {
				TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
				rowBuilder.cell("Cube ID", 
						TelbetixDataCellBuilder.builder()
						.obj("", "", cubeId)
						.build());
				writeDataRow(rowBuilder.build());
			}
		}
	}

	@DocsServiceMethod(
			component = "FBK", 
			function = "CCH.CLR", 
			description = "Delete all Cubes in Redis cache"
			)
	@ServiceMethod("CCH.CLR")
	public void clearCache(final Fun fun, ExecutionContext context) throws Exception {
		// Any failure, including opening the provider, becomes an error message instead of an
		// exception. No component check is made here.
		try (RedisDataSourceProvider redisProvider = new RedisDataSourceProvider(context)) {
			redisProvider.clearKeys();
			TelbetixMessage message = new TelbetixMessage();
			message.setGravity(TelbetixMessage.TelbetixMessageGravity.INFO);
			message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
			message.setMessage("Cubes Redis cache cleared");
			writeMessage(message);
		} catch (Exception e) {
			TelbetixMessage message = new TelbetixMessage();
			message.setGravity(TelbetixMessage.TelbetixMessageGravity.ERROR);
			message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
			message.setMessage("Unable to clear Redis Cube cache");
			writeMessage(message);
		}
	}

}
