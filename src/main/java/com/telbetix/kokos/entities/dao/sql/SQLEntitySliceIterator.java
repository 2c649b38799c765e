package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Reads the rows of a result set as slices, one row at a time. The columns are those selected
 * for the oav list: the names the slice defines, in the same order.
 */
public class SQLEntitySliceIterator implements Iterator<EntitySlice> {

    private final EntitySliceDefinition entitySliceDefinition;
    private final List<String> oavList;
    private final ResultSet resultSet;
    /**
     * Whether a row is ready to read; null until the result set is moved again.
     */
    private Boolean rowReady;

    public SQLEntitySliceIterator(EntitySliceDefinition entitySliceDefinition, List<String> oavList, ResultSet resultSet) {
        this.entitySliceDefinition = entitySliceDefinition;
        this.oavList = oavList.stream().filter(entitySliceDefinition.getOavs()::containsKey).toList();
        this.resultSet = resultSet;
    }

    @Override
    public boolean hasNext() {
        if (rowReady == null) {
            try {
                rowReady = resultSet.next();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rowReady;
    }

    @Override
    public EntitySlice next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        rowReady = null;
        EntitySlice slice = new EntitySlice();
        try {
            for (int i = 0; i < oavList.size(); i++) {
                String oavName = oavList.get(i);
                OavDefinition oavDef = entitySliceDefinition.getOavs().get(oavName);
                // A NULL column is read as the empty string, as the service reader does.
                Object value = Objects.requireNonNullElse(resultSet.getObject(i + 1), "");
                slice.getOavs().put(oavName, new EntityOav(oavDef.getEntityType(), oavDef.getEntityParameter(), value));
                if (oavName.equals(entitySliceDefinition.getKeyOav())) {
                    slice.setCode(value.toString());
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return slice;
    }
}
