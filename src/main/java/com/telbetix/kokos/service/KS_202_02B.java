/*
 * Resolves a formula, given as a list of OAV codes, for instances of one entity class and streams
 * the results as a data table through the inherited column and row writers. Every service method
 * parses its arguments the same way. The class comes from obj1's K, instance ids and codes are
 * split on '%' or ';', and the output column is named after the class and codes joined with '%'.
 * FRM.SOL resolves all given ids in one call. FRM.VAL and FRM.BAT resolve one instance at a time
 * and fall back to every instance of the class when no id is given; FRM.BAT also spreads the
 * instances over a thread pool in batches.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.EntityManagerFactory;
import com.telbetix.kokos.entities.OAVFormulaResolver;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.OAVFormulaModel;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.me.configuration.FormulaResolverConfiguration;
import com.telbetix.kokos.me.configuration.KokosConfiguration;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_202_02B", description = "Formula Resolver")
public class KS_202_02B extends KokosService {

	private final static Logger LOGGER = LoggerFactory.getLogger(KS_202_02B.class.getName());

	@DocsServiceMethod(component = "EXB", function = "FRM.SOL", obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"), input = @DocsServiceParam(param = "[ENTITY_INSTANCE_IDS]"), p = @DocsServiceParam(param = "[FORMULA]", description = "A concatenation of OAV codes"), description = "Resolve the provided formula for instances of the given Entity")
	@ServiceMethod("FRM.SOL")
	public void solveFormula(final Fun fun, ExecutionContext context) throws Exception {
		// Either character separates items, so "A%B;C" splits into A, B and C.
		final String argsSeparator = "[%;]";
		String entityClass = fun.getObj1().getK();
		// Blank pieces are dropped and duplicates collapse, so an empty INPUT gives an empty set.
		Set<String> instanceIdSet = Arrays.stream(fun.getINPUT().split(argsSeparator))
				.filter(s -> !s.isBlank())
				.collect(Collectors.toSet());
		// Codes are not filtered, so an empty P still yields one empty code; their order is kept
		// because it forms the formula and the column name.
		List<String> oavsToRetrieve = Arrays.stream(fun.getP().split(argsSeparator))
				.collect(Collectors.toList());
		StringJoiner joiner = new StringJoiner("%");
		joiner.add(entityClass);
		oavsToRetrieve.forEach(joiner::add);
		// For class CNCLI and codes A and B this gives "CNCLI%A%B", used as both column name and
		// title.
		String newOavName = joiner.toString();
		OAVFormulaModel formulaModel = new OAVFormulaModel(entityClass, instanceIdSet, oavsToRetrieve);
		OAVFormulaResolver resolver = new OAVFormulaResolver(context, new EntityManagerFactory());
		// One resolve call covers the whole id set; each result becomes one row with no id column,
		// in the order the resolver returns them.
		Iterator<EntityOav> resultingIterator = resolver.resolve(formulaModel);
		writeDataColumn(
				  TelbetixDataColumnBuilder.builder()
				  .name(newOavName)
				  .title(newOavName)
				  .build() 
				);
		while (resultingIterator.hasNext()) {
			EntityOav entityOav = resultingIterator.next();
			TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
			rowBuilder.cell(
					newOavName, 
					TelbetixDataCellBuilder.builder()
						.objK(entityOav.getValue().toString())
						.build());
			writeDataRow(rowBuilder.build());
		}

	}
	
	@DocsServiceMethod(
			component = "EXB", 
			function = "FRM.VAL", 
			obj1 = @DocsServiceParam(
					param = "OG;;[ENTITY_CLASS]"
					), 
			input = @DocsServiceParam(
					param = "[ENTITY_INSTANCE_IDS]",
					optional = true
					), 
			p = @DocsServiceParam(
					param = "[FORMULA]", 
					description = "A concatenation of OAV codes"
					), 
			description = "Resolve the provided formula for some or all instances of the given Entity"
			)
	@ServiceMethod("FRM.VAL")
	public void solveFormulaFullEntity(final Fun fun, ExecutionContext context) throws Exception {
		final String argsSeparator = "[%;]";
		String entityClass = fun.getObj1().getK();
		Set<String> instanceIdSet = Arrays.stream(fun.getINPUT().split(argsSeparator))
				.filter(s -> !s.isBlank())
				.collect(Collectors.toSet());
		List<String> oavsToRetrieve = Arrays.stream(fun.getP().split(argsSeparator))
				.collect(Collectors.toList());
		StringJoiner joiner = new StringJoiner("%");
		joiner.add(entityClass);
		oavsToRetrieve.forEach(joiner::add);
		String newOavName = joiner.toString();
		// With no ids given, every instance of the class is loaded, which needs a lookup of the
		// class's id OAV.
		if (instanceIdSet.isEmpty()) {
			instanceIdSet = getAllInstances(context, entityClass);
		}
		OAVFormulaResolver resolver = new OAVFormulaResolver(context, new EntityManagerFactory());
		writeDataColumn(
				  TelbetixDataColumnBuilder.builder()
				  .name("OBJ")
				  .title("ID")
				  .obj(entityClass)
				  .build() 
			);
		writeDataColumn(
				  TelbetixDataColumnBuilder.builder()
				  .name(newOavName)
				  .title(newOavName)
				  .build() 
			);
		// Each instance is resolved alone so its id can be paired with its value. Only the first
		// result is used, and an instance with no result gets no row. Rows follow the set's
		// iteration order, which is not sorted.
		for (String instance : instanceIdSet) {
			OAVFormulaModel formulaModel = new OAVFormulaModel(entityClass, Collections.singleton(instance), oavsToRetrieve);
			Iterator<EntityOav> resultingIterator = resolver.resolve(formulaModel);
			if (resultingIterator.hasNext()) {
				EntityOav entityOav = resultingIterator.next();
				TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
				rowBuilder.cell(
						"OBJ", 
						TelbetixDataCellBuilder.builder()
							.objK(instance)
							.build());
				rowBuilder.cell(
						newOavName, 
						TelbetixDataCellBuilder.builder()
							.objK(entityOav.getValue().toString())
							.build());
				writeDataRow(rowBuilder.build());
			}
		}
		LOGGER.info("Number of instances processed: {}", instanceIdSet.size());
	}
	
	@DocsServiceMethod(
			component = "EXB", 
			function = "FRM.BAT", 
			obj1 = @DocsServiceParam(
					param = "OG;;[ENTITY_CLASS]"
					), 
			input = @DocsServiceParam(
					param = "[ENTITY_INSTANCE_IDS]",
					optional = true
					), 
			p = @DocsServiceParam(
					param = "[FORMULA]", 
					description = "A concatenation of OAV codes"
					), 
			description = "Resolve the provided formula for some or all instances of the given Entity"
			)
	@ServiceMethod("FRM.BAT")
	public void solveFormulaBatchFullEntity(final Fun fun, ExecutionContext context) throws Exception {
		// A missing resolver configuration falls back to a default one, whose batch size is then
		// used.
		FormulaResolverConfiguration config = Objects.requireNonNullElse(KokosConfiguration.getInstance().getResolver(), new FormulaResolverConfiguration());
		final String argsSeparator = "[%;]";
		String entityClass = fun.getObj1().getK();
		Set<String> instanceIdSet = Arrays.stream(fun.getINPUT().split(argsSeparator))
				.filter(s -> !s.isBlank())
				.collect(Collectors.toSet());
		List<String> oavsToRetrieve = Arrays.stream(fun.getP().split(argsSeparator))
				.collect(Collectors.toList());
		StringJoiner joiner = new StringJoiner("%");
		joiner.add(entityClass);
		oavsToRetrieve.forEach(joiner::add);
		String newOavName = joiner.toString();
		if (instanceIdSet.isEmpty()) {
			instanceIdSet = getAllInstances(context, entityClass);
		}
		int batchSize = config.getBatchSize();
		// The pool has one thread per available processor, whatever the number of batches.
		int maxThreads = Runtime.getRuntime().availableProcessors();
		// For 7 ids and a batch size of 3 this gives batches of 3, 3 and 1.
		List<Set<String>> instanceBatches = splitIntoBatches(instanceIdSet, batchSize);
		// Closing the executor at the end of the try waits for all submitted batches, so the
		// method returns only after the workers have finished writing rows.
		try(ExecutorService executor = Executors.newFixedThreadPool(maxThreads, Executors.defaultThreadFactory())) {
			// Columns are written before any task is submitted, so every row from the workers
			// lands under them.
			writeDataColumn(
					TelbetixDataColumnBuilder.builder()
					.name("OBJ")
					.title("ID")
					.obj(entityClass)
					.build()
					);
			writeDataColumn(
					TelbetixDataColumnBuilder.builder()
					.name(newOavName)
					.title(newOavName)
					.build() 
					);
			for (Set<String> instanceBatch : instanceBatches) {
				executor.execute(
					() -> {
						try {
							// Each batch builds its own resolver instead of sharing one across
							// threads.
							OAVFormulaResolver resolver = new OAVFormulaResolver(context, new EntityManagerFactory());
							for (String instance : instanceBatch) {
								OAVFormulaModel formulaModel = new OAVFormulaModel(entityClass, Collections.singleton(instance), oavsToRetrieve);
								Iterator<EntityOav> resultingIterator = resolver.resolve(formulaModel);
								if (resultingIterator.hasNext()) {
									EntityOav entityOav = resultingIterator.next();
									TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
									rowBuilder.cell(
											"OBJ", 
											TelbetixDataCellBuilder.builder()
											.objK(instance)
											.build());
									rowBuilder.cell(
											newOavName, 
											TelbetixDataCellBuilder.builder()
											.objK(entityOav.getValue().toString())
											.build());
									writeDataRow(rowBuilder.build());
								}
							}
						} catch (Exception e) {
							// A failure is logged and ends only this batch. Its remaining
							// instances get no rows, other batches go on, and the caller sees no
							// error.
							LOGGER.error(e.getMessage(), e);
						}
					}
				);
			}
			// Runs once all batches are submitted, before the close waits for them, so the counts
			// are of batches handed out rather than finished.
			LOGGER.info("Number of batches processed {}, total instances {}", instanceBatches.size(), instanceIdSet.size());
		}
	}
	
	/**
	 * Returns the id-OAV value of every instance of the class; a failed lookup is logged and thrown.
	 */
	private Set<String> getAllInstances(final ExecutionContext context, final String entityClass) throws Exception {
		String currentEntityType;
		String currentEntityParameter;
		// The first two characters are the entity type and the rest its parameter: "CNCLI" gives
		// CN and CLI, and a one-character class is the type with an empty parameter.
		currentEntityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
		currentEntityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";
		try (EntityManager eManager = new EntityManager(context, currentEntityType, currentEntityParameter)) {
			String idOavCode = eManager.getEntityDefinition().getIdOav();
			// Only the id OAV is projected, since nothing else is read from the found entities.
			List<ProjectionModel> projectedOavs = ProjectionModel.fromLegacyString(idOavCode);
			Iterator<Entity> foundEntitiesIt = eManager.find(new EntityContext(), null, null, projectedOavs);
			// Drains the iterator into a set while the manager is still open. The generated nulls
			// only drive the stream; each step pulls the next entity and keeps its id value.
			return Stream.generate(() -> null)
					.takeWhile(x -> foundEntitiesIt.hasNext())
					.map(n -> foundEntitiesIt.next().getOavs().get(idOavCode).getValue().toString())
					.collect(Collectors.toSet());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Cuts the set into consecutive groups of up to batchSize elements in iteration order. An
	 * empty set gives no batches, and only the last group can be smaller.
	 */
	private <T> List<Set<T>> splitIntoBatches(Set<T> elements, int batchSize) {
        List<Set<T>> batches = new ArrayList<>();
        Iterator<T> iterator = elements.iterator();
        while (iterator.hasNext()) {
            Set<T> batch = new HashSet<>();
            for (int i = 0; i < batchSize && iterator.hasNext(); i++) {
                batch.add(iterator.next());
            }
            batches.add(batch);
        }
        return batches;
    }

}
