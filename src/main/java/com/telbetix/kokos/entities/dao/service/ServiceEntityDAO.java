package com.telbetix.kokos.entities.dao.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.entities.annotations.ServiceParameter;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class ServiceEntityDAO, provides a service that can take items from
 * heterogenous sources through service calls and can return a flat list of
 * data for a display component. It supports full CRUD.
 * 
 *
 */
public class ServiceEntityDAO extends AbstractEntityDAO {

	/**
	 * Find an entity slice by id, i.e. all oavs for a certain entity identified by
	 * the given oav.
	 *
	 * @param id {@link EntityOav} of entity type that uniquely identifies the
	 *           entity, for example the "name" of an item
	 * @return The entity slice if found.
	 * @throws Exception if the entity is not found
	 */
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySlice, List<String> oavList, EntityOav id) throws Exception {

		// The key value goes in as the object code, with the slice type and parameter kept as
		// separate fields. Other reads instead pack type and parameter into one "OG" code.
		Fun fun = Fun.builder().withComponent("EXB")
				.withService(entitySlice.getDataSourceDefinition().asServiceDataSource().getName())
				.withFunction("FND.BID")
				.withObj1(FunObject.builder().type(entitySlice.getType()).parameter(entitySlice.getParameter())
						.code(id.getValue().toString()))
				.withP(buildParameters(entitySlice));

		TelbetixDataTable data = executeFun(executionContext, fun);

		// Get the first element of the iterator if exist
		Iterator<EntitySlice> slices = telbetixTableToSlices(entitySlice, oavList, data);

		// Only the first converted row is returned and any further rows are dropped. An empty
		// table falls through to the exception.
		if (slices.hasNext()) {
			return slices.next();
		}

		throw new Exception(
				"Entity " + entitySlice.getType() + entitySlice.getParameter() + " " + id.getValue() + " not found");
	}
	
	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySlice, List<String> oavList, List<EntityOav> ids) throws Exception {

		List<String> codes = new ArrayList<>();
		// Each id is sent through toString. For ids A and B the input reads "IDS(A;B)", and an
		// empty list gives "IDS()".
		for (EntityOav oav : ids) {
			codes.add(oav.getValue().toString());
		}

		// The object is of type "OG", with type and parameter concatenated into the code. For
		// example, type "CN" with parameter "COL" gives code "CNCOL".
		Fun fun = Fun.builder().withComponent("EXB")
				.withService(entitySlice.getDataSourceDefinition().asServiceDataSource().getName())
				.withFunction("FND.MNY")
				.withObj1(FunObject.builder().type("OG").code(entitySlice.getType() + entitySlice.getParameter()))
				.withINPUT("IDS(" + String.join(";", codes) + ")")
				.withP(buildParameters(entitySlice));

		TelbetixDataTable data = executeFun(executionContext, fun);

		return telbetixTableToSlices(entitySlice, oavList, data);
	}

	/**
	 * Find all entities defined in an entity slice.
	 *
	 * @param entitySlice list of entities and attributes to query
	 * @param oavList     attributes to get back
	 * @return the iterator
	 */
	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySlice, List<String> oavList) throws Exception {

		Fun fun = Fun.builder().withComponent("EXB")
				.withService(entitySlice.getDataSourceDefinition().asServiceDataSource().getName())
				.withFunction("FND.ALL")
				.withObj1(FunObject.builder().type("OG").code(entitySlice.getType() + entitySlice.getParameter()))
				.withP(buildParameters(entitySlice));

		TelbetixDataTable data = executeFun(executionContext, fun);

		return telbetixTableToSlices(entitySlice, oavList, data);
	}

	/**
	 * Create a new entity
	 *
	 * @param newSlice the new entity
	 * @return the entity slice
	 */
	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySlice, EntitySlice newSlice) throws Exception {

		StringBuilder oavVariables = new StringBuilder();
		oavVariables.append("OAV(");

		// Each pair is written as name(value) followed by a space, and a null value gives empty
		// parentheses. NAME="A" and AGE=null give "OAV(NAME(A) AGE() )". Pairs follow the map's
		// key order.
		for (String oavName : newSlice.getOavs().keySet()) {
			EntityOav oav = newSlice.getOavs().get(oavName);
			oavVariables.append(oavName).append("(")
					.append(oav.getValue() != null ? oav.getValue().toString() : "").append(")")
					.append(" ");
		}

		oavVariables.append(")");
		// The key oav must be present in the new slice, or getValue() below throws
		// NullPointerException. A null key value is sent as an empty code.
		EntityOav idOav = newSlice.getOavs().get(entitySlice.getKeyOav());

		Fun fun = Fun.builder().withComponent("EXB")
				.withService(entitySlice.getDataSourceDefinition().asServiceDataSource().getName())
				.withFunction("INS.NEW")
				.withObj1(FunObject.builder().type(entitySlice.getType()).parameter(entitySlice.getParameter())
						.code(idOav.getValue() != null ? idOav.getValue().toString() : ""))
				.withINPUT(oavVariables.toString())
				.withP(buildParameters(entitySlice));

		TelbetixDataTable data = executeFun(executionContext, fun);

		// The reply is read back using the names that were sent. Every sent name must therefore be
		// defined in the slice definition.
		Iterator<EntitySlice> slices = telbetixTableToSlices(entitySlice, new ArrayList<>(newSlice.getOavs().keySet()), data);
		// Get the first element of the iterator if exist
		if (slices.hasNext()) {
			return slices.next();
		}
		throw new Exception(
				"Entity " + entitySlice.getType() + entitySlice.getParameter() + " " + idOav.getValue() + " not created");
	}

	/**
	 * Update an entity, referencing it by id and using a new entity as the new
	 * updated object.
	 *
	 * @param newEntity the new entity
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySlice, EntitySlice newEntity) throws Exception {

		EntityOav idOav = newEntity.getOavs().get(entitySlice.getKeyOav());

		StringBuilder oavVariables = new StringBuilder();
		oavVariables.append("OAV(");

		for (String oavName : newEntity.getOavs().keySet()) {
			EntityOav oav = newEntity.getOavs().get(oavName);
			oavVariables.append(oavName).append("(")
					.append(oav.getValue() != null ? oav.getValue().toString() : "").append(")")
					.append(" ");
		}

		oavVariables.append(")");

		// Update and delete use component "FBK", while reads and insert use "EXB".
		Fun fun = Fun.builder().withComponent("FBK")
				.withService(entitySlice.getDataSourceDefinition().asServiceDataSource().getName())
				.withFunction("UPD.BID")
				.withObj1(FunObject.builder().type(entitySlice.getType()).parameter(entitySlice.getParameter())
						.code(idOav.getValue() != null ? idOav.getValue().toString() : ""))
				.withINPUT(oavVariables.toString())
				.withP(buildParameters(entitySlice));

		// The parsed reply is discarded. A failure shows only as an exception from dispatch or
		// JSON parsing.
		executeFun(executionContext, fun);
	}

	/**
	 * Delete an entity.
	 *
	 * @param idOav the id
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySlice, EntityOav idOav) throws Exception {

		Fun fun = Fun.builder().withComponent("FBK")
				.withService(entitySlice.getDataSourceDefinition().asServiceDataSource().getName())
				.withFunction("DEL.BID")
				.withObj1(FunObject.builder().type(entitySlice.getType()).parameter(entitySlice.getParameter())
						.code(idOav.getValue() != null ? idOav.getValue().toString() : ""))
				.withP(buildParameters(entitySlice));

		executeFun(executionContext, fun);
	}

	/**
	 * Close resources.
	 */
	@Override
	public void close() throws Exception {
		// No resources to release
	}

	/**
	 * Executes a function delegating the call
	 *
	 * @param context the execution context
	 * @param fun     the FUN to execute
	 * @return an TelbetixDataTable containing the result of the function call
	 * @throws Exception
	 */
	private TelbetixDataTable executeFun(ExecutionContext context, Fun fun) throws Exception {

		// The whole reply is buffered in memory and parsed as one TelbetixDataTable JSON document.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		context.getServiceCaller().dispatch(fun, context, out, false);

		return new ObjectMapper().readValue(out.toByteArray(), TelbetixDataTable.class);
	}

	/**
	 * Converts a TelbetixDataTable in an "EntitySlice List"
	 * @param entitySlice the entity slice definition
	 * @param oavList the oavs to read from each row
	 * @param table the table to convert
	 * @return an iterator over the converted slices
	 */
	private Iterator<EntitySlice> telbetixTableToSlices(EntitySliceDefinition entitySlice, List<String> oavList,
			TelbetixDataTable table) {
		List<EntitySlice> slices = new ArrayList<EntitySlice>();
		EntitySlice slice;
		EntityOav oav;
		String value;
		for (TelbetixDataRow row : table.getRows()) {

			slice = new EntitySlice();

			for (String oavName : oavList) {

				// A cell absent from the row yields an empty string, never null. Otherwise the
				// cell object's K is used.
				value = row.getCells().containsKey(oavName) ? row.getCells().get(oavName).getObj().getK() : "";
				oav = new EntityOav();
				// Every name in oavList must be a key of the definition's oavs, or this line
				// throws NullPointerException.
				oav.setType(entitySlice.getOavs().get(oavName).getEntityType());
				oav.setParameter(entitySlice.getOavs().get(oavName).getEntityParameter());
				oav.setValue(value);
				slice.getOavs().put(oavName, oav);

				// The slice code is set only when the key oav is among the requested names.
				if (entitySlice.getKeyOav().equals(oavName)) {

					slice.setCode(value);

				}

			}

			slices.add(slice);
		}
		return slices.iterator();
	}

	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySlice, EntityOav oav) throws Exception {

	}

	/**
	 * Converts the service data source parameters of the entity slice definition
	 * into a Map<String, Object> paramMap and then return a JSON document
	 *
	 * @param entitySlice the entity slice definition
	 * @return a JSON document
	 */
	private static String buildParameters(EntitySliceDefinition entitySlice) {
		// Insertion order is kept, so the JSON lists annotation parameters first and then the
		// ENTITY_ keys. An annotation parameter with one of those names is overwritten.
		Map<String, Object> paramMap = new LinkedHashMap<>();
		ServiceParameter[] serviceParameters = entitySlice.getDataSourceDefinition().asServiceDataSource().getServiceAnnotation()
				.serviceParameters();
		for (ServiceParameter sp : serviceParameters) {
			paramMap.put(sp.name(), sp.value());
		}
		paramMap.put("ENTITY_TYPE", entitySlice.getType());
		paramMap.put("ENTITY_PARAMETER", entitySlice.getParameter());
		paramMap.put("ENTITY_KEY_OAV", entitySlice.getKeyOav());
		// Oavs NAME and AGE give "NAME;AGE".
		paramMap.put("ENTITY_OAV_CODES", String.join(";", entitySlice.getOavs().keySet()));
		try {
			return new ObjectMapper().writeValueAsString(paramMap);
		} catch (Exception e) {
			// The checked JSON error is wrapped unchecked so this method can be called inside the
			// builder chains.
			throw new RuntimeException("Errore nella serializzazione dei parametri in JSON", e);
		}
	}

}
