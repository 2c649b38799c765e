package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SQLEntityDAO, provides a service that can take items from SQL
 * sources and can return a flat list of data for a display component. It
 * supports full CRUD and also ordering and filtering.
 * 
 *
 */
public class SQLEntityDAO extends AbstractEntityDAO
{

	private static final Logger LOGGER = LoggerFactory.getLogger(SQLEntityDAO.class);
	/**
	 * The table name is not quoted here, unlike in the delete, update and insert patterns, so it
	 * is used exactly as configured.
	 */
	private static final String FIND_BY_TABLE_NAME_PATTERN = "SELECT %s FROM %s";
	/**
	 * The configured query becomes a derived table named MAIN, so selected columns, filters and
	 * ordering refer to its output. With columns A and B, "SELECT * FROM T" becomes SELECT "A","B"
	 * FROM (SELECT * FROM T) AS MAIN.
	 */
	private static final String FIND_BY_QUERY_PATTERN = "SELECT %s FROM (%s) AS MAIN";
	private static final String DELETE_BY_TABLE_NAME_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\"=%s";
	/**
	 * The row is deleted from the mapped table only if its key matches a key returned through the
	 * query.
	 */
	private static final String DELETE_BY_QUERY_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
	private static final String UPDATE_BY_TABLE_NAME_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\"=%s";
	private static final String UPDATE_BY_QUERY_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
	private static final String INSERT_PATTERN = "INSERT INTO \"%s\" (%s) VALUES (%s)";
	private static final String JDBC_PROTOCOL = "jdbc:";

	/**
	 * These are fields because the iterator from find keeps reading the result set after find
	 * returns. Each find replaces them and keeps its connection among those that close() releases.
	 */
	private Connection conn = null;
	private PreparedStatement ps = null;
	private ResultSet rs = null;
	private final List<Connection> connections = new ArrayList<>();

	/** Enumeration that provides a means of choosing the query builder method
	 *  according to the type of data source configured */
	private enum SqlQueryBuilding {
		byName, byQuery
	}

	/**
	 * Find, executing a select statement on the database, an entity slice by id,
	 * i.e. all oavs for a certain entity identified by the given oav.
	 *
	 * @param executionContext context in which the execution takes place
	 * @param entityContext the entity context for the requested search
	 * @param entitySliceDefinition the entity slice definition object to get data from
	 * @param oavList fields to get back from the search
	 * @param id {@link EntityOav} of entity type that uniquely identifies the
	 *           entity, for example the "name" of an item
	 * @return The entity slice if found. Null if nothing found.
	 */
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySliceDefinition, List<String> oavList, EntityOav id) throws Exception {
		// Any filters already in the caller's entityContext are replaced by a single equality on
		// the key oav.
		FilterModel qf = new FilterModel();
		qf.setOav(entitySliceDefinition.getKeyOav());
		qf.setOperator(FilterModel.Operator.equals);
		qf.setValue(id.getValue());
		entityContext.setFilters(List.of(qf));

		Iterator<EntitySlice> slices = find(executionContext, entityContext, entitySliceDefinition, oavList);

		if (slices.hasNext())
		{

			return slices.next();
		}

		// Returns null rather than throwing, and check depends on this.
		return null;
	}

	/**
	 * Find, executing a select statement on the database, the entity slices by id,
	 * i.e. all oavs for a certain entity identified by the given oav.
	 *
	 * @param executionContext context in which the execution takes place
	 * @param entityContext the entity context for the requested search
	 * @param entitySliceDefinition the entity slice definition object to get data from
	 * @param oavList fields to get back from the search
	 * @param ids a list of all {@link EntityOav} of entity type that uniquely identifies the
	 *           entity, for example the "name" of an item
	 * @return the iterator to fetch search's data
	 */
	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySliceDefinition, List<String> oavList, List<EntityOav> ids) throws Exception {

		// Raw values form one list-valued inlist filter, and an empty ids list gives an empty
		// list. This replaces the caller's filters.
		List<Object> filterValue = new ArrayList<Object>();
		for (EntityOav oav : ids) {
			filterValue.add(oav.getValue());
		}

		FilterModel qf = new FilterModel();
		qf.setOav(entitySliceDefinition.getKeyOav());
		qf.setOperator(FilterModel.Operator.inlist);
		qf.setValue(filterValue);
		entityContext.setFilters(List.of(qf));
		return find(executionContext, entityContext, entitySliceDefinition, oavList);
	}
	
	/**
	 * Find, executing a select statement on the database, all entities defined in an entity slice.
	 *
	 * @param executionContext context in which the execution takes place
	 * @param entityContext the entity context for the requested search
	 * @param entitySliceDefinition the entity slice definition object to get data from
	 * @param oavList fields to get back from the search
	 * @return the iterator to fetch search's data
	 */
	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySliceDefinition, List<String> oavList) throws Exception {

		String sql;
		// byName is chosen whenever the table is non-blank, even if a query is also set.
		if (this.getSqlQueryBuilding(entitySliceDefinition).equals(SqlQueryBuilding.byName)) {
			sql = String.format(FIND_BY_TABLE_NAME_PATTERN,
									this.getQuerySelectedField(entitySliceDefinition, oavList),
									entitySliceDefinition.getDataSourceDefinition().asTableDataSource().getTable());
		} else {
			sql = String.format(FIND_BY_QUERY_PATTERN,
									this.getQuerySelectedField(entitySliceDefinition, oavList),
									entitySliceDefinition.getDataSourceDefinition().asTableDataSource().getQuery());
		}

		// In byQuery mode the WHERE clause follows the derived table and so applies to MAIN's
		// columns.
		if (entityContext != null && entityContext.getFilters() != null && !entityContext.getFilters().isEmpty()) {
			String queryFilter = new SQLFilterConverter().convert(entitySliceDefinition, entityContext.getFilters());
			sql += " WHERE " + queryFilter;
		}

		if (entityContext != null && entityContext.getOrderByOavs() != null && !entityContext.getOrderByOavs().isEmpty()) {
			String orderBy = new SQLOrderByConverter().convert(entitySliceDefinition, entityContext.getOrderByOavs());
			sql += " ORDER BY " + orderBy;
		}

		LOGGER.info("SQLEntityDAO query : {}", sql);

		try {
			this.conn 			 = this.getConnection(entitySliceDefinition, executionContext.getApp());
			this.connections.add(this.conn);
			this.ps   			 = this.conn.prepareStatement(sql);
			this.rs   		 	 = this.ps.executeQuery();

			// Rows are read lazily from rs, so the connection and statement must stay open. They
			// are released by close() or, on failure, by the catch below.
			return new SQLEntitySliceIterator(entitySliceDefinition, oavList, this.rs);
		} catch (Exception e) {
			// Whatever was opened is closed before the cause is rethrown wrapped in a generic
			// Exception.
			if (this.rs != null ) this.rs.close();
			if (this.ps != null ) this.ps.close();
			if (this.conn != null ) this.conn.close();
			throw new Exception(e);
		}

	}

	/**
	 * Insert, executing an insert statement on the database, a new entity
	 *
	 * @param executionContext context in which the execution takes place
	 * @param entityContext the entity context for the requested creation
	 * @param entitySliceDefinition the {@link EntitySliceDefinition} to get data from
	 * @param newEntity the new entity slice
	 * @return the SQL entity slice
	 */
	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySliceDefinition, EntitySlice newEntity) throws Exception {

		OavDefinition idOavDef = entitySliceDefinition.getOavs().get(entitySliceDefinition.getKeyOav());

		StringBuilder columnsBuilder = new StringBuilder();
		StringBuilder valuesBuilder = new StringBuilder();
		List<Object> parameters = new ArrayList<>();

		for (String oavName : newEntity.getOavs().keySet()) {
			OavDefinition oavDef = entitySliceDefinition.getOavs().get(oavName);

			// A separator goes before every item except the first, which keeps columns and values
			// aligned.
			if (!columnsBuilder.isEmpty()) {
				columnsBuilder.append(", ");
				valuesBuilder.append(", ");
			}

			columnsBuilder.append("\"")
			.append(entitySliceDefinition.getOavs().get(oavName).getMapping().asColumnField().getColumnName())
			.append("\"");

			String setValue = newEntity.getOavs().get(oavName).getValue() != null ?
								newEntity.getOavs().get(oavName).getValue().toString() : null;

			// Nulls are written as the literal null and not bound, so parameters holds only
			// non-null values, in placeholder order. A="1", B=null, C="x" gives VALUES (?, null,
			// ?) with two parameters.
			if (setValue == null) {
				valuesBuilder.append("null");
			} else {
				valuesBuilder.append("?");
				parameters.add(this.toSqlParameter(oavDef, setValue));
			}
		}

		// The insert targets the table named in the key oav's column mapping, not the data source
		// table.
		String sql = String.format(INSERT_PATTERN,
				idOavDef.getMapping().asColumnField().getTableName(), columnsBuilder, valuesBuilder);

		try (Connection conn = this.getConnection(entitySliceDefinition, executionContext.getApp());
			 PreparedStatement ps = conn.prepareStatement(sql)) {
			this.bindParameters(ps, parameters);
			ps.executeUpdate();
			// The input entity is returned as given. It is not read back from the database.
			return newEntity;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Update, executing an update statement on the database, an entity, referencing it
	 * by id and using a new entity as the new updated object.
	 *
	 * @param executionContext context in which the execution takes place
	 * @param entityContext the entity context for the requested search
	 * @param entitySliceDefinition the entity slice definition object to get data from
	 * @param newEntity the new entity
	 */
	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition entitySliceDefinition, EntitySlice newEntity) throws Exception {

		OavDefinition idOavDef = entitySliceDefinition.getOavs().get(entitySliceDefinition.getKeyOav());
		EntityOav     idOav    = newEntity.getOavs().get(entitySliceDefinition.getKeyOav());

		StringBuilder setBuilder = new StringBuilder();
		List<Object> parameters = new ArrayList<>();

		for (String oavName : newEntity.getOavs().keySet()) {
			OavDefinition oavDef = entitySliceDefinition.getOavs().get(oavName);

			if (!setBuilder.isEmpty()) {
				setBuilder.append(", ");
			}

			String setValue = newEntity.getOavs().get(oavName).getValue() != null ?
								newEntity.getOavs().get(oavName).getValue().toString() : null;

			setBuilder.append("\"")
			.append(entitySliceDefinition.getOavs().get(oavName).getMapping().asColumnField().getColumnName())
			.append("\"")
			.append("=");

			if (setValue == null) {
				setBuilder.append("null");
			} else {
				setBuilder.append("?");
				parameters.add(this.toSqlParameter(oavDef, setValue));
			}
		}

		// The key is added last because its placeholder is the final "?", after all SET
		// placeholders.
		parameters.add(this.toSqlParameter(idOavDef, idOav.getValue().toString()));

		String sql;
		if (this.getSqlQueryBuilding(entitySliceDefinition).equals(SqlQueryBuilding.byName)) {
			sql = String.format(UPDATE_BY_TABLE_NAME_PATTERN,
					idOavDef.getMapping().asColumnField().getTableName(),
					setBuilder,
					idOavDef.getMapping().asColumnField().getColumnName(),
					"?"
				);
		} else {
			// In byQuery mode the key column name fills three slots: the outer WHERE, the subquery
			// select and the subquery WHERE.
			sql = String.format(UPDATE_BY_QUERY_PATTERN,
					idOavDef.getMapping().asColumnField().getTableName(),
					setBuilder,
					idOavDef.getMapping().asColumnField().getColumnName(),
					idOavDef.getMapping().asColumnField().getColumnName(),
					entitySliceDefinition.getDataSourceDefinition().asTableDataSource().getQuery(),
					idOavDef.getMapping().asColumnField().getColumnName(),
					"?"
				);
		}

		try (Connection conn = this.getConnection(entitySliceDefinition, executionContext.getApp());
			 PreparedStatement ps = conn.prepareStatement(sql)) {
			this.bindParameters(ps, parameters);
			ps.executeUpdate();
			return;
		} catch (Exception e) {
			throw new Exception(e);
		}

	}

	/**
	 * Delete, executing a delete statement on the database, an entity.
	 *
	 * @param executionContext context in which the execution takes place
	 * @param entityContext the entity context for the requested search
	 * @param entitySliceDefinition the entity slice definition object to get data from
	 * @param idOav an {@link EntityOav} that uniquely identifies the entity
	 */
	@Override
	public void delete(ExecutionContext executionContext,
						EntityContext entityContext,
						EntitySliceDefinition entitySliceDefinition,
						EntityOav idOav) throws Exception {

		OavDefinition idOavDef = entitySliceDefinition.getOavs().get(entitySliceDefinition.getKeyOav());
		String sql;
		List<Object> parameters = new ArrayList<>();
		// The key is converted before any SQL is built, so a non-numeric value for a numeric key
		// throws here.
		parameters.add(this.toSqlParameter(idOavDef, idOav.getValue().toString()));

		if (this.getSqlQueryBuilding(entitySliceDefinition).equals(SqlQueryBuilding.byName)) {
			// byName deletes from the data source table, while byQuery deletes from the key
			// mapping's table.
			sql = String.format(DELETE_BY_TABLE_NAME_PATTERN,
					entitySliceDefinition.getDataSourceDefinition().asTableDataSource().getTable(),
					idOavDef.getMapping().asColumnField().getColumnName(),
					"?"
				);
		} else {
			sql = String.format(DELETE_BY_QUERY_PATTERN,
					idOavDef.getMapping().asColumnField().getTableName(),
					idOavDef.getMapping().asColumnField().getColumnName(),
					idOavDef.getMapping().asColumnField().getColumnName(),
					entitySliceDefinition.getDataSourceDefinition().asTableDataSource().getQuery(),
					idOavDef.getMapping().asColumnField().getColumnName(),
					"?"
				);
		}

		try (Connection conn = this.getConnection(entitySliceDefinition, executionContext.getApp());
			 PreparedStatement ps = conn.prepareStatement(sql)) {
			this.bindParameters(ps, parameters);
			ps.executeUpdate();
			return;
		} catch (Exception e) {
			throw new Exception(e);
		}

	}

	/**
	 * Close resources.
	 */
	@Override
	public void close() throws Exception {
		if (this.rs != null ) this.rs.close();
		if (this.ps != null ) this.ps.close();
		for (Connection connection : this.connections) connection.close();
	}

	/**
	 * Check for the existence of data in the database
	 *
	 * @param executionContext current execution context
	 * @param entityContext entity context for which to check data
	 * @param entitySliceDefinition the entity slice definition
	 * @param oav the oav
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext,
						EntitySliceDefinition entitySliceDefinition, EntityOav oav) throws Exception {

		// Only the key column is requested. A null result becomes the validation error, so
		// entityContext.getDebug() must be set.
		EntitySlice slice = this.findById(executionContext, entityContext, entitySliceDefinition, List.of(entitySliceDefinition.getKeyOav()), oav);

		if (slice == null) {
			throw new Exception("The value of attribute " + entityContext.getDebug().getDebugOav().getDescription()
								+ " of entity " + entityContext.getDebug().getDebugEntity().getDescription() + " isn't valid");
		}

	}

	/**
	 * Gets a connection to the database defined in the data source.
	 *
	 * @param entitySliceDefinition the entity slice definition that makes use of the data source
	 * @param app the app property object 
	 * @return the connection
	 */
	private Connection getConnection(EntitySliceDefinition entitySliceDefinition, App app) throws SQLException {
		RelationalDatabaseDataSource ds = app.getDataSources().get(entitySliceDefinition.getDataSourceDefinition().getId()).asRelationalDatabase();
		// The configured URI omits the "jdbc:" prefix, which is prepended here. Every call opens a
		// new connection.
		return DriverManager.getConnection(JDBC_PROTOCOL + ds.getUri(), ds.getUsername(), ds.getPassword());
	}

	/**
	 * Converts a value to the statement parameter matching the data type of the oav
	 *
	 * @param oavDef the oav definition
	 * @param value the value to convert
	 * @return a BigDecimal for numeric oavs, the value itself otherwise
	 */
	private Object toSqlParameter(OavDefinition oavDef, String value) {
		// Numeric oavs are trimmed and parsed, so " 12.50 " becomes BigDecimal 12.50. A
		// non-numeric string throws NumberFormatException.
		return oavDef.getDataType().isNumeric() ? new BigDecimal(value.trim()) : value;
	}

	/**
	 * Binds the given parameters, in order, to the prepared statement
	 *
	 * @param ps the prepared statement
	 * @param parameters the parameter values
	 */
	private void bindParameters(PreparedStatement ps, List<Object> parameters) throws SQLException {
		for (int i = 0; i < parameters.size(); i++) {
			// JDBC parameter indexes start at 1.
			ps.setObject(i + 1, parameters.get(i));
		}
	}

	/**
	 * Return the type of SQL query depending on the parameters available for performing the SQL query
	 *
	 * @param entitySliceDefinition the entity slice definition containing the table
	 * @return the SqlQueryBuilding type by the parameters
	 */
	private SqlQueryBuilding getSqlQueryBuilding(EntitySliceDefinition entitySliceDefinition) throws Exception {

		String table = entitySliceDefinition.getDataSourceDefinition().asTableDataSource().getTable();
		String query = entitySliceDefinition.getDataSourceDefinition().asTableDataSource().getQuery();

		if ((table == null || table.isBlank()) && (query == null || query.isBlank())) {
			throw new Exception("One of these attributes: name or query, must contain a value");
		} 

		// When both are set, the table wins over the query.
		return (table != null && !table.isBlank()) ? SqlQueryBuilding.byName : SqlQueryBuilding.byQuery;
	}

	/**
	 * Return the list of fields to extract from the table according to the properties selected
	 *
	 * @param entitySliceDefinition the entity slice definition that contains the table
	 * @param oavList list of OAVs to fetch
	 * @return the quoted column names of the fields to fetch, comma separated
	 */
	private String getQuerySelectedField(EntitySliceDefinition entitySliceDefinition, List<String> oavList) throws Exception {

		List<String> selectedFields = new ArrayList<>();

		for (String oav : oavList) {
			// Requested names not defined in the slice are skipped. If none remain, an exception
			// follows.
			if (entitySliceDefinition.getOavs().containsKey(oav)) {
				selectedFields.add("\""+entitySliceDefinition.getOavs().get(oav).getMapping().asColumnField().getColumnName()+"\"");
			}
		}

		if (selectedFields.isEmpty()) {
			throw new Exception("No selected field found");
		}

		// Columns NAME and AGE give "NAME","AGE". Quoted identifiers keep their exact case.
		return String.join(",", selectedFields);
	}

}
